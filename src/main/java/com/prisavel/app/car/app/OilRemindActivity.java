/*
 * Shows live driving and fuel-economy feedback from OBD readings, speaks reminders aloud through
 * text-to-speech, and passes a scored driving report to a result screen. onValueChang gathers the
 * matching readings into a Bundle, queues the current gear and engine speed, and posts message 7.
 * onSafeDriveDataChange queues the recommended gear and engine speed. mHandler, created in
 * onCreate on the main looper, takes one value from each queue per message and updates every view,
 * flag, counter and score. Those counters and scores build up over the session and are read by
 * getDriveReportInfo and showCloseDialog when the user ends the session or the connection drops.
 * mHandler must exist before the listeners are registered, because onValueChang and needUpdate
 * post to it.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.DriveReportInfo;
import com.prisavel.app.car.entity.ObdData;
import com.prisavel.app.car.entity.PetroPrice;
import com.prisavel.app.car.obd.DtuValueChangCallbackListener;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.obd.ObdServiceDataRemind;
import com.prisavel.app.car.obd.SafeDriveDateChangeCallbackListener;
import com.prisavel.app.car.obd.SavaOilDriveRemind;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.util.TTSController;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisavel.app.car.view.LoadingView;
import com.prisaren.util.LogUtils;
import com.torvodor.dtu.ecu.EcuDataConfig;
import com.torvodor.dtu.message.component.SafeDriveInfo;
import com.solveren.enen.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class OilRemindActivity extends HeaderActivity implements DtuValueChangCallbackListener,
		FuelPriceFragment.OilPriceCallback, SafeDriveDateChangeCallbackListener {
	// A speed reading above this value counts as over-speeding; it is compared directly against
	// the received car speed.
	private final double maxCarSpeed = 120.0;
	// An engine speed above this value counts as over-revving and starts or continues an over-rev
	// episode.
	private final double maxEngineSpeed = 2800.0;
	// The largest allowed rise in gas pedal value between two consecutive readings; a larger rise
	// counts as one urgent acceleration.
	private final double maxGasPedal = 40;
	private final double maxCarSpeedRange = 40;
	// Number of whole seconds the car may stand still with the engine running before it counts as
	// an idling event.
	private final double maxCarStoppedEngineUnfireTime = 3;
	// Gap in seconds between the last stopped and last moving timestamps beyond which the fatigue
	// timer restarts.
	private final double minStoppedTime = 4;
	// Seconds of continuous timing after which the fatigue reminder is switched on.
	private final double minfatigueDrivingTIme = 800;

	// Registered in onCreate and unregistered in onDestroy; it reacts to network state changes.
	private MyReceiver mReceiver = new MyReceiver();
	private DataService dataService;
	/** 当前车档位 */
	private double currentGear;
	/** 最佳档位以显示档位对了比较，推荐档位有变化的话 触发对应提醒 */
	private double optimalGear;
	/** 当前车发动机转速 */
	private double currentEngineSpeed;
	/** 最佳发动机转速以显示档位对了比较，推荐档位有变化的话 触发对应提醒 */
	private double optimalEngineSpeed;
	/** 是否要加档 */
	private boolean isAddGear;
	/** 是否要减档 */
	private boolean isReduceGear;
	/** 是否要加速 */
	private boolean isAddEngineSpeed;
	/** 是否要减发动机转速 */
	private boolean isReduceEngineSpeed;
	/** 最近数据是否读取完毕 */
	private boolean isReadfinished = true;
	/** 上一次车速 */
	private double tmpCarSpeed;
	/** 缓存当前车档位 数据 */
	private Queue<Double> currentGearQueue;
	/** 缓存最佳档位 数据 */
	private Queue<Double> optimalGearQueue;

	// Filled by onValueChang with the 0x0001 readings and drained one value per handler message.
	private Queue<Double> currentEngineSpeedQueue;

	// Filled by onSafeDriveDataChange with recommended engine speeds; while it is empty, no faster
	// or slower reminder is raised.
	private Queue<Double> optimalEngineSpeedQueue;

	/** 超速 */
	private boolean isOverSpeed = false;
	// True while the latest engine speed is above maxEngineSpeed; it adds the over-rev sentence to
	// the reminder.
	private boolean isOverEngineSpeed = false;
	/** 急加速 */
	private boolean isUrgentAccelrate = false;
	/** 急减速 */
	private boolean isUrgentSlowdown = false;
	/** 车熄火发动机未熄火 */
	private boolean isCarStoppedEngineUnstopped = false;
	/** 疲劳驾驶 */
	private boolean isFatigueDriving = false;
	/** 超速持续 */
	private boolean isOverSpeedDuring = false;
	// Counts handler ticks with zero car speed; the fatigue logic compares it with driveCarCount.
	private int StopCarConut;
	// Counts handler ticks with non-zero car speed.
	private int driveCarCount;
	/** 是否连续计时 */
	private boolean isContinueTiming = true;
	// Time of the most recent tick with zero speed.
	private Date StopTime;
	// Time of the most recent tick with non-zero speed.
	private Date driveTime;
	/** 是否为第一次计时 */
	private boolean isFristTimeing = true;
	/** 第一次开始计时 时间点 */
	private Date fristTime;

	/** 是否为车熄火发动机未熄火的第一时间点 */
	private boolean isFristCarStoppedEngineUnFire = true;
	/** 第一次车熄火发动机未熄火 时间点 */
	private Date fristCarSToppedEngineUnFireTime;
	/** 是否为第一次超转速 */
	private Boolean isFristOverEngineSpeed = true;
	/** 车速是否为零 */
	private boolean isStopped = false;
	/** 发动机是否未熄火 */
	private boolean isUnFire = false;
	// True until the first tick of an over-speed episode, so that the +5 score and the event count
	// are added once per episode.
	private boolean isFristOverSpeeding = true;
	private Date fristOverSpeedTime;
	// Milliseconds since the episode began; it is converted to extra score when the episode ends
	// and then reset to 0.
	private long OverSpeedTime;
	private Date fristOverEngineSpeedTime;
	// Same as OverSpeedTime, for engine over-revving.
	private long OverEngineSpeedTime;

	/** 上一次车油门深度 */
	private double temGasPedal;
	/** 是否为第一次接收到车油门数据 */
	private boolean isGasPedalDataFirstReceived = true;
	/** 是否第一次接收到车速data */
	private boolean isCarSpeedDataFirstReceived = true;

	/** 首次接收的总累计消耗油量 */
	private double FristTotiloilCost;
	/** 车实时油耗 */
	private double instcenFuelConsumptionValue;
	// Odometer value at the first mileage reading; later readings are shown relative to it, so the
	// trip starts at 0.
	private double fristTotalMils;
	/** 是否为第一次接收累计行驶里程 */
	private boolean isFristMilesReceived = true;
	/** 是否为第一次接收总油耗 */
	private boolean isFristOilFuelReceived = true;
	// Fuel used since the first reading, passed to the report as FuelFragment.OIL_FUEL.
	private Double oilFuel = 0.00;
	// Last computed average consumption; it stays at its previous value while the distance is 0.
	private Double averageFuel = 0.00;
	/** 油价 */
	private float oilPrice = 0;

	private TextView engineSpeed, gear, carSpeed, miles, instanceFuleConsumation, totalFuelConsumptionText,
			averageFuelConsumption;
	private TextView direction;
	/** 提醒内容 */
	private TextView remindContents;
	private TextView caeStoppedEngineUnstopped;
	private TextView fatigueDriving;
	private TextView engineSpeedRemind;
	private TextView gearRemind;
	private TextView moneyCost;

	// Count of over-rev episodes in this session; the report lists it only when it is positive.
	private int overEngineSpeed = 0;
	private int overSpeed = 0;
	private int unFire = 0;
	private int tmpSpeed = 0;
	private int overGange = 0;
	// Sum of all penalty scores, capped at 100 and computed only when the report is opened.
	private int score;
	private int urgentAccelrateScore = 0;
	private int overSpeedScore = 0;
	private int urgentSlowdownScore = 0;
	private int overEngineSpeedScore = 0;
	private int carStoppedEngineUnstoppedScore = 0;

	private TextView saveOilState;
	private ImageView gasPedalControl;
	private FrameLayout framLayout;
	private Handler mHandler;
	@Resolve
	private ObdService obdService;
	// startObdData holds the first mileage reading and its time; endObdData holds the latest one.
	// Both go to the report as Serializable extras.
	private ObdData startObdData, endObdData;

	TTSController mTtsManager;
	int i = 0;

	/** 是否为第一次记录里程数 */
	private Boolean firstObdFrage = true;
	// Number of mileage readings received, sent to the report as DisgonseResultActivity.NUM.
	private Integer num = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oil_remind);
		// Fills @Resolve fields such as obdService; this must run before the LoadingView callback
		// or the dialogs use obdService.
		ServiceUtil.getInstance(this).resolve(this);
		mTtsManager = TTSController.getInstance(getApplicationContext());
		mTtsManager.init();
		mTtsManager.startSpeaking();

		// If the loading view is torn down, for example by the back key, the OBD service is
		// stopped.
		LoadingView.setOndestoryCallback(new LoadingView.OnDestory() {

			@Override
			public void onDestory() {
				obdService.stopObdServerService();
			}
		});
		LoadingView.showWithBackKeyDown(this);
		startObdData = new ObdData();
		endObdData = new ObdData();

		dataService = ((AndroidApplication) getApplication()).getService(DataService.class);
		initView();
		init();
		// Fetches fuel prices in the background. The last entry whose brand equals the zero_oil
		// string sets oilPrice; if none matches or the result is null, oilPrice stays 0 and the
		// shown cost stays 0.0.
		new ApiInvocationTask<Void, List<PetroPrice>>(this) {
			@Override
			protected List<PetroPrice> doInBackgroundInternal(Void... arg0) {
				return dataService.getPetroPrices("450000");
			}

			@Override
			protected void onPostExecuteInternal(List<PetroPrice> data) {
				if (null != data) {
					for (int i = 0; i < data.size(); i++) {
						if (data.get(i).getBrand().equals(getString(R.string.zero_oil))) {
							oilPrice = data.get(i).getPrice();
						}
					}
				}
			}
		}.disableLoadingView(false).execute(new Void[0]);

		// The no-argument Handler binds to the looper of the thread that runs onCreate, so every
		// view update below happens on the UI thread whatever thread posts the message.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// One processing tick per batch of readings posted by onValueChang. A key missing
				// from the Bundle reads as 0.0, so a batch without carSpeed is treated as stopped.
				case 7:
					LoadingView.dimiss();
					Bundle data = msg.getData();
					// 发动机转速处理
					if (currentEngineSpeedQueue == null) {
						currentEngineSpeedQueue = new ConcurrentLinkedQueue<Double>();
					}
					// If no new reading was queued, the previous currentEngineSpeed is kept for
					// this tick.
					if (!currentEngineSpeedQueue.isEmpty()) {
						currentEngineSpeed = (Double) currentEngineSpeedQueue.poll();
					}

					if (optimalEngineSpeedQueue == null) {
						optimalEngineSpeedQueue = new ConcurrentLinkedQueue<Double>();
					}
					if (!optimalEngineSpeedQueue.isEmpty()) {
						optimalEngineSpeed = (Double) optimalEngineSpeedQueue.poll();
						LogUtils.i("aaaa", optimalEngineSpeed + ", " + currentEngineSpeed);
						/** 如果当前车发动机转速小于 最佳转速300 */
						if (currentEngineSpeed < optimalEngineSpeed - 300) {
							/** 提醒加转速 */
							isAddEngineSpeed = true;
							isReduceEngineSpeed = false;

						} else if (currentEngineSpeed > optimalEngineSpeed + 300) {
							isAddEngineSpeed = false;
							isReduceEngineSpeed = true;
						} else {
							isAddEngineSpeed = false;
							isReduceEngineSpeed = false;
						}
					} else {
						isAddEngineSpeed = false;
						isReduceEngineSpeed = false;
					}

					engineSpeed.setText(getString(R.string.rotate_speed, currentEngineSpeed));
					// A zero engine speed is taken to mean the engine is off; this flag feeds the
					// idling check further down.
					if (currentEngineSpeed != 0) {
						isUnFire = false;
					} else {
						isUnFire = true;
					}

					/** 超转速处理 */
					if (currentEngineSpeed > maxEngineSpeed) {
						isOverEngineSpeed = true;
						// The first tick above the limit counts the episode and adds 4. Later
						// ticks only measure the elapsed milliseconds from
						// fristOverEngineSpeedTime.
						if (isFristOverEngineSpeed) {
							overEngineSpeed++;
							overEngineSpeedScore = overEngineSpeedScore + 4;
							fristOverEngineSpeedTime = new Date(System.currentTimeMillis());
						} else {
							OverEngineSpeedTime = new Date(System.currentTimeMillis()).getTime()
									- fristOverEngineSpeedTime.getTime();
						}
						isFristOverEngineSpeed = false;
					} else {
						// When the episode ends, whole seconds are halved with integer division
						// and then doubled. Example: 7500 ms gives 7 s, then 3, then +6. On a tick
						// that is not over the limit, OverEngineSpeedTime is already 0, so nothing
						// is added.
						overEngineSpeedScore = (int) (overEngineSpeedScore + (OverEngineSpeedTime / 1000L) / 2 * 2);
						OverEngineSpeedTime = 0;
						isFristOverEngineSpeed = true;
						isOverEngineSpeed = false;
					}

					// 档位处理
					if (currentGearQueue == null) {
						currentGearQueue = new ConcurrentLinkedQueue<Double>();
					}
					if (!currentGearQueue.isEmpty()) {
						currentGear = (Double) currentGearQueue.poll();
					}

					// 最佳档位处理
					if (optimalGearQueue == null) {
						optimalGearQueue = new ConcurrentLinkedQueue<Double>();
					}
					if (!optimalGearQueue.isEmpty()) {
						optimalGear = (Double) optimalGearQueue.poll();

						/** 如果当前车档位小于 最佳档位 */
						if (currentGear < optimalGear) {
							/** 提醒加档位 */
							isAddGear = true;
							isReduceGear = false;
						} else if (currentGear > optimalGear) {
							isAddGear = false;
							isReduceGear = true;
						} else {
							isAddGear = false;
							isReduceGear = false;
						}
					} else {
						isAddGear = false;
						isReduceGear = false;
					}

					// Negative gear values display as reverse and zero displays as neutral; other
					// values are rounded to a whole number.
					if (currentGear < 0) {
						gear.setText("档       位 ：倒档");
					} else if (currentGear == 0) {
						gear.setText("档       位 ：空档");
					} else {
						gear.setText("档       位 ：" + String.format("%.0f", currentGear));
					}

					double carSpeedReceived = data.getDouble("carSpeed");
					carSpeed.setText("" + String.format("%.1f", carSpeedReceived));

					// Each tick stamps either StopTime or driveTime and bumps the matching counter
					// for the fatigue logic.
					if (carSpeedReceived == 0) {
						isStopped = true;
						StopCarConut++;
						StopTime = new Date(System.currentTimeMillis());
					} else {
						isStopped = false;
						driveCarCount++;
						driveTime = new Date(System.currentTimeMillis());
					}

					/** 超速处理 */
					if (carSpeedReceived > maxCarSpeed) {
						StringBuffer mSpeed = new StringBuffer();
						isOverSpeed = true;
						// The first tick above maxCarSpeed adds 5 and counts the episode. Later
						// ticks measure its duration and switch on the spoken duration sentence.
						if (isFristOverSpeeding) {
							overSpeedScore = overSpeedScore + 5;
							overSpeed++;
							fristOverSpeedTime = new Date(System.currentTimeMillis());
						} else {
							OverSpeedTime = new Date(System.currentTimeMillis()).getTime()
									- fristOverSpeedTime.getTime();
							isOverSpeedDuring = true;
						}
						isFristOverSpeeding = false;
					} else {
						// When speed drops back, the duration adds one point per two whole
						// seconds. Example: 7 s gives 7/2 = 3, so +3.
						overSpeedScore = (int) (overSpeedScore + (OverSpeedTime / 1000L) / 2 * 1);
						OverSpeedTime = 0;
						isFristOverSpeeding = true;
						isOverSpeed = false;
						isOverSpeedDuring = false;
					}

					/** 车熄火发动机未熄火处理 */
					if (!isUnFire && isStopped) {
						if (isFristCarStoppedEngineUnFire) {
							fristCarSToppedEngineUnFireTime = new Date(System.currentTimeMillis());
						} else {
							if ((new Date(System.currentTimeMillis()).getTime() - fristCarSToppedEngineUnFireTime
									.getTime()) / 1000 > maxCarStoppedEngineUnfireTime) {
								if (!isCarStoppedEngineUnstopped) {
									carStoppedEngineUnstoppedScore = carStoppedEngineUnstoppedScore + 3;
									unFire++;
								}
								isCarStoppedEngineUnstopped = true;
							} else {
								isCarStoppedEngineUnstopped = false;
							}
						}
						isFristCarStoppedEngineUnFire = false;
					} else {
						isCarStoppedEngineUnstopped = false;
						isFristCarStoppedEngineUnFire = true;
					}

					// 急减速处理
					if (isCarSpeedDataFirstReceived) {
						tmpCarSpeed = carSpeedReceived;
					} else {
						if (tmpCarSpeed > carSpeedReceived) {
							if (Math.abs(tmpCarSpeed - carSpeedReceived) > Math.abs(tmpCarSpeed * 0.4)) {
								isUrgentSlowdown = true;
								urgentSlowdownScore = urgentSlowdownScore + 2;
								tmpSpeed++;
							} else {
								isUrgentSlowdown = false;
							}
						} else {
							isUrgentSlowdown = false;
						}
						tmpCarSpeed = carSpeedReceived;
					}
					isCarSpeedDataFirstReceived = false;

					// fristTime is set only on the first tick ever, and then again whenever the
					// reset condition below holds.
					if (isFristTimeing) {
						fristTime = new Date(System.currentTimeMillis());
					}

					if (isContinueTiming) {
						// Runs only when the stopped and moving tick counts are equal and
						// non-zero. If the last stopped and last moving timestamps are more than 4
						// s apart, the fatigue timer restarts from now.
						if ((StopCarConut == driveCarCount) && (driveCarCount != 0) && (StopCarConut != 0)) {
							long time = Math.abs((StopTime.getTime() - driveTime.getTime()) / 1000L);
							if (time > minStoppedTime) {
								fristTime = new Date(System.currentTimeMillis());
							} else {
								isContinueTiming = true;
							}
						}
						// Fatigue is flagged when more than 800 s have passed since fristTime.
						if ((new Date(System.currentTimeMillis()).getTime() - fristTime.getTime()) / 1000 > minfatigueDrivingTIme) {
							isFatigueDriving = true;
						} else {
							isFatigueDriving = false;
						}
					}
					isFristTimeing = false;

					/** 急加速处理 */
					double gasPedal = data.getDouble("gasPedal");
					saveOilState.setText(checkSaveOilState(gasPedal));
					// The pedal bar is resized after the next layout pass, and the listener
					// removes itself so it runs once. Example: gasPedal 30 gives ratio 0.7, so the
					// image width becomes 70% of the frame width.
					ViewTreeObserver vto2 = framLayout.getViewTreeObserver();
					vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							framLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							ViewGroup.LayoutParams lp = gasPedalControl.getLayoutParams();
							double rato = 1 - Math.abs(gasPedal / 100);
							lp.width = (int) (framLayout.getWidth() * rato);
							gasPedalControl.setLayoutParams(lp);
						}
					});
					// The first pedal reading only starts the sequence. Later readings flag a rise
					// of more than 40. Example: 10 then 55 is a rise of 45, so +3 and one more
					// urgent acceleration.
					if (!isGasPedalDataFirstReceived) {
						if (gasPedal - temGasPedal > maxGasPedal) {
							overGange++;
							urgentAccelrateScore = urgentAccelrateScore + 3;
							isUrgentAccelrate = true;
						} else {
							isUrgentAccelrate = false;
						}
						temGasPedal = gasPedal;
					}
					isGasPedalDataFirstReceived = false;

					// Mileage is shown relative to the first reading and divided by 1000. Example:
					// a distance of 12500 displays as 12.5. Kilometre readings are already
					// multiplied by 1000 in onValueChang.
					double totalMils = data.getDouble("totalMils");
					if (isFristMilesReceived) {
						fristTotalMils = totalMils;
					}
					double distance = totalMils - fristTotalMils;
					miles.setText("" + String.format("%.1f", (distance) / 1000.0));
					isFristMilesReceived = false;

					double totalOilFuel = data.getDouble("totalOilFuel");
					if (isFristOilFuelReceived) {
						FristTotiloilCost = totalOilFuel;
					}
					oilFuel = totalOilFuel - FristTotiloilCost;
					instcenFuelConsumptionValue = data.getDouble("instcenFuelConsumptionValue");
					// Values up to 1 display as infinity. Otherwise the display is 100 divided by
					// the value. Example: 8 displays as 12.5.
					if (instcenFuelConsumptionValue <= (double) 1) {
						instanceFuleConsumation.setText("+∞");
					} else {
						instanceFuleConsumation.setText(String.format("%.1f", (100.00 / instcenFuelConsumptionValue)));
					}

					// Cost is fuel used times the fetched price. Example: 2.0 × 7.5 displays 15.0.
					double price = oilFuel * oilPrice;
					moneyCost.setText("" + String.format("%.1f", price));
					isFristOilFuelReceived = false;

					totalFuelConsumptionText.setText("总油耗：" + String.format("%.1f", oilFuel) + "升");

					// Average is fuel × 100 × 1000 / distance. Example: 1.2 and 15000 give 8.0. A
					// zero distance shows 0.0, which avoids dividing by zero.
					if (distance != 0) {
						averageFuel = ((oilFuel * 100 * 1000.0) / distance);
						averageFuelConsumption.setText("平均油耗：" + String.format("%.1f", averageFuel) + "L/百公里");
					} else {
						averageFuelConsumption.setText("平均油耗：" + String.format("%.1f", 0.00) + "L/百公里");
					}

					// Each active flag adds one sentence ending in a Chinese comma. The last comma
					// is then swapped for a full stop before display.
					StringBuilder sb = new StringBuilder();
					if (isOverSpeed) {
						sb.append("您已超速，请减速慢行，");
					}
					if (isOverSpeedDuring) {
						sb.append("超速时间为" + OverSpeedTime / 1000 + "秒，");
					}
					if (isOverEngineSpeed) {
						sb.append("发动机超转速，请减油门，");
					}

					if (isUrgentAccelrate) {
						sb.append("请对我温柔一点，");
					}
					if (isUrgentSlowdown) {
						sb.append("您的刹车片损耗严重，");
					}
					if (isAddGear) {
						sb.append("请加档行驶，");
					}

					if (isReduceGear) {
						sb.append("请减档行驶，");
					}

					if (isAddEngineSpeed) {
						sb.append("请加速，");
					}

					if (isReduceEngineSpeed) {
						sb.append("请减速，");
					}

					if (isCarStoppedEngineUnstopped) {
						sb.append("燃油正在浪费，");
					}

					if (isFatigueDriving) {
						sb.append("长时间驾驶易疲劳，停下歇会儿吧，");
					}

					String nofityContent = sb.toString();

					// When no flag is set, the previous reminder text stays on screen.
					if (!nofityContent.isEmpty()) {
						remindContents.setText(nofityContent.substring(0, nofityContent.length() - 1) + "。");
					}
					// The full text is spoken on every tick, including an empty string when no
					// flag is set.
					mTtsManager.playText(sb.toString());
					break;
				// Posted by needUpdate. It stops the OBD service, shows the update toast and
				// closes the screen.
				case 10:
					LoadingView.dimiss();
					obdService.stopObdServerService();
					Toast.makeText(OilRemindActivity.this, R.string.need_update, Toast.LENGTH_SHORT).show();
					finish();
				default:
					break;
				}
			}
		};
		// Registers for reading and recommendation callbacks; onDestroy removes both
		// registrations.
		SavaOilDriveRemind.getInstance().addValueChangelistener(this);
		SavaOilDriveRemind.getInstance().addSafeDriveDateChangeListener(this);

		/** 监听网络变化 */
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mFilter.addAction("com.link.no.ecu.data");
		registerReceiver(mReceiver, mFilter);
	}

	// Binds the views that mHandler writes to. It is called again from onConfigurationChanged
	// after the layout is re-inflated.
	private void initView() {
		setTitle(R.string.intelligent_fuel_efficient_driving_remind);

		setRightButton(R.drawable.service_list);
		engineSpeed = (TextView) findViewById(R.id.engine_speed);
		gear = (TextView) findViewById(R.id.gear);
		carSpeed = (TextView) findViewById(R.id.car_speed);
		moneyCost = (TextView) findViewById(R.id.money_cost);
		miles = (TextView) findViewById(R.id.miles);
		averageFuelConsumption = (TextView) findViewById(R.id.fuel_consumption);
		gasPedalControl = (ImageView) findViewById(R.id.gas_pedal_control);
		saveOilState = (TextView) findViewById(R.id.save_oil_state);
		instanceFuleConsumation = (TextView) findViewById(R.id.instance_fule_consumption);
		totalFuelConsumptionText = (TextView) findViewById(R.id.total_fuel_consumption_text);
		framLayout = (FrameLayout) findViewById(R.id.gas_pedal_control_layout);
		remindContents = (TextView) findViewById(R.id.remind_contents);

	}

	// Creates any queue that is still null, so the handler and the callbacks can offer and poll at
	// once.
	private void init() {
		if (optimalEngineSpeedQueue == null) {
			optimalEngineSpeedQueue = new ConcurrentLinkedQueue<Double>();
		}
		if (optimalGearQueue == null) {
			optimalGearQueue = new ConcurrentLinkedQueue<Double>();
		}

		if (currentGearQueue == null) {
			currentGearQueue = new ConcurrentLinkedQueue<Double>();
		}

		if (currentEngineSpeedQueue == null) {
			currentEngineSpeedQueue = new ConcurrentLinkedQueue<Double>();
		}
	}

	// Copies each result whose key matches a config paramId into a Bundle under a named key and
	// posts it to mHandler as message 7. Gear and engine speed also go into the concurrent queues
	// that the handler drains.
	@Override
	public void onValueChang(List<EcuDataConfig> ecuDataConfigs, HashMap<String, Double> results) {
		Message msg = new Message();
		msg.what = 7;
		Bundle bundle = new Bundle();

		if (currentGearQueue == null) {
			currentGearQueue = new ConcurrentLinkedQueue<Double>();
		}

		if (currentEngineSpeedQueue == null) {
			currentEngineSpeedQueue = new ConcurrentLinkedQueue<Double>();
		}

		// Checking every result against every config means a result whose key has no matching
		// config is skipped.
		for (Map.Entry<String, Double> entry : results.entrySet()) {
			for (EcuDataConfig config : ecuDataConfigs) {
				if (entry.getKey().equals(config.getParamId())) {
					if (config.getParamId().equals("0x0001")) {
						double engineSpeed = entry.getValue();
						currentEngineSpeedQueue.offer(engineSpeed);
						bundle.putDouble("engineSpeed", engineSpeed);
					}

					if (config.getParamId().equals("0x0002")) {
						double gear = entry.getValue();
						currentGearQueue.offer(gear);
						bundle.putDouble("gear", gear);
					}

					if (config.getParamId().equals("0x0015")) {
						double carSpeed = entry.getValue();
						LogUtils.i("OilRemindActivity", carSpeed + "");
						bundle.putDouble("carSpeed", carSpeed);
					}
					if (config.getParamId().equals("0x0023")) {
						double gasPedal = entry.getValue();
						bundle.putDouble("gasPedal", gasPedal);
					}
					if (config.getParamId().equals("0x0018")) {
						num++;
						double totalMils = entry.getValue();
						// Readings in "km" are scaled by 1000 so that the handler's divide-by-1000
						// display matches readings in other units.
						if ("km".equals(config.getUnit())) {
							totalMils = totalMils * 1000;
						}
						bundle.putDouble("totalMils", totalMils);

						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date curDate = new Date(System.currentTimeMillis());
						String str = formatter.format(curDate);

						// The first mileage reading fixes the start snapshot, and each later one
						// overwrites the end snapshot. Both keep the unscaled value and a
						// formatted timestamp.
						if (firstObdFrage) {
							startObdData.setTime(str);
							startObdData.setValue(entry.getValue());
							firstObdFrage = false;
						} else {
							endObdData.setTime(str);
							endObdData.setValue(entry.getValue());
						}
					}

					if (config.getParamId().equals("0x0017")) {
						double totalOilFuel = entry.getValue();
						bundle.putDouble("totalOilFuel", totalOilFuel);
					}

					if (config.getParamId().equals("0x0028")) {
						double instcenFuelConsumptionValue = entry.getValue();
						bundle.putDouble("instcenFuelConsumptionValue", instcenFuelConsumptionValue);
					}
				}
			}

		}

		msg.setData(bundle);
		mHandler.sendMessage(msg);

	}

	@Override
	protected void onPause() {
		super.onPause();
		mTtsManager.stopSpeaking();

	}

	@Override
	protected void onResume() {
		super.onResume();
		mTtsManager.stopSpeaking();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SavaOilDriveRemind.getInstance().removeValueChangelistener(this);
		SavaOilDriveRemind.getInstance().removeSafeDriveDateChangeListener(this);
		mTtsManager.destroy();
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The queues are set to null; callbacks that arrive later recreate them through their null
		// checks.
		currentGearQueue = null;
		optimalGearQueue = null;
		currentEngineSpeedQueue = null;
		optimalEngineSpeedQueue = null;
	}

	// Builds one report row for each event type counted at least once. Each row holds the event
	// count and its accumulated penalty score, tagged with the device number after leading zeros
	// are removed.
	public ArrayList<DriveReportInfo> getDriveReportInfo() {
		String ditId = sub(ObdServiceDataRemind.getInstance().getDeviceInfo().getHeader().getDtuNum());

		ArrayList<DriveReportInfo> list = new ArrayList<DriveReportInfo>();

		if (overSpeed > 0) {
			list.add((new DriveReportInfo(ditId, "超速", overSpeed, overSpeedScore)));
		}

		if (overEngineSpeed > 0) {
			list.add((new DriveReportInfo(ditId, "超转速", overEngineSpeed, overEngineSpeedScore)));
		}
		if (tmpSpeed > 0) {
			list.add((new DriveReportInfo(ditId, "急减速", tmpSpeed, urgentSlowdownScore)));
		}
		if (overGange > 0) {
			list.add((new DriveReportInfo(ditId, "急加速", overGange, urgentAccelrateScore)));
		}
		if (unFire > 0) {
			list.add((new DriveReportInfo(ditId, "停车未熄火", unFire, carStoppedEngineUnstoppedScore)));
		}
		return list;

	}

	@Override
	public void onOilPriceChange(List<PetroPrice> petroPrices) {

	}

	// Maps pedal value to a label: 30 or less is economical, over 30 up to 60 is high consumption,
	// and above 60 is very wasteful.
	private String checkSaveOilState(double gasPedalActuation) {
		String savaOilState = null;
		if (gasPedalActuation <= 30) {
			savaOilState = "省油";
		} else if (gasPedalActuation > 30 && gasPedalActuation <= 60) {
			savaOilState = "油耗较高";
		} else {
			savaOilState = "非常费油";
		}
		return savaOilState;
	}

	// The back key and the header back button both open the end-of-session dialog instead of
	// closing the screen directly.
	@Override
	public void onBackPressed() {
		showCloseDialog(false);
	}

	@Override
	protected void onGoBackClicked(View v) {
		showCloseDialog(false);
	}

	// Queues one recommended gear and engine speed. The handler uses each one on a later tick, in
	// the order they arrived.
	@Override
	public void onSafeDriveDataChange(SafeDriveInfo info) {
		Bundle bundle = new Bundle();
		if (optimalEngineSpeedQueue == null) {
			optimalEngineSpeedQueue = new ConcurrentLinkedQueue<Double>();
		}
		if (optimalGearQueue == null) {
			optimalGearQueue = new ConcurrentLinkedQueue<Double>();
		}

		optimalGearQueue.offer((double) info.getOptimalGear());
		optimalEngineSpeedQueue.offer((double) info.getOptimalEngineSpeed());
		LogUtils.i("aaaa", info.getOptimalEngineSpeed() + "");
	}

	// Removes leading zeros. Example: "000123" becomes "123". A string of only zeros gives an
	// empty string, and a null or empty input returns null.
	public String sub(String s) {
		String dtuId = null;
		if (!TextUtils.isEmpty(s)) {
			int i;
			for (i = 0; i < s.length(); ++i) {
				if (s.charAt(i) != '0') {
					break;
				}
			}
			dtuId = s.substring(i, s.length());
		}
		return dtuId;
	}

	@Override
	public void onDtuClientClosed() {
		// The dialog is shown through runOnUiThread, so this callback may be called from any
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showCloseDialog(true);
			}
		});

	}

	// A disconnect adds a toast and changes the message; otherwise the two dialogs are the same.
	// Both buttons stop the OBD service and close this screen.
	private void showCloseDialog(boolean isDisconnected) {
		String message = null;
		if (isDisconnected) {
			Toast.makeText(OilRemindActivity.this, R.string.connection_has_been_disconnected, Toast.LENGTH_SHORT)
					.show();
			message = getString(R.string.phone_disconnected_remind);
		} else {
			message = getString(R.string.remind_end);
		}

		CustomerDialogBuilder cdb = new CustomerDialogBuilder(OilRemindActivity.this);
		cdb.setMessage(message)
				.setLeftButton(getString(R.string.reconnection), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						obdService.stopObdServerService();
						OilRemindActivity.this.finish();
					}
				})
				.setRightButton(getString(R.string.check_the_travel_report),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								obdService.stopObdServerService();
								// Passes the counts, the start and end snapshots, the fuel figures
								// and the combined score to the result screen. The separate
								// Bundles are merged into the intent's extras.
								Intent it = new Intent(OilRemindActivity.this, DisgonseResultActivity.class);
								it.putParcelableArrayListExtra(DrivingbehaviorFragment.DRIVE_REPORT,
										getDriveReportInfo());
								Bundle bundle = new Bundle();
								bundle.putSerializable(DisgonseResultActivity.START, startObdData);
								it.putExtras(bundle);
								bundle = new Bundle();
								bundle.putSerializable(DisgonseResultActivity.END, endObdData);
								it.putExtras(bundle);
								it.putExtra(DisgonseResultActivity.NUM, num);
								it.putExtra(DrivingbehaviorFragment.OVER_ENGINE_SPEED, overEngineSpeed);
								it.putExtra(DrivingbehaviorFragment.OVER_SPEED, overSpeed);
								it.putExtra(DrivingbehaviorFragment.UNFIRE, unFire);
								it.putExtra(DrivingbehaviorFragment.TMP_SPEED, tmpSpeed);
								it.putExtra(DrivingbehaviorFragment.OVER_GANGE, overGange);
								score = 0;
								// Adds up the five penalty totals. Example: 3 + 5 + 2 + 4 + 3 =
								// 17. Totals above 100 are capped at 100.
								score = urgentAccelrateScore + overSpeedScore + urgentSlowdownScore
										+ overEngineSpeedScore + carStoppedEngineUnstoppedScore;
								if (score > 100) {
									score = 100;
								}
								it.putExtra(DrivingbehaviorFragment.SCORE, score);
								it.putExtra(FuelFragment.OIL_FUEL, oilFuel);
								it.putExtra(FuelFragment.AVERAGE_FUEL, averageFuel);
								it.putExtra(FuelFragment.OIL_PRICE, oilPrice);
								OilRemindActivity.this.startActivity(it);
								OilRemindActivity.this.finish();
							}
						}).show();
	}

	// Posts message 10 whatever the argument value is.
	@Override
	public void needUpdate(boolean needUpdate) {
		Message msg = new Message();
		msg.what = 10;
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	// Re-inflates the layout and rebinds the views. Counters, scores and queues keep their values.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.activity_oil_remind);
		initView();
	}

	@Override
	protected void onRightClicked(View v) {
		gotoWeixinSercice(this);
	}

	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only a Wi-Fi network state of DISCONNECTED triggers the disconnect dialog; other
			// states and actions are ignored.
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (null != parcelableExtra) {
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					NetworkInfo.State state = networkInfo.getState();
					boolean isDisconnected = state == NetworkInfo.State.DISCONNECTED;
					if (isDisconnected) {
						showCloseDialog(true);
					}
				}
			}
		}
	}
}
