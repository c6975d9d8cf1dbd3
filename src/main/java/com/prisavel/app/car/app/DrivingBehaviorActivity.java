/*
 * Shows a driving-behavior report for one vehicle on one day: a ten-axis radar chart of behavior
 * scores, a total score with two lines of tips, and a date picker limited to yesterday or earlier.
 * onCreate injects services, builds the views and calls init, which filters the signed-in
 * account's devices into a plate list and picks the starting vehicle. Each change of vehicle or
 * date reruns showData. That method fetches the day's scores in the background; when there are
 * none, a second request for the day's mileage decides between an error toast and the empty
 * placeholder. curDate, deviceId, plateNumber and mobile are shared state read by these requests,
 * and drive_score keeps the last total for doSharing.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Account.Role;
import com.prisavel.app.car.entity.CarDriveReport;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.DriveAction;
import com.prisavel.app.car.entity.DriveScore;
import com.prisavel.app.car.entity.RoleInfoEx;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarDriveReportService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.SharingService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.view.RadarChart;
import com.prisavel.app.car.view.SelectView;
import com.prisavel.app.car.view.SelectView.OnItemClickLister;
import com.prisavel.app.car.view.TitleView;
import com.solveren.enen.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

@SuppressLint("SimpleDateFormat")
public class DrivingBehaviorActivity extends BaseActivity implements
		OnClickListener {
	private TitleView title;
	private TextView tvDate;
	private View defaultView;
	public static final String DEVICE_ID = "device_id";
	public static final String PLATE_NUMBER = "plate_number";
	/**
	 * Formats year-month-day with zero-padded fields; the same string is shown in tvDate and sent
	 * as the date argument of both requests.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat(
			"yyyy-MM-dd");
	private String TODAY = "";
	private Context context = this;

	/**
	 * Tag passed to removeRightButton whenever a day has no scores or the request fails.
	 */
	private String tagOfShareBtn = "shareButton";

	@Resolve
	private SharingService sharingService;

	private String plateNumber;
	private String deviceId;
	private String mobile;

	private TextView bv_tips1;
	private TextView bv_tips2;
	private TextView bv_score;

	private RadarChart radarChart; // 雷达表 -10维度
	private LinearLayout chartLayout; // 图表显示区域
	private SelectView plateNum; // 车牌下拉框

	private Calendar lastDay; // 选择时间当前的最大时间
	private Calendar curDate; // 要显示的时间，默认是前一天

	private List<RoleInfoEx> roles;
	Account account;
	private int[] colors = { R.color.chart1, R.color.chart2, R.color.chart3,
			R.color.chart4, R.color.chart5, R.color.chart6, R.color.chart7,
			R.color.chart8, R.color.chart9, R.color.chart10 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills the @Resolve fields such as sharingService, so it runs before anything that could
		// use them.
		ServiceUtil.getInstance(this).resolve(this);
		setContentView(R.layout.activity_drivingbehavior);

		initTitle();
		plateNumber = getIntent().getStringExtra(PLATE_NUMBER);
		deviceId = getIntent().getStringExtra(DEVICE_ID);
		lastDay = Calendar.getInstance();
		lastDay.add(Calendar.DATE, -1);
		// curDate starts as the same Calendar object as lastDay, i.e. yesterday; onDateSet later
		// replaces both with new objects instead of changing them.
		curDate = lastDay;
		plateNum = (SelectView) findViewById(R.id.bv_selectview);
		plateNum.setText(plateNumber);
		tvDate = (TextView) findViewById(R.id.tv_date);
		tvDate.setText(SDF.format(curDate.getTime()));
		tvDate.setOnClickListener(this);
		defaultView = findViewById(R.id.db_default);

		bv_tips1 = (TextView) findViewById(R.id.bv_tips1);
		bv_tips2 = (TextView) findViewById(R.id.bv_tips2);
		bv_score = (TextView) findViewById(R.id.bv_score);
		// showView always hands updateData two arrays of length ten, one score and one label per
		// axis.
		radarChart = new RadarChart(this,10f, 10, null, null);
		chartLayout = (LinearLayout) findViewById(R.id.bv_chart);
		chartLayout.addView(radarChart);

		// Must come after the views are bound, because init fills plateNum and ends by calling
		// showData.
		init();
	}

	/**
	 * Does nothing when no user is signed in. Otherwise it keeps only the devices for which
	 * canShow allows the driving-behavior action, with modality true for Owner or Admin roles.
	 * index is the position of the plate from the intent among the kept devices only, because i
	 * grows only for kept entries; with no match it stays 0.
	 */
	public void init() {
		account = AndroidApplication.getApplication()
				.getService(AccountService.class).currentUser();

		if (account != null) {
			mobile = AndroidApplication.getApplication()
					.getService(AccountService.class).getAccountNumSmartly();

			roles = new ArrayList<RoleInfoEx>();
			int index = 0;
			Set<Entry<Device, Role>> listInfos = account.getRoles().entrySet();
			Iterator<Entry<Device, Role>> iterator = listInfos.iterator();
			int i = 0;
			while (iterator.hasNext()) {
				Entry<Device, Role> deviceRole = iterator.next();
				boolean modality = false;
				if (deviceRole.getValue() == Role.Owner
						|| deviceRole.getValue() == Role.Admin) {
					modality = true;
				}
				if (CarActionFragment.canShow(
						CarActionFragment.ActionTitle.DRIVING_BEHAVIOR,
						modality, deviceRole.getKey().getDeviceType(),
						deviceRole.getKey().getCarType().getText())) {
					Device dev = deviceRole.getKey();
					RoleInfoEx re = new RoleInfoEx(dev.getDeviceId(),
							dev.getPlateNumber());
					roles.add(re);
					// If several kept devices share the plate, the last one wins.
					if (dev.getPlateNumber().equals(plateNumber)) {
						index = i;
					}
					i++;
				}

			}
			if (roles != null && roles.size() > 0) {
				List<String> infoes = new ArrayList<String>();
				for (int j = 0; j < roles.size(); j++) {
					infoes.add(roles.get(j).getCLcnNo());

				}
				String[] info = infoes.toArray(new String[infoes.size()]);

				// Overrides the intent extras with the chosen entry, so a plate that matches no
				// kept device falls back to the first one. For example, a plate matching the third
				// kept device gives index 2.
				plateNumber = roles.get(index).getCLcnNo();
				deviceId = roles.get(index).getCDevCde();
				plateNum.init(this, info, new OnItemClickLister() {

					@Override
					public void onItemItemClick(int curIndex) {
						plateNumber = roles.get(curIndex).getCLcnNo();
						deviceId = roles.get(curIndex).getCDevCde();
						Log.i("DrivingPlateDev", plateNumber + "  " + deviceId);
						showData();
					}
				});
				// after init, which selects the first entry
				plateNum.setSelectedIndex(index);
				plateNum.setText(plateNumber);

			}
			Log.i("DrivingPlateDev", plateNumber + "  " + deviceId);
			// Runs even when no device passed the filter, and then uses the plate and device id
			// taken from the intent.
			showData();

		}

	}

	/**
	 * Back finishes the screen; the right button opens the service page through the inherited
	 * gotoWeixinSercice.
	 */
	private void initTitle() {
		title = (TitleView) findViewById(R.id.title);
		title.setTitle("驾驶行为");
		title.pushLeftButton(R.drawable.s_back, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.pushRightButton(R.drawable.service_list, new OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoWeixinSercice(DrivingBehaviorActivity.this);
			}
		});
	}

	@SuppressLint("NewApi")
	private void showData() {

		// The first request sends the device id and the date. With a non-empty score list the
		// chart is shown; otherwise the share button is removed and a second request checks
		// whether the car moved that day.
		new ApiInvocationTask<String, DriveAction>(this) {
			@Override
			protected DriveAction doInBackgroundInternal(String... args) {
				return ((AndroidApplication) getApplication()).getService(
						DataService.class).getDriveAction(args[0], args[1]);
			}

			@SuppressLint("NewApi")
			@Override
			protected void onPostExecuteInternal(DriveAction result) {
				if (result != null && result.getScores() != null
						&& result.getScores().size() > 0) { // 显示图表

					showView(result.getScores());
				} else { // 显示默认样式
					title.removeRightButton(tagOfShareBtn);
					// 接口判断该车当前日期是否运行,如果已运行,就是数据出错,如果未运行,就是未运行;
					new ApiInvocationTask<String, List<CarDriveReport>>(
							DrivingBehaviorActivity.this) {
						@Override
						protected List<CarDriveReport> doInBackgroundInternal(
								String... args) {
							// Receives the mobile number, the device id, and the date passed for
							// both of the last two parameters.
							return AndroidApplication.getApplication()
									.getService(CarDriveReportService.class)
									.getDriveReportData(args[0], args[1],
											args[2], args[2]);
						}

						@Override
						protected void onPostExecuteInternal(
								List<CarDriveReport> result) {
							// A positive mileage on the first report means the car drove but no
							// scores came back, so a data-error toast appears and the placeholder
							// and content both stay hidden.
							if (result != null && result.size() > 0
									&& result.get(0).getTotalMileage() > 0) {
								Toast.makeText(DrivingBehaviorActivity.this,
										"该日驾驶数据异常，建议联系客服处理", Toast.LENGTH_SHORT)
										.show();
								defaultView.setVisibility(View.GONE);
								findViewById(R.id.behavior_content)
										.setVisibility(View.GONE);
							} else {
								// No mileage: the placeholder shows, with imageView2 visible in
								// place of imageView1.
								defaultView.setVisibility(View.VISIBLE);
								findViewById(R.id.behavior_content)
										.setVisibility(View.GONE);
								findViewById(R.id.imageView1).setVisibility(
										View.GONE);
								findViewById(R.id.imageView2).setVisibility(
										View.VISIBLE);
							}
							super.onPostExecuteInternal(result);
						}

						@Override
						protected void onInvocationFailed(String code,
								String message) {
							// On failure the placeholder and the content are both hidden, so only
							// the toast explains the blank screen.
							Toast.makeText(context, message, Toast.LENGTH_SHORT)
									.show();
							defaultView.setVisibility(View.GONE);
							findViewById(R.id.behavior_content).setVisibility(
									View.GONE);
						}
					}.execute(new String[] { mobile, deviceId,
							SDF.format(curDate.getTime()) });
				}

				// Reached in both branches, after the second request has only been started.
				super.onPostExecuteInternal(result);
			}

			@Override
			protected void onInvocationFailed(String code, String message) {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				title.removeRightButton(tagOfShareBtn);
				defaultView.setVisibility(View.GONE);
				findViewById(R.id.behavior_content).setVisibility(View.GONE);
			}
		}.execute(new String[] { deviceId, SDF.format(curDate.getTime()) });
		// Logs the parameters right after execute, before either request has returned.
		Log.i("DrivingParams", mobile + "  " + deviceId + "  "
				+ SDF.format(curDate.getTime()));

	}

	/**
	 * Starts at 100 and holds the raw total from the last showView, negatives included, for
	 * doSharing.
	 */
	private int drive_score = 100;

	private void showView(List<DriveScore> result) {
		defaultView.setVisibility(View.GONE);
		findViewById(R.id.behavior_content).setVisibility(View.VISIBLE);
		int scores = 0;

		float[] scoresChart = new float[10];
		String[] action = new String[10];
		// Clears every slot, so with fewer than ten scores the unused axes show 0 with an empty
		// label.
		for (int i = 0; i < scoresChart.length; i++) {
			scoresChart[i] = 0;
			action[i]="";
		}
		if (result != null && result.size() > 0) {
			// Uses at most the first ten scores; the total is their plain sum. For example, scores
			// 8, 9 and 10 give 27.
			for (int i = 0; i < 10 && i < result.size(); i++) {
				scores += result.get(i).getScore();
				action[i] = result.get(i).getBehavior();
				scoresChart[i] = result.get(i).getScore();
			}
		}

		radarChart.updateData(scoresChart, action);
		drive_score = scores;
		String tips1 = "";
		String tips2 = "";
		// Each tips string is split into two lines at a fixed character index, 14 here and 12 for
		// the 100-score text, so each string must be at least that long. The 99-score text is the
		// default.
		tips1 = getResources().getString(R.string._99_score_tips).substring(0,
				14);
		tips2 = getResources().getString(R.string._99_score_tips).substring(14);
		// A total of 60 or less uses the 60 tips, 61 to 90 the 90 tips, and exactly 100 the 100
		// tips; 91 to 99 and anything above 100 keep the default. For example, 95 shows the
		// 99-score tips.
		if (scores <= 60) {
			tips1 = getResources().getString(R.string._60_score_tips)
					.substring(0, 14);
			tips2 = getResources().getString(R.string._60_score_tips)
					.substring(14);
		} else if (scores <= 90) {
			tips1 = getResources().getString(R.string._90_score_tips)
					.substring(0, 14);
			tips2 = getResources().getString(R.string._90_score_tips)
					.substring(14);
		} else if (scores == 100) {
			tips1 = getResources().getString(R.string._100_score_tips)
					.substring(0, 12);
			tips2 = getResources().getString(R.string._100_score_tips)
					.substring(12);
		}

		bv_tips1.setText(tips1);
		bv_tips2.setText(tips2);
		String scoretemp = (String) getResources().getString(R.string.score);
		// Negative totals are shown as 0, while drive_score keeps the raw value.
		scoretemp = String.format(scoretemp, scores < 0 ? 0 : scores);
		SpannableString numberSpanText = new SpannableString(scoretemp);
		// Both spans cover everything except the final character of the formatted text, making it
		// red and one and a half times larger.
		numberSpanText.setSpan(new ForegroundColorSpan(Color.RED), 0,
				numberSpanText.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		numberSpanText.setSpan(new RelativeSizeSpan(1.5f), 0,
				numberSpanText.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		bv_score.setText(numberSpanText);

	}

	/**
	 * Needs a signed-in account. It sends tag 3, the portrait, the nickname or the account number
	 * when the nickname is empty, the shown date and drive_score to UploadShareActivity.
	 */
	private void doSharing() {
		Account account = AndroidApplication.getApplication()
				.getService(AccountService.class).currentUser();
		Bundle bundle = new Bundle();
		bundle.putInt("tag", 3);
		bundle.putString("portraitUrl", account.getPortrait());
		bundle.putString("name",
				TextUtils.isEmpty(account.getNiceName()) ? account
						.getAccountNum() : account.getNiceName());
		bundle.putString("date", SDF.format(curDate.getTime()));
		Log.e("DrivingScore_1", drive_score + "");
		bundle.putInt("score", drive_score);

		Intent intent = new Intent(this, UploadShareActivity.class);
		intent.putExtra("bundle", bundle);
		startActivity(intent);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_date:
			// The picker opens on curDate.
			new DatePickerDialog(this, new OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					// ca keeps the current time of day with the picked date, and tempCa is taken
					// after it, so yesterday's date gives an instant no later than lastDay and is
					// accepted. Today's date comes out about a day later and is rejected.
					Calendar ca = Calendar.getInstance();
					ca.set(year, monthOfYear, dayOfMonth);

					Calendar tempCa = Calendar.getInstance();
					tempCa.add(Calendar.DATE, -1);
					lastDay = tempCa;
					if (ca.compareTo(lastDay) > 0) {
						Toast.makeText(DrivingBehaviorActivity.this,
								"不能查询今天及之后的日期", Toast.LENGTH_SHORT).show();

					} else {
						curDate = ca;
						tvDate.setText(SDF.format(curDate.getTime()));
						showData();
					}

				}

			}, curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH),
					curDate.get(Calendar.DATE)).show();
			break;
		default:
			break;
		}
	}

}
