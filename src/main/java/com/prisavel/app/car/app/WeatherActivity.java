/*
 * Weather screen that shows current conditions and up to five forecast rows. On each start while
 * online it first uses the service's cached forecast. With no cache, it asks LocationService for a
 * coarse location, maps the city to a code from an asset file on a background ApiInvocationTask,
 * and queries the weather service. It falls back to a fixed code when the city can't be matched or
 * locating fails. The result array flows through showAll into show1 to show5, one call per row.
 * cityName is written by the background task and read by show1 on the UI thread once the task
 * finishes.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisavel.app.car.entity.WeatherForm;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.service.WeatherQueryManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.NetworkUtil;
import com.solveren.enen.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/*
 * 天气查询的Activity类
 */
public class WeatherActivity extends HeaderActivity {
	/*
	 * 天气UI界面的组件实现
	 */

	private static final Map<String, Integer> WEATHER_ICON_MAP;
	static {
		// Maps the icon code from WeatherForm.getImg() to a drawable; several codes share one
		// drawable, and codes absent here get no image in setImg.
		WEATHER_ICON_MAP = new HashMap<String, Integer>();

		WEATHER_ICON_MAP.put("0", R.drawable.weather_1);
		WEATHER_ICON_MAP.put("1", R.drawable.weather_16);
		WEATHER_ICON_MAP.put("2", R.drawable.weather_5);
		WEATHER_ICON_MAP.put("3", R.drawable.weather_6);
		WEATHER_ICON_MAP.put("4", R.drawable.weather_18);
		WEATHER_ICON_MAP.put("5", R.drawable.weather_18);
		WEATHER_ICON_MAP.put("6", R.drawable.weather_15);
		WEATHER_ICON_MAP.put("7", R.drawable.weather_8);
		WEATHER_ICON_MAP.put("8", R.drawable.weather_12);
		WEATHER_ICON_MAP.put("9", R.drawable.weather_7);
		WEATHER_ICON_MAP.put("10", R.drawable.weather_11);
		WEATHER_ICON_MAP.put("11", R.drawable.weather_11);
		WEATHER_ICON_MAP.put("12", R.drawable.weather_11);
		WEATHER_ICON_MAP.put("13", R.drawable.weather_10);
		WEATHER_ICON_MAP.put("14", R.drawable.weather_15);
		WEATHER_ICON_MAP.put("15", R.drawable.weather_15);
		WEATHER_ICON_MAP.put("16", R.drawable.weather_15);
		WEATHER_ICON_MAP.put("17", R.drawable.weather_15);
		WEATHER_ICON_MAP.put("18", R.drawable.weather_19);
		WEATHER_ICON_MAP.put("19", R.drawable.weather_7);
		WEATHER_ICON_MAP.put("20", R.drawable.weather_17);
		WEATHER_ICON_MAP.put("21", R.drawable.weather_12);
		WEATHER_ICON_MAP.put("22", R.drawable.weather_7);
		WEATHER_ICON_MAP.put("23", R.drawable.weather_11);
		WEATHER_ICON_MAP.put("24", R.drawable.weather_11);
		WEATHER_ICON_MAP.put("25", R.drawable.weather_11);
		WEATHER_ICON_MAP.put("26", R.drawable.weather_15);
		WEATHER_ICON_MAP.put("27", R.drawable.weather_15);
		WEATHER_ICON_MAP.put("28", R.drawable.weather_15);
		WEATHER_ICON_MAP.put("29", R.drawable.weather_17);
		WEATHER_ICON_MAP.put("30", R.drawable.weather_17);
		WEATHER_ICON_MAP.put("31", R.drawable.weather_17);
		WEATHER_ICON_MAP.put("32", R.drawable.weather_17);
		WEATHER_ICON_MAP.put("33", R.drawable.weather_17);
		WEATHER_ICON_MAP.put("34", R.drawable.weather_15);
		WEATHER_ICON_MAP.put("35", R.drawable.weather_19);
		WEATHER_ICON_MAP.put("53", R.drawable.weather_19);
	}

