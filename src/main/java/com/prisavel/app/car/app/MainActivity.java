/*
 * Runs the app's home screen: it wires the menu tiles to other screens, loads a sorted image
 * banner once the network is up, and fills a weather panel and a fuel-price panel that a timer
 * swaps every ten seconds. Location drives both panels. beginLocateMyself uses cached prices and
 * weather when present, else asks LocationService for a coarse fix and starts background
 * ApiInvocationTasks whose results land in showAll and updatePriceView. The province and cityName
 * fields carry the located area between those callbacks. onStart/onStop start and stop the panel
 * timer, the banner autoplay and a connectivity receiver. onNewIntent shows a re-login dialog when
 * the caller flags a kicked-out session.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.BannerInfo;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.PetroPrice;
import com.prisavel.app.car.entity.WeatherForm;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.service.WeatherQueryManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.view.BannerView;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisavel.app.car.view.FirstOPenGuideDialogBuilder;
import com.prisaren.util.LogUtils;
import com.prisaren.util.NetworkUtil;
import com.solveren.enen.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Also receives NotificationService updates, because onCreate registers it as a listener, but
 * onUpdate ignores them.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
		NotificationService.OnNotificationUpdateListener {
	/**
	 * Boolean extras read by onNewIntent. Either one set to true makes it show the re-login
	 * dialog.
	 */
	public static final String EXTRA_IS_USER_KICKED_OUT = "main.is.user.kicked.out";
	public static final String EXTRA_IS_SERVICE_KICKED_OUT = "main.is.service.kicker.out";

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Kept so onNewIntent can tell whether a re-login dialog is already on screen and not stack a
	 * second one.
	 */
	private CustomerDialogBuilder dialogBuilder = null;

	private TextView timeCity;
	private ImageView view;
	private TextView temp;
	private TextView week;
	private TextView dateText;
	private RelativeLayout weather;
	private BannerView banner;
	private AssetManager assetManager;
	/**
	 * Set by the location callbacks or from the last known location. It is passed to
	 * WeatherActivity and shown as the weather city label, so it stays empty until a location
	 * arrives.
	 */
	private String cityName = "";
	private LocationService locationService;
	private WeatherQueryManageService weatherQueryManageService;

	// 是否轮流切换天气和油价
	private boolean isPlay = true;
	/**
	 * Swaps the weather and oil-price panels, then re-posts itself 10000 ms later for as long as
	 * isPlay is true. Clearing isPlay ends the cycle at the next tick, because the re-post happens
	 * only inside the check.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (isPlay) {
				handler.postDelayed(this, 10000);
				// A visibility of 0 is View.VISIBLE, so a visible weather panel is hidden and the
				// price panel shown, and the reverse otherwise.
				if (weather.getVisibility() == 0) {
					weather.setVisibility(View.GONE);
					oilPrice.setVisibility(View.VISIBLE);
				} else {
					oilPrice.setVisibility(View.GONE);
					weather.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	private Handler handler = new Handler();

	/**
	 * Becomes true once showBanner has been triggered, so the banner is requested at most once per
	 * activity instance, whether from onStart or from the connectivity receiver.
	 */
	private boolean loadDataInWellNetwork = false;

	/**
	 * Non-null only while registered. onStart sets it only when offline, and both the receiver
	 * itself and onStop unregister it and null it, so unregisterReceiver is never called twice.
	 */
	private BroadcastReceiver connectivityRec = null;
	private RelativeLayout oilPrice;
	private TextView oilCity;
	/**
	 * Six price labels in display order. updatePriceView fills them by index from the price list
	 * and hides the ones that have no matching entry.
	 */
	private List<TextView> tvOilList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ServiceUtil.getInstance(this).resolve(this);

		locationService = ((AndroidApplication) getApplication())
				.getService(LocationService.class);
		weatherQueryManageService = ((AndroidApplication) getApplication())
				.getService(WeatherQueryManageService.class);
		assetManager = getAssets();
		weather = (RelativeLayout) findViewById(R.id.weather);
		week = (TextView) findViewById(R.id.text_week1);
		dateText = (TextView) findViewById(R.id.dd);
		view = (ImageView) findViewById(R.id.weather_view1);
		temp = (TextView) findViewById(R.id.text_temp);
		timeCity = (TextView) findViewById(R.id.city);
		oilPrice = (RelativeLayout) findViewById(R.id.oil_price);
		oilCity = (TextView) findViewById(R.id.oil_city);
		tvOilList = new ArrayList<TextView>();
		tvOilList.add((TextView) findViewById(R.id.main_90_oil));
		tvOilList.add((TextView) findViewById(R.id.main_93_oil));
		tvOilList.add((TextView) findViewById(R.id.main_97_oil));
		tvOilList.add((TextView) findViewById(R.id.main_0_oil));
		tvOilList.add((TextView) findViewById(R.id.main_oil_1));
		// Launch counter in private preferences. It is read, then written back incremented, on
		// every onCreate.
		tvOilList.add((TextView) findViewById(R.id.main_oil_2));
		// The "count" value counts launches of this screen.
		final SharedPreferences preferences = getSharedPreferences("count", Context.MODE_PRIVATE);
		// 取出数据
		int count = preferences.getInt("count", 0);
		// A stored count of 0 means the first launch. The guide screen opens and this one
		// finishes, but the counter is still written as 1 below, so the next launch skips the
		// guide.
		if (count == 0) {
			Intent intent = new Intent(this, GuideActivity.class);
			// 如果第一次启动，则跳转到软件介绍页面
			startActivity(intent);
			finish();
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("count", ++count);
		editor.apply();
		accountService = ((AndroidApplication) getApplication())
				.getService(AccountService.class);
		notificationService = ((AndroidApplication) getApplication())
				.getService(NotificationService.class);
		banner = (BannerView) findViewById(R.id.bannerview);
		banner.setBackgroundResource(R.drawable.home_topi);
		notificationService.addNotificationListener(this);

		findViewById(R.id.main_1).setOnClickListener(this);
		findViewById(R.id.main_3).setOnClickListener(this);
		findViewById(R.id.main_4).setOnClickListener(this);
		findViewById(R.id.main_shop).setOnClickListener(this);
		findViewById(R.id.btnGoback).setOnClickListener(this);
		findViewById(R.id.weather).setOnClickListener(this);
		findViewById(R.id.oil_price).setOnClickListener(this);
		// Only warns the user. Banner loading waits for connectivity in onStart.
		if (!NetworkUtil.isConnectingInternet(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.wrong_network,
					Toast.LENGTH_SHORT).show();
		}
		// Auto-login for the account and for the CRM service runs on the shared background
		// executor, so onCreate does not block on network calls.
		ApiInvocationTask.asyncApiInvocation.execute(new Runnable() {
			@Override
			public void run() {
				accountService.autoLogin();
				AndroidApplication.getApplication()
						.getService(ServiceLoginCRMService.class)
						.autoLoginService();
			}
		});

		FirstOPenGuideDialogBuilder.showFirstGuide(this, "MainPage");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Restarts the weather/oil panel rotation. stop() in onStop pauses it.
		start();
		// Location and price/weather lookups start only when online. Offline, the panels keep
		// whatever they last showed.
		if (NetworkUtil.isConnectingInternet(this)) {
			beginLocateMyself();
		}

		if (!loadDataInWellNetwork) {
			if (NetworkUtil.isConnectingInternet(this)) {
				loadDataInWellNetwork = true;
				showBanner();
			} else if (connectivityRec == null) {
				LogUtils.d(TAG, "listen to net work change");
				connectivityRec = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (NetworkUtil.isConnectingInternet(context)) {
							LogUtils.d(TAG, "net work change, is load "
									+ loadDataInWellNetwork);
							// A connectivity broadcast can arrive more than once. The flag makes
							// sure only the first connected one loads the banner and removes the
							// receiver.
							if (!loadDataInWellNetwork) {
								loadDataInWellNetwork = true;
								showBanner();
								if (connectivityRec != null) {
									unregisterReceiver(connectivityRec);
									connectivityRec = null;
								}
							}
						}
					}
				};
				registerReceiver(connectivityRec, new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION));
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stop();
		if (connectivityRec != null) {
			unregisterReceiver(connectivityRec);
			connectivityRec = null;
		}
		if (banner != null) {
			banner.setAutoPlay(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (banner != null) {
			banner.setAutoPlay(true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		final boolean isUserKickedOut = intent.getBooleanExtra(
				EXTRA_IS_USER_KICKED_OUT, false);
		final boolean isServiceKickedOut = intent.getBooleanExtra(
				EXTRA_IS_SERVICE_KICKED_OUT, false);

		if (isUserKickedOut || isServiceKickedOut) {
			// Skips the whole block while a dialog built earlier is still showing. This includes
			// the logout, so a repeated kick-out intent does not log out twice.
			if (dialogBuilder == null || !dialogBuilder.isShowing()) {
				if (isUserKickedOut) {
					// Only a user kick-out clears the account session here. A service kick-out
					// leaves it alone and later leads to the server login screen instead.
					accountService.logout(this, true);
				}
				dialogBuilder = new CustomerDialogBuilder(MainActivity.this);
				dialogBuilder
						.setTitle(R.string.relogin)
						.setMessage(getString(R.string.relogin_hint))
						.setLeftButton(R.string.relogin,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialogBuilder.dismiss();
										Intent intent = new Intent();
										// Chooses the login screen by which flag was set. When
										// both flags are true, the user login wins.
										if (isUserKickedOut)
											intent.setClass(MainActivity.this,
													LoginActivity.class);
										else
											intent.setClass(MainActivity.this,
													ServerLoginActivity.class);
										startActivity(intent);
									}
								})
						.setRightButton(R.string.acknowleged,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialogBuilder.dismiss();
									}
								}).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGoback:
			startActivity(new Intent(this, CheckFakeActivity.class));
			break;
		case R.id.main_1:
			Intent intent = new Intent(this, AccountCenterActivity2.class);
			intent.putExtra("fragment_param", 0);
			startActivity(intent);
			break;
		case R.id.main_3:
			startActivity(new Intent(this, OfficialAccountsActivity.class));
			break;
		case R.id.main_4:
			// Opened with request code 1, so onActivityResult can react when the web page returns
			// result code 1.
			gotoWeb(R.string.main_4, Const.getMemberCenterUrl(), 1);
			break;
		case R.id.main_shop:
			gotoWeb(R.string.main_0, Const.getShopUrl(), 1);
			break;
		case R.id.weather:
			Intent i = new Intent(this, WeatherActivity.class);
			// Passes the located city so the weather screen can open on it. It may be empty if no
			// location has arrived yet.
			i.putExtra("cityName", cityName);
			startActivity(i);
			break;
		case R.id.oil_price:
			startActivity(new Intent(this, TodayOilPriceActivity.class));
			break;
		}
	}

	/**
	 * Fetches banner entries in the background, then sorts them by NOrder ascending and builds the
	 * banner from their picture URLs. A null result leaves the banner untouched.
	 */
	private void showBanner() {
		new ApiInvocationTask<String, List<BannerInfo>>(this) {
			@Override
			protected List<BannerInfo> doInBackgroundInternal(String... params) {
				return dataService.getBannerInfo();
			}

			@Override
			protected void onPostExecuteInternal(
					final List<BannerInfo> bannerInfo) {
				if (bannerInfo != null) {
					Collections.sort(bannerInfo, new Comparator<BannerInfo>() {
						@Override
						public int compare(BannerInfo lhs, BannerInfo rhs) {
							// Orders by NOrder ascending. For example, orders 3, 1, 2 become 1, 2,
							// 3, so image index i and bannerInfo.get(i) refer to the same entry
							// inside the click handler.
							return lhs.getNOrder() == rhs.getNOrder() ? 0
									: lhs.getNOrder() > rhs.getNOrder() ? 1 : -1;
						}
					});
					String[] image_url = new String[bannerInfo.size()];
					for (int i = 0; i < bannerInfo.size(); i++) {
						image_url[i] = bannerInfo.get(i).getPic_url();
					}

					// Switches images every 3000 ms and uses the two point drawables as its
					// position markers.
					banner.init(MainActivity.this, image_url, 3000L,
							R.drawable.black_point, R.drawable.white_point, 5,
							new BannerView.OnImageItemClickListener() {
								@Override
								public void onImageItemClick(int curIndex) {
									// Click handling goes in priority order: first a network
									// check, then an external URL opened in WebActivity, then a
									// detail page. The detail page needs both a detail text and a
									// phone value longer than one character. Otherwise the click
									// does nothing.
									if (!NetworkUtil
											.isConnectingInternet(getApplicationContext())) {
										Toast.makeText(
												getApplicationContext(),
												R.string.wrong_network,
												Toast.LENGTH_SHORT).show();
									} else if (!TextUtils
											.isEmpty(bannerInfo.get(curIndex)
													.getCOutUrl())) {
										Intent intent = new Intent(
												MainActivity.this,
												WebActivity.class);
										intent.putExtra(
												WebActivity.WEB_URL,
												bannerInfo.get(curIndex)
														.getCOutUrl());
										startActivity(intent);
									} else if (!TextUtils
											.isEmpty(bannerInfo.get(curIndex)
													.getDetail())
											&& !TextUtils.isEmpty(bannerInfo
													.get(curIndex).getTel())
											&& bannerInfo.get(curIndex)
													.getTel().length() > 1) {
										Intent it = new Intent(
												MainActivity.this,
												BannerInfoActivity.class);
										it.putExtra(
												BannerInfoActivity.BANNER_DETAIL,
												bannerInfo.get(curIndex)
														.getDetail());
										it.putExtra(
												BannerInfoActivity.BANNER_ISSUER,
												bannerInfo.get(curIndex)
														.getIssuer());
										it.putExtra(
												BannerInfoActivity.BANNER_TIME,
												bannerInfo.get(curIndex)
														.getCreatetime());
										it.putExtra(
												BannerInfoActivity.BANNER_TEL,
												bannerInfo.get(curIndex)
														.getTel());
										it.putExtra(
												BannerInfoActivity.BANNER_CCNM,
												bannerInfo.get(curIndex)
														.getPic_name());
										startActivity(it);
									}
								}
							});
				}
				super.onPostExecuteInternal(bannerInfo);
			}
		}.execute();
	}

	@Override
	public void onUpdate(List<MessageInfo> update) {
	}

	public static boolean isFirstRunMain = true;

	/**
	 * Returns the guide screen intent only on the first splash request in this process. The static
	 * flag is cleared then, so later calls with splash=true get MainActivity.
	 * FLAG_ACTIVITY_CLEAR_TOP is added when clearTop is true.
	 */
	public static Intent getMainIntent(Context context, boolean splash,
			boolean clearTop) {
		Intent i;
		if (splash && isFirstRunMain) {
			isFirstRunMain = false;
			i = new Intent(context, GuideActivity.class);
		} else {
			i = new Intent(context, MainActivity.class);
		}
		if (clearTop) {
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		return i;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from the web pages opened by the member-center and shop tiles.
		// Result code 1 from them leads to the account center.
		if (requestCode == 1 && resultCode == 1) {
			Intent i = new Intent(this, AccountCenterActivity2.class);
			startActivity(i);
		}
	}

	/**
	 * Opens WebActivity with the URL and a title resource id. The three-argument overload does the
	 * same but waits for a result under the given request code.
	 */
	public void gotoWeb(int strResId, String url) {
		Intent it = new Intent(this, WebActivity.class);
		it.putExtra(WebActivity.WEB_URL, url);
		it.putExtra(WebActivity.TITLE_INTRESID, strResId);
		startActivity(it);
	}

	public void gotoWeb(int strResId, String url, int requestCode) {
		Intent it = new Intent(this, WebActivity.class);
		it.putExtra(WebActivity.WEB_URL, url);
		it.putExtra(WebActivity.TITLE_INTRESID, strResId);
		startActivityForResult(it, requestCode);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void beginLocateMyself() {
		// With cached prices, the panel is filled at once and the last known location only sets
		// the labels. Otherwise a coarse fix is requested, and its callback sets province and
		// cityName before getAreaOilPrice looks up the area code.
		List<PetroPrice> prices = dataService.getPetroPricesCache();
		if (prices != null) {
			LocationService.Location loc = locationService.getLastLocation();
			if (loc != null) {
				province = loc.province;
				cityName = loc.city;
			}
			updatePriceView(prices);
		} else {
			locationService
					.getCoarseLocation(new LocationService.OnLocationUpdateListener() {
						@Override
						public void onLocated(LocationService.Location location) {
							Log.d("LOCATING", "Located. " + location.city
									+ ", " + location.latitude + ", "
									+ location.longitude);
							province = location.province;
							cityName = location.city;
							getAreaOilPrice();
						}

						@Override
						public void onFailedLocating() {
							Log.d("LOCATING", "Locating failed.");
							// Fallback area used when locating fails, so both the price lookup and
							// the labels still have a province and city.
							province = "广西壮族自治区";
							cityName = "南宁";
							getAreaOilPrice();
						}
					});
		}
		// Weather uses its own cache check and location request, apart from the price one above.
		// With both caches empty, two location requests are made, and each one calls
		// getAreaOilPrice.
		WeatherForm[] wf = weatherQueryManageService.weatherqueryCache();
		if (wf != null && wf.length > 0) {
			showAll(wf);
		} else {
			locationService
					.getCoarseLocation(new LocationService.OnLocationUpdateListener() {
						@Override
						public void onLocated(final LocationService.Location location) {
							Log.d("LOCATING", "Located. " + location.city
									+ ", " + location.latitude + ", "
									+ location.longitude);
							province = location.province;
							cityName = location.city;
							getAreaOilPrice();
							new ApiInvocationTask<Void, WeatherForm[]>(
									MainActivity.this) {
								@Override
								protected WeatherForm[] doInBackgroundInternal(
										Void... params) {
									try {
										// Loads the whole city-code text from assets and splits it
										// on the first two characters of the located city name. If
										// parts[0] is 25 characters long, the cityId is characters
										// 15 through 23, which are the nine characters just before
										// parts[0]'s last character.
										String res = readFileData("weather_city_code.txt");
										if (location.city != null
												&& !"".equals(location.city)) {
											// 以城市名前两个字切分，前一段末尾即城市编码
											String[] parts = res
													.split(location.city
															.substring(0, 2));
											// An empty parts[0] means the name prefix sits at the
											// very start of the text, and the task then returns
											// null. A name shorter than two characters, or a
											// parts[0] shorter than ten, throws inside the try and
											// also gives null.
											if (parts != null
													&& parts[0] != null
													&& !"".equals(parts[0])) {
												String cityId = parts[0]
														.substring(
																parts[0]
																		.length() - 10,
																parts[0]
																		.length() - 1);
												// parts.length > 1 means the prefix was found in the
												// text. When it is not found, split returns the
												// whole text as a single part, and the fixed
												// fallback code is queried instead.
												if (parts.length > 1) {
													return weatherQueryManageService
															.weatherquery(cityId);
												} else {
													return weatherQueryManageService
															.weatherquery("101300101");
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									return null;
								}

								@Override
								protected void onPostExecuteInternal(
										WeatherForm[] wf) {
									showAll(wf);
								}
							}.disableLoadingView(false).execute();
						}

						@Override
						public void onFailedLocating() {
							Log.d("LOCATING", "Locating failed.");
							province = "广西壮族自治区";
							cityName = "南宁";
							getAreaOilPrice();
							new ApiInvocationTask<Void, WeatherForm[]>(
									MainActivity.this) {
								@Override
								protected WeatherForm[] doInBackgroundInternal(
										Void... params) {
									WeatherForm[] forms;
									try {
										// With no location, the weather is queried with the same
										// fixed code the not-found branch above uses.
										forms = weatherQueryManageService
												.weatherquery("101300101");
									} catch (ApiInvocationException e) {
										forms = null;
										e.printStackTrace();
									}
									return forms;
								}

								@Override
								protected void onPostExecuteInternal(
										WeatherForm[] wf) {
									showAll(wf);
								}
							}.disableLoadingView(false).execute();
						}
					});
		}
	}

	/**
	 * Only the first form is displayed. A null array, an empty array or a null first element
	 * changes nothing.
	 */
	private void showAll(WeatherForm[] wf) {
		if (wf != null && wf.length > 0 && wf[0] != null)
			show1(wf[0]);
	}

	/**
	 * Each field is updated only when the form supplies it. The city label shows the located
	 * cityName, not the form's own city value.
	 */
	private void show1(WeatherForm wf) {
		if (wf.getCity() != null) {
			timeCity.setText(TextUtils.isEmpty(cityName) ? "" : cityName);
		}
		if (wf.getRealTemp() != null) {
			temp.setText(wf.getRealTemp());
		}
		if (wf.getWeek() != null) {
			week.setText(wf.getWeek());
		}
		if (wf.getDdate() != null) {
			dateText.setText(setDate(wf.getDdate()));
		}
		if (wf.getWeather() != null) {
			// The guard checks the weather text, but the icon is chosen from getImg.
			setImg(view, wf.getImg());
		}
	}

	/**
	 * Reads an asset file into a String. If open throws, the exception is swallowed and the null
	 * stream goes on to readTextFile.
	 */
	private String readFileData(String fileName) {
		InputStream inputStream = null;
		try {
			inputStream = assetManager.open(fileName);
		} catch (IOException e) {
		}
		return readTextFile(inputStream);
	}

	private String readTextFile(InputStream inputStream) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		String s;
		try {
			// The buffer is sized from available() on the asset stream. The loop still appends
			// chunk by chunk until read returns -1.
			byte[] buf = new byte[inputStream.available()];
			int len;
			try {
				while ((len = inputStream.read(buf)) != -1) {
					outputStream.write(buf, 0, len);
				}
				outputStream.close();
				inputStream.close();
			} catch (IOException e) {
			}
			// The bytes are decoded with the platform default charset. An IOException raised
			// during reading still returns whatever was read up to that point.
			s = outputStream.toString();
		} catch (IOException e1) {
			e1.printStackTrace();
			s = null;
		}
		return s;
	}

	@SuppressLint("SimpleDateFormat")
	private String setDate(String dateString) {
		String s;
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy年MM月dd日");
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd");
		try {
			Date date = sdf1.parse(dateString);
			s = sdf2.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			s = null;
		}
		return s;
	}

	/**
	 * Matches the weather text against fifteen string resources in order and sets the matching
	 * icon. Text matching none of them leaves the current image unchanged.
	 */
	private void setImg(ImageView view, String weather) {
		if (getString(R.string.weather1).equals(weather)) {
			view.setImageResource(R.drawable.weather1);
		} else if (getString(R.string.weather2).equals(weather)) {
			view.setImageResource(R.drawable.weather5);
		} else if (getString(R.string.weather3).equals(weather)) {
			view.setImageResource(R.drawable.weather6);
		} else if (getString(R.string.weather4).equals(weather)) {
			view.setImageResource(R.drawable.weather7);
		} else if (getString(R.string.weather5).equals(weather)) {
			view.setImageResource(R.drawable.weather8);
		} else if (getString(R.string.weather6).equals(weather)) {
			view.setImageResource(R.drawable.weather10);
		} else if (getString(R.string.weather7).equals(weather)) {
			view.setImageResource(R.drawable.weather11);
		} else if (getString(R.string.weather8).equals(weather)) {
			view.setImageResource(R.drawable.weather12);
		} else if (getString(R.string.weather9).equals(weather)) {
			view.setImageResource(R.drawable.weather13);
		} else if (getString(R.string.weather10).equals(weather)) {
			view.setImageResource(R.drawable.weather14);
		} else if (getString(R.string.weather11).equals(weather)) {
			view.setImageResource(R.drawable.weather15);
		} else if (getString(R.string.weather12).equals(weather)) {
			view.setImageResource(R.drawable.weather16);
		} else if (getString(R.string.weather13).equals(weather)) {
			view.setImageResource(R.drawable.weather17);
		} else if (getString(R.string.weather14).equals(weather)) {
			view.setImageResource(R.drawable.weather18);
		} else if (getString(R.string.weather15).equals(weather)) {
			view.setImageResource(R.drawable.weather19);
		}
	}

	/**
	 * A null or empty list leaves the panel untouched. Otherwise the province is shown, and label
	 * i gets entry i formatted as brand-price to two decimals (brand B with price 7.456 gives
	 * "B-7.46"). Labels beyond the list length, or whose entry is null, are hidden.
	 */
	private void updatePriceView(List<PetroPrice> prices) {
		if (prices != null && prices.size() > 0) {
			oilCity.setText(province);
			for (int i = 0; i < tvOilList.size(); i++) {
				TextView tvOil = tvOilList.get(i);
				if (i < prices.size()) {
					PetroPrice price = prices.get(i);
					if (price != null) {
						String show = String.format(Locale.CHINA, "%s-%.2f",
								price.getBrand(), price.getPrice());
						tvOil.setVisibility(View.VISIBLE);
						tvOil.setText(show);
					} else {
						tvOil.setVisibility(View.GONE);
					}
				} else {
					tvOil.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The located province name. It is the input to the area-code lookup and the oil panel's
	 * heading.
	 */
	private String province;

	/**
	 * The first step of a two-request chain. province goes to the area-code lookup, and a non-null
	 * code is passed on to showOilPrice, which fetches prices and calls updatePriceView. A failed
	 * lookup ends the chain silently.
	 */
	private void getAreaOilPrice() {
		new ApiInvocationTask<String, String>(this) {
			@Override
			protected String doInBackgroundInternal(String... params) {
				String areaInfoCode;
				try {
					areaInfoCode = dataService.getAreaInfoCode(params[0]);
				} catch (ApiInvocationException e) {
					areaInfoCode = null;
					e.printStackTrace();
				}
				return areaInfoCode;
			}

			@Override
			protected void onPostExecuteInternal(String result) {
				if (result != null) {
					showOilPrice(result);
				}
			}
		}.disableLoadingView(false).execute(province);
	}

	private void showOilPrice(String code) {
		new ApiInvocationTask<String, List<PetroPrice>>(this) {
			@Override
			protected List<PetroPrice> doInBackgroundInternal(String... params) {
				List<PetroPrice> petroPrices;
				try {
					petroPrices = dataService.getPetroPrices(params[0]);
				} catch (ApiInvocationException e) {
					petroPrices = null;
					e.printStackTrace();
				}
				return petroPrices;
			}

			@Override
			protected void onPostExecuteInternal(List<PetroPrice> prices) {
				updatePriceView(prices);
			}
		}.disableLoadingView(false).execute(code);
	}

	/**
	 * Removing any pending callback before running makes sure only one timer chain exists, even if
	 * start is called twice. The direct run toggles the panels once right away and schedules the
	 * next swap.
	 */
	public void start() {
		isPlay = true;
		handler.removeCallbacks(runnable);
		runnable.run();
	}

	/**
	 * Doesn't remove the posted callback. The pending run sees isPlay false and doesn't re-post,
	 * so at most one more tick reaches the check.
	 */
	public void stop() {

		isPlay = false;
	}

	/**
	 * On a move event, compares the current point with mPosX/mPosY. A nonzero change along one
	 * axis, with less than 10 px of change along the other, swaps the two panels the same way the
	 * timer does. The event is always reported as consumed.
	 */
	public boolean onTouchEvent(View v, MotionEvent event) {
		float mPosX = 0;
		float mPosY = 0;
		float mCurrentPosX = 0;
		float mCurrentPosY = 0;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPosX = event.getX();
			mPosY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mCurrentPosX = event.getX();
			mCurrentPosY = event.getY();
			if (mCurrentPosX - mPosX > 0
					&& (Math.abs(mCurrentPosY - mPosY) < 10)) {
				if (weather.getVisibility() == 0) {
					weather.setVisibility(View.GONE);
					oilPrice.setVisibility(View.VISIBLE);
				} else {
					oilPrice.setVisibility(View.GONE);
					weather.setVisibility(View.VISIBLE);
				}

			} else if (mCurrentPosX - mPosX < 0
					&& (Math.abs(mCurrentPosY - mPosY) < 10)) {
				if (weather.getVisibility() == 0) {
					weather.setVisibility(View.GONE);
					oilPrice.setVisibility(View.VISIBLE);
				} else {
					oilPrice.setVisibility(View.GONE);
					weather.setVisibility(View.VISIBLE);
				}

			} else if (mCurrentPosY - mPosY > 0
					&& (Math.abs(mCurrentPosX - mPosX) < 10)) {
				if (weather.getVisibility() == 0) {
					weather.setVisibility(View.GONE);
					oilPrice.setVisibility(View.VISIBLE);
				} else {
					oilPrice.setVisibility(View.GONE);
					weather.setVisibility(View.VISIBLE);
				}
			} else if (mCurrentPosY - mPosY < 0
					&& (Math.abs(mCurrentPosX - mPosX) < 10)) {
				if (weather.getVisibility() == 0) {
					weather.setVisibility(View.GONE);
					oilPrice.setVisibility(View.VISIBLE);
				} else {
					oilPrice.setVisibility(View.GONE);
					weather.setVisibility(View.VISIBLE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return true;
	}

	@Resolve
	private AccountService accountService;

	@Resolve
	private DataService dataService;

	@Resolve
	private NotificationService notificationService;
}