	private TextView temperature; // 当前温度
	private TextView city; // 所在城市
	private TextView weather; // 当前天气
	private TextView fx; // 当前风向
	private TextView quality; // 空气质量
	private TextView week1; // 星期
	private TextView date1; // 日期
	private ImageView view1; // 日期下的天气图片
	private TextView temp1; // 当前日期范围气温
	private TextView weather1; // 日期下的天气
	private TextView fx1; // 日期下的风向
	private TextView week2;
	private TextView date2;
	private ImageView view2;
	private TextView temp2;
	private TextView weather2;
	private TextView fx2;
	private TextView week3;
	private TextView date3;
	private ImageView view3;
	private TextView temp3;
	private TextView weather3;
	private TextView fx3;
	private TextView week4;
	private TextView date4;
	private ImageView view4;
	private TextView temp4;
	private TextView weather4;
	private TextView fx4;
	private TextView week5;
	private TextView date5;
	private ImageView view5;
	private TextView temp5;
	private TextView weather5;
	private TextView fx5;

	/*
	 * 天气查询服务
	 */
	private WeatherQueryManageService weatherQueryManageService;

	private AssetManager assetManager;

	/*
	 * 定位服务。
	 */
	private LocationService locationService;

	/**
	 * City label shown by show1; it comes from the intent extra or is set by the background
	 * lookup, and stays empty if neither happens.
	 */
	private String cityName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather);
		setTitle(R.string.find_weather);

		// Both services come from the application object; the cast fails if the application is not
		// an AndroidApplication.
		locationService = ((AndroidApplication) this.getApplication()).getService(LocationService.class);
		weatherQueryManageService = ((AndroidApplication) this.getApplication()).getService(WeatherQueryManageService.class);
		assetManager = getAssets();

		temperature = (TextView) findViewById(R.id.temperature);
		city = (TextView) findViewById(R.id.city);
		weather = (TextView) findViewById(R.id.text_weather);
		fx = (TextView) findViewById(R.id.text_fx);
		quality = (TextView) findViewById(R.id.text_quality);
		week1 = (TextView) findViewById(R.id.text_week1);
		date1 = (TextView) findViewById(R.id.text_date1);
		view1 = (ImageView) findViewById(R.id.weather_view1);
		temp1 = (TextView) findViewById(R.id.text_temp1);
		weather1 = (TextView) findViewById(R.id.text_weather1);
		fx1 = (TextView) findViewById(R.id.text_fx1);
		week2 = (TextView) findViewById(R.id.text_week2);
		date2 = (TextView) findViewById(R.id.text_date2);
		view2 = (ImageView) findViewById(R.id.weather_view2);
		temp2 = (TextView) findViewById(R.id.text_temp2);
		weather2 = (TextView) findViewById(R.id.text_weather2);
		fx2 = (TextView) findViewById(R.id.text_fx2);
		week3 = (TextView) findViewById(R.id.text_week3);
		date3 = (TextView) findViewById(R.id.text_date3);
		view3 = (ImageView) findViewById(R.id.weather_view3);
		temp3 = (TextView) findViewById(R.id.text_temp3);
		weather3 = (TextView) findViewById(R.id.text_weather3);
		fx3 = (TextView) findViewById(R.id.text_fx3);
		week4 = (TextView) findViewById(R.id.text_week4);
		date4 = (TextView) findViewById(R.id.text_date4);
		view4 = (ImageView) findViewById(R.id.weather_view4);
		temp4 = (TextView) findViewById(R.id.text_temp4);
		weather4 = (TextView) findViewById(R.id.text_weather4);
		fx4 = (TextView) findViewById(R.id.text_fx4);
		week5 = (TextView) findViewById(R.id.text_week5);
		date5 = (TextView) findViewById(R.id.text_date5);
		view5 = (ImageView) findViewById(R.id.weather_view5);
		temp5 = (TextView) findViewById(R.id.text_temp5);
		weather5 = (TextView) findViewById(R.id.text_weather5);
		fx5 = (TextView) findViewById(R.id.text_fx5);

		// A missing or empty extra leaves the field at its empty default.
		final String cityName = getIntent().getStringExtra("cityName");
		if (!TextUtils.isEmpty(cityName))
			this.cityName = cityName;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so returning to the screen reloads; offline, nothing is loaded.
		if (NetworkUtil.isConnectingInternet(this))
			beginLocateMyself();
	}

	private void beginLocateMyself() {
		// A non-empty cache is shown at once with no location lookup, so cityName keeps its intent
		// value or stays empty.
		final WeatherForm[] weatherForm = weatherQueryManageService.weatherqueryCache();
		if (weatherForm != null && weatherForm.length > 0) {
			showAll(weatherForm);
		} else {
			locationService.getCoarseLocation(new LocationService.OnLocationUpdateListener() {
				@Override
				public void onLocated(final LocationService.Location location) {
					Log.d("LOCATING", "Located. " + location.city + ", " + location.latitude + ", "
							+ location.longitude);
					new ApiInvocationTask<Void, WeatherForm[]>(WeatherActivity.this) {
						@Override
						protected WeatherForm[] doInBackgroundInternal(Void... params) {
							try {
								// The lookup below expects each city name in this asset to follow
								// a nine-character code and one separator character.
								final String res = readFileData("weather_city_code.txt");
								if (location.city != null && !"".equals(location.city)) {
									// Splits on the first two characters of the located city;
									// arr[0] is all text before the first match, and arr has a
									// single element when the name does not occur.
									String[] arr = res.split(location.city.substring(0, 2));
									if (arr != null && arr[0] != null && !"".equals(arr[0])) {
										// Takes the nine characters ending one before the end of
										// arr[0]: if arr[0] ends in "...ABCDEFGHI," the code is
										// "ABCDEFGHI" and the separator is skipped.
										String locationCode = arr[0].substring(arr[0].length() - 10,
												arr[0].length() - 1);
										// A single element means the city was not found, so the
										// fixed fallback code and name are used; a match at the
										// very start of the file leaves arr[0] empty and skips
										// both queries.
										if (arr.length > 1) {
											cityName = location.city;
											return weatherQueryManageService.weatherquery(locationCode);
										} else {
											cityName = "南宁";
											return weatherQueryManageService.weatherquery("101300101");
										}
									}

								}
							} catch (ApiInvocationException e) {
								e.printStackTrace();
							}
							// A null or empty city, or an empty arr[0], returns null, and showAll
							// then changes nothing.
							return null;
						}

						@Override
						protected void onPostExecuteInternal(WeatherForm[] weatherForm) {
							showAll(weatherForm);
						}
					}.disableLoadingView(false).execute();
				}

				@Override
				public void onFailedLocating() {
					Log.d("LOCATING", "Locating failed.");

					new ApiInvocationTask<Void, WeatherForm[]>(WeatherActivity.this) {
						@Override
						protected WeatherForm[] doInBackgroundInternal(Void... params) {
							WeatherForm[] forms = null;
							try {
								// Without a location, the fixed fallback code and its matching
								// city name are used.
								cityName = "南宁";
								forms = weatherQueryManageService.weatherquery("101300101");
							} catch (ApiInvocationException e) {
								e.printStackTrace();
							}
							return forms;
						}

						@Override
						protected void onPostExecuteInternal(WeatherForm[] weatherForm) {
							showAll(weatherForm);
						}
					}.disableLoadingView(false).execute();
				}
			});
		}
	}

	private void showAll(WeatherForm[] weatherForm) {
		if (weatherForm != null) {
			// Indexes 0 to 4 go to the five rows; null entries are skipped and entries past index
			// 4 are ignored.
			for (int i = 0; i < weatherForm.length; i++) {
				if (weatherForm[i] != null) {
					if (i == 0) {
						show1(weatherForm[i]);
					}
					if (i == 1) {
						show2(weatherForm[i]);
					}
					if (i == 2) {
						show3(weatherForm[i]);
					}
					if (i == 3) {
						show4(weatherForm[i]);
					}
					if (i == 4) {
						show5(weatherForm[i]);
					}
				}
			}
		}
	}

	/**
	 * Fills the current-conditions block and the first forecast row from the same form; each view
	 * is set only when its field is non-null, so missing fields keep their previous text.
	 */
	private void show1(WeatherForm form) {
		if (form.getCity() != null) {
			// The form's own city value only decides whether this view updates; the text shown is
			// cityName.
			city.setText(TextUtils.isEmpty(cityName) ? "" : cityName);
		}
		if (form.getRealTemp() != null) {
			temperature.setText(form.getRealTemp());
		}
		if (form.getAqi() != null) {
			setQuality(form.getAqi());
		}
		if (form.getWeather() != null) {
			weather.setText(form.getWeather());
		}
		if (form.getWind() != null) {
			fx.setText(form.getWind());
		}
		if (form.getWeek() != null) {
			week1.setText(form.getWeek());
		}
		if (form.getDdate() != null) {
			date1.setText(setDate(form.getDdate()));
		}
		if (form.getTemp() != null) {
			temp1.setText(form.getTemp());
		}
		if (form.getWeather() != null) {
			weather1.setText(form.getWeather());
			// The icon updates only together with the weather text, looked up by getImg().
			setImg(view1, form.getImg());
		}
		if (form.getWind() != null) {
			fx1.setText(form.getWind());
		}
	}

	/**
	 * Fills the second forecast row; show3 to show5 do the same for rows three to five, each field
	 * set only when non-null.
	 */
	private void show2(WeatherForm form) {
		if (form.getWeek() != null) {
			week2.setText(form.getWeek());
		}
		if (form.getDdate() != null) {
			date2.setText(setDate(form.getDdate()));
		}
		if (form.getTemp() != null) {
			temp2.setText(form.getTemp());
		}
		if (form.getWeather() != null) {
			weather2.setText(form.getWeather());
			setImg(view2, form.getImg());
		}
		if (form.getWind() != null) {
			fx2.setText(form.getWind());
		}
	}

	private void show3(WeatherForm form) {
		if (form.getWeek() != null) {
			week3.setText(form.getWeek());
		}
		if (form.getDdate() != null) {
			date3.setText(setDate(form.getDdate()));
		}
		if (form.getTemp() != null) {
			temp3.setText(form.getTemp());
		}
		if (form.getWeather() != null) {
			weather3.setText(form.getWeather());
			setImg(view3, form.getImg());
		}
		if (form.getWind() != null) {
			fx3.setText(form.getWind());
		}
	}

	private void show4(WeatherForm form) {
		if (form.getWeek() != null) {
			week4.setText(form.getWeek());
		}
		if (form.getDdate() != null) {
			date4.setText(setDate(form.getDdate()));
		}
		if (form.getTemp() != null) {
			temp4.setText(form.getTemp());
		}
		if (form.getWeather() != null) {
			weather4.setText(form.getWeather());
			setImg(view4, form.getImg());
		}
		if (form.getWind() != null) {
			fx4.setText(form.getWind());
		}
	}

	private void show5(WeatherForm form) {
		if (form.getWeek() != null) {
			week5.setText(form.getWeek());
		}
		if (form.getDdate() != null) {
			date5.setText(setDate(form.getDdate()));
		}
		if (form.getTemp() != null) {
			temp5.setText(form.getTemp());
		}

		if (form.getWeather() != null) {
			weather5.setText(form.getWeather());
			setImg(view5, form.getImg());
		}

		if (form.getWind() != null) {
			fx5.setText(form.getWind());
		}
	}

	/**
	 * Chooses one of six labels by 50-point bands, from 0-50 for quality1 up to 251-300 for
	 * quality6; for example, 120 falls in 101-150 and shows quality3 with "120". Values below 0 or
	 * above 300 leave the previous text, and a null argument would fail when the comparisons unbox
	 * it.
	 */
	private void setQuality(Integer quality1) {
		if (quality1 >= 0 && quality1 < 51) {
			quality.setText(getString(R.string.quality1, "" + quality1));
		} else if (quality1 >= 51 && quality1 < 101) {
			quality.setText(getString(R.string.quality2, "" + quality1));
		} else if (quality1 >= 101 && quality1 < 151) {
			quality.setText(getString(R.string.quality3, "" + quality1));
		} else if (quality1 >= 151 && quality1 < 201) {
			quality.setText(getString(R.string.quality4, "" + quality1));
		} else if (quality1 >= 201 && quality1 < 251) {
			quality.setText(getString(R.string.quality5, "" + quality1));
		} else if (quality1 >= 251 && quality1 < 301) {
			quality.setText(getString(R.string.quality6, "" + quality1));
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String setDate(String time) {
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy年MM月dd日");
		SimpleDateFormat format2 = new SimpleDateFormat("MM/dd");
		Date date;
		String time1 = null;
		try {
			date = format1.parse(time);
			time1 = format2.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return time1;
	}

	/**
	 * Opens the named asset and returns its whole text.
	 */
	private String readFileData(String fileName) {
		InputStream inputStream = null;
		try {
			inputStream = assetManager.open(fileName);
		} catch (IOException e) {
		}
		String res = readTextFile(inputStream);
		return res;
	}

	private String readTextFile(InputStream inputStream) {
		byte[] buffer = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			// The buffer is sized from available() and reused for each read; the loop copies until
			// read returns -1.
			int length = inputStream.available();
			buffer = new byte[length];
			try {
				int len = -1;
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}
				outputStream.close();
				inputStream.close();
			} catch (IOException e) {
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			// Returns null when available() fails, before anything is read.
			return null;
		}

		// Decodes the collected bytes with the platform default charset.
		return outputStream.toString();
	}

	private void setImg(ImageView view, String wather) {
		// An unknown or null code leaves resId at 0, so the view gets no image.
		int resId = 0;
		Integer resId2 = WEATHER_ICON_MAP.get(wather);
		if (resId2 != null) {
			resId = resId2.intValue();
		}
		view.setImageResource(resId);
	}
}
