/*
 * Shows the current weather and a five-day forecast for the device's area. When the fragment
 * starts with a network connection, beginLocateMyself first asks WeatherQueryManageService for
 * cached forecasts. If there are none, it gets a coarse location, turns the city into a code found
 * in the asset weather_city_code.txt, and queries with that code in an ApiInvocationTask. Every
 * path ends in showAll, which hands array entries to show1 through show5; these fill the view
 * fields that onCreateView caches, so onCreateView must have run first. Helpers reformat dates,
 * map AQI values to quality text, turn the first day's date into a lunar month and day, and pick
 * icons from a static code table.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisavel.app.car.entity.WeatherForm;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.service.WeatherQueryManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.IntToCN;
import com.prisavel.app.car.util.LunarCalendar;
import com.prisaren.util.NetworkUtil;
import com.solveren.enen.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WeatherFragment extends Fragment {

	/**
	 * Maps the weather code string from WeatherForm.getImg to a drawable id. Several codes share
	 * one drawable, and a code that is not in the table, such as "36", makes setImg pass resource
	 * 0.
	 */
	private static final Map<String, Integer> WEATHER_ICON_MAP = new HashMap<String, Integer>();

	static {
		WEATHER_ICON_MAP.put("0", R.drawable.weather1);
		WEATHER_ICON_MAP.put("1", R.drawable.weather16);
		WEATHER_ICON_MAP.put("2", R.drawable.weather5);
		WEATHER_ICON_MAP.put("3", R.drawable.weather6);
		WEATHER_ICON_MAP.put("4", R.drawable.weather18);
		WEATHER_ICON_MAP.put("5", R.drawable.weather18);
		WEATHER_ICON_MAP.put("6", R.drawable.weather15);
		WEATHER_ICON_MAP.put("7", R.drawable.weather8);
		WEATHER_ICON_MAP.put("8", R.drawable.weather12);
		WEATHER_ICON_MAP.put("9", R.drawable.weather7);
		WEATHER_ICON_MAP.put("10", R.drawable.weather11);
		WEATHER_ICON_MAP.put("11", R.drawable.weather11);
		WEATHER_ICON_MAP.put("12", R.drawable.weather11);
		WEATHER_ICON_MAP.put("13", R.drawable.weather10);
		WEATHER_ICON_MAP.put("14", R.drawable.weather15);
		WEATHER_ICON_MAP.put("15", R.drawable.weather15);
		WEATHER_ICON_MAP.put("16", R.drawable.weather15);
		WEATHER_ICON_MAP.put("17", R.drawable.weather15);
		WEATHER_ICON_MAP.put("18", R.drawable.weather19);
		WEATHER_ICON_MAP.put("19", R.drawable.weather7);
		WEATHER_ICON_MAP.put("20", R.drawable.weather17);
		WEATHER_ICON_MAP.put("21", R.drawable.weather12);
		WEATHER_ICON_MAP.put("22", R.drawable.weather7);
		WEATHER_ICON_MAP.put("23", R.drawable.weather11);
		WEATHER_ICON_MAP.put("24", R.drawable.weather11);
		WEATHER_ICON_MAP.put("25", R.drawable.weather11);
		WEATHER_ICON_MAP.put("26", R.drawable.weather15);
		WEATHER_ICON_MAP.put("27", R.drawable.weather15);
		WEATHER_ICON_MAP.put("28", R.drawable.weather15);
		WEATHER_ICON_MAP.put("29", R.drawable.weather17);
		WEATHER_ICON_MAP.put("30", R.drawable.weather17);
		WEATHER_ICON_MAP.put("31", R.drawable.weather17);
		WEATHER_ICON_MAP.put("32", R.drawable.weather17);
		WEATHER_ICON_MAP.put("33", R.drawable.weather17);
		WEATHER_ICON_MAP.put("34", R.drawable.weather15);
		WEATHER_ICON_MAP.put("35", R.drawable.weather19);
		WEATHER_ICON_MAP.put("53", R.drawable.weather19);
	}

	private View view;
	private WeatherQueryManageService weatherQueryManageService;
	private Activity activity;
	private LocationService locationService;
	private AssetManager assetManager;

	private TextView city;
	private TextView temp;
	private TextView quality;
	private TextView weather1;
	private TextView weather2;
	private TextView weather3;
	private TextView weather4;
	private TextView weather5;
	private TextView temp1;
	private TextView temp2;
	private TextView temp3;
	private TextView temp4;
	private TextView temp5;
	private TextView date1;
	private TextView date2;
	private TextView date3;
	private TextView date4;
	private TextView date5;
	private TextView week1;
	private TextView week2;
	private TextView week3;
	private TextView week4;
	private TextView week5;
	private ImageView view1;
	private ImageView view2;
	private ImageView view3;
	private ImageView view4;
	private ImageView view5;
	private TextView fx1;
	private TextView fx2;
	private TextView fx3;
	private TextView fx4;
	private TextView fx5;
	/**
	 * Hold the lunar month and day that setSolar derives from the first entry's date.
	 */
	private TextView mm;
	private TextView dd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without attaching; the fragment manager adds the returned view to
		// container.
		view = inflater.inflate(R.layout.frag_weather, container, false);
		activity = getActivity();
		// Both casts require the hosting activity's application to be an AndroidApplication.
		locationService =
				((AndroidApplication) activity.getApplication()).getService(LocationService.class);
		weatherQueryManageService = ((AndroidApplication) activity.getApplication())
				.getService(WeatherQueryManageService.class);
		assetManager = activity.getAssets();

		// Each widget is looked up once and kept in a field, so the show methods that run after a
		// query need no lookups.
		week1 = (TextView) view.findViewById(R.id.text_week1);
		date1 = (TextView) view.findViewById(R.id.text_date1);
		mm = (TextView) view.findViewById(R.id.text_mm_date1);
		dd = (TextView) view.findViewById(R.id.text_dd_date1);
		temp = (TextView) view.findViewById(R.id.text_temp);
		city = (TextView) view.findViewById(R.id.city);
		view1 = (ImageView) view.findViewById(R.id.weather_view1);
		temp1 = (TextView) view.findViewById(R.id.text_temp1);
		weather1 = (TextView) view.findViewById(R.id.text_weather1);
		fx1 = (TextView) view.findViewById(R.id.text_fx1);
		quality = (TextView) view.findViewById(R.id.text_quality);

		week2 = (TextView) view.findViewById(R.id.text_week2);
		date2 = (TextView) view.findViewById(R.id.text_date2);
		view2 = (ImageView) view.findViewById(R.id.weather_view2);
		temp2 = (TextView) view.findViewById(R.id.text_temp2);
		weather2 = (TextView) view.findViewById(R.id.text_weather2);
		fx2 = (TextView) view.findViewById(R.id.text_fx2);

		week3 = (TextView) view.findViewById(R.id.text_week3);
		date3 = (TextView) view.findViewById(R.id.text_date3);
		view3 = (ImageView) view.findViewById(R.id.weather_view3);
		temp3 = (TextView) view.findViewById(R.id.text_temp3);
		weather3 = (TextView) view.findViewById(R.id.text_weather3);
		fx3 = (TextView) view.findViewById(R.id.text_fx3);

		week4 = (TextView) view.findViewById(R.id.text_week4);
		date4 = (TextView) view.findViewById(R.id.text_date4);
		view4 = (ImageView) view.findViewById(R.id.weather_view4);
		temp4 = (TextView) view.findViewById(R.id.text_temp4);
		weather4 = (TextView) view.findViewById(R.id.text_weather4);
		fx4 = (TextView) view.findViewById(R.id.text_fx4);

		week5 = (TextView) view.findViewById(R.id.text_week5);
		date5 = (TextView) view.findViewById(R.id.text_date5);
		view5 = (ImageView) view.findViewById(R.id.weather_view5);
		temp5 = (TextView) view.findViewById(R.id.text_temp5);
		weather5 = (TextView) view.findViewById(R.id.text_weather5);
		fx5 = (TextView) view.findViewById(R.id.text_fx5);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without a connection nothing is fetched, and the views keep what the layout or an
		// earlier start left in them. This runs on every start, so the cache check in
		// beginLocateMyself decides whether locating happens again.
		if (NetworkUtil.isConnectingInternet(activity)) {
			beginLocateMyself();
		}
	}

	private void beginLocateMyself() {
		// 后台定位，定位到某个城市。定位后，得到城市编码，传给API查询当地天气。
		WeatherForm[] wf = weatherQueryManageService.weatherqueryCache();
		// A non-empty cached array is drawn at once and no location request is made; null or an
		// empty array falls through to locating.
		if (wf != null && wf.length > 0) {
			showAll(wf);
		} else {
			locationService.getCoarseLocation(new LocationService.OnLocationUpdateListener() {
				@Override
				public void onLocated(final LocationService.Location location) {
					Log.d("LOCATING",
							"Located. " + location.city + ", " + location.latitude + ", " + location.longitude);
					new ApiInvocationTask<Void, WeatherForm[]>(activity) {
						@Override
						protected WeatherForm[] doInBackgroundInternal(Void... params) {
							WeatherForm[] weatherForm = null;
							try {
								// The asset text is split on the first two characters of the
								// located city name. split treats that prefix as a regular
								// expression, and the city name needs at least two characters.
								String res = readFileData("weather_city_code.txt");
								if (location.city != null && !"".equals(location.city)) {
									String[] city = res.split(location.city.substring(0, 2));
									// city[0] is the text before the first match. It is empty when
									// the file begins with the prefix, and then no query is made
									// and null is returned.
									if (city != null && city[0] != null && !"".equals(city[0])) {
										// The code is the nine characters that end one character
										// before the match: for a city[0] of length 50 this is
										// substring(40, 49). city[0] needs at least ten characters
										// for this.
										String cityName = city[0].substring(city[0].length() - 10, city[0].length() - 1);
										// A length above 1 means the prefix was found with text
										// after it. Otherwise split returned the whole file as one
										// piece, and the fixed code 101300101 is queried instead
										// of the extracted one.
										if (city.length > 1) {
											weatherForm = weatherQueryManageService.weatherquery(cityName);
										} else {
											weatherForm = weatherQueryManageService.weatherquery("101300101");
										}
									}
								}
							} catch (ApiInvocationException e) {
								e.printStackTrace();
							}
							return weatherForm;
						}

						@Override
						protected void onPostExecuteInternal(WeatherForm[] wf) {
							showAll(wf);
						}
					}.disableLoadingView(false).execute();
				}

				@Override
				public void onFailedLocating() {
					// 定位失败
					Log.d("LOCATING", "Locating failed.");
					// When locating fails, the same fixed code used for an unmatched city is
					// queried directly.
					new ApiInvocationTask<Void, WeatherForm[]>(activity) {
						@Override
						protected WeatherForm[] doInBackgroundInternal(Void... params) {
							WeatherForm[] weatherForm = null;
							try {
								weatherForm = weatherQueryManageService.weatherquery("101300101");
							} catch (ApiInvocationException e) {
								e.printStackTrace();
							}
							return weatherForm;
						}

						@Override
						protected void onPostExecuteInternal(WeatherForm[] wf) {
							showAll(wf);
						}
					}.disableLoadingView(false).execute();
				}
			});
		}
	}

	/**
	 * Index i of the array fills forecast column i+1; only the first five entries are shown and
	 * null entries are skipped. Index 0 also fills the current temperature, AQI and lunar date.
	 * A fragment that is no longer added draws nothing.
	 */
	private void showAll(WeatherForm[] wf) {
		if (wf != null && isAdded()) {
			for (int i = 0; i < wf.length; i++) {
				if (wf[i] != null) {
					if (i == 0) {
						show1(wf[i]);
					}
					if (i == 1) {
						show2(wf[i]);
					}
					if (i == 2) {
						show3(wf[i]);
					}
					if (i == 3) {
						show4(wf[i]);
					}
					if (i == 4) {
						show5(wf[i]);
					}
				}
			}
		}
	}

	private void show1(WeatherForm wf) {
		if (wf.getCity() != null) {
			city.setText(getString(R.string.location_city, wf.getCity()));
		}
		if (wf.getRealTemp() != null) {
			temp.setText(getString(R.string.temp, wf.getRealTemp()));
		}
		if (wf.getAqi() != null) {
			setQuality(wf.getAqi());
		}
		if (wf.getWeek() != null) {
			week1.setText(wf.getWeek());
		}
		// Unlike the other columns, date1 shows the date text unchanged, and setSolar converts
		// that same text into the lunar month and day views.
		if (wf.getDdate() != null) {
			date1.setText(wf.getDdate());
			setSolar(wf.getDdate());
		}
		if (wf.getTemp() != null) {
			temp1.setText(wf.getTemp());
		}
		if (wf.getWeather() != null) {
			weather1.setText(wf.getWeather());
			// The icon follows the getImg code but is set only when weather text is present; with
			// no weather text the icon keeps its previous image.
			setImg(view1, wf.getImg());
		}
		if (wf.getWind() != null) {
			fx1.setText(wf.getWind());
		}
	}

	private void show2(WeatherForm wf) {
		// show2 through show5 also write the shared city view, so the last non-null entry that has
		// a city decides what it shows.
		if (wf.getCity() != null) {
			city.setText(getString(R.string.location_city, wf.getCity()));
		}
		if (wf.getWeek() != null) {
			week2.setText(wf.getWeek());
		}
		if (wf.getDdate() != null) {
			// setDate drops the year; if parsing fails it returns null, and that null is passed to
			// setText.
			date2.setText(setDate(wf.getDdate()));
		}
		if (wf.getTemp() != null) {
			temp2.setText(wf.getTemp());
		}
		if (wf.getWeather() != null) {
			weather2.setText(wf.getWeather());
			setImg(view2, wf.getImg());
		}
		if (wf.getWind() != null) {
			fx2.setText(wf.getWind());
		}
	}

	private void show3(WeatherForm wf) {
		if (wf.getCity() != null) {
			city.setText(getString(R.string.location_city, wf.getCity()));
		}
		if (wf.getWeek() != null) {
			week3.setText(wf.getWeek());
		}
		if (wf.getDdate() != null) {
			date3.setText(setDate(wf.getDdate()));
		}
		if (wf.getTemp() != null) {
			temp3.setText(wf.getTemp());
		}
		if (wf.getWeather() != null) {
			weather3.setText(wf.getWeather());
			setImg(view3, wf.getImg());
		}
		if (wf.getWind() != null) {
			fx3.setText(wf.getWind());
		}
	}

	private void show4(WeatherForm wf) {
		if (wf.getCity() != null) {
			city.setText(getString(R.string.location_city, wf.getCity()));
		}
		if (wf.getWeek() != null) {
			week4.setText(wf.getWeek());
		}
		if (wf.getDdate() != null) {
			date4.setText(setDate(wf.getDdate()));
		}
		if (wf.getTemp() != null) {
			temp4.setText(wf.getTemp());
		}
		if (wf.getWeather() != null) {
			weather4.setText(wf.getWeather());
			setImg(view4, wf.getImg());
		}
		if (wf.getWind() != null) {
			fx4.setText(wf.getWind());
		}
	}

	private void show5(WeatherForm wf) {
		if (wf.getCity() != null) {
			city.setText(getString(R.string.location_city, wf.getCity()));
		}
		if (wf.getWeek() != null) {
			week5.setText(wf.getWeek());
		}
		if (wf.getDdate() != null) {
			date5.setText(setDate(wf.getDdate()));
		}
		if (wf.getTemp() != null) {
			temp5.setText(wf.getTemp());
		}
		if (wf.getWeather() != null) {
			weather5.setText(wf.getWeather());
			setImg(view5, wf.getImg());
		}
		if (wf.getWind() != null) {
			fx5.setText(wf.getWind());
		}
	}

	/**
	 * Buckets the AQI in steps of 50: 0 to 50 uses quality1, 51 to 100 uses quality2, and so on up
	 * to 251 to 300 with quality6. For example, 120 falls in 101 to 150 and uses quality3. Values
	 * below 0 or above 300 leave the quality text unchanged. The Integer is unboxed, so callers
	 * must not pass null, which show1 checks.
	 */
	private void setQuality(Integer aqi) {
		if (aqi >= 0 && aqi < 51) {
			quality.setText(getString(R.string.quality1, aqi + ""));
			return;
		} else if (aqi >= 51 && aqi < 101) {
			quality.setText(getString(R.string.quality2, aqi + ""));
			return;
		} else if (aqi >= 101 && aqi < 151) {
			quality.setText(getString(R.string.quality3, aqi + ""));
			return;
		} else if (aqi >= 151 && aqi < 201) {
			quality.setText(getString(R.string.quality4, aqi + ""));
			return;
		} else if (aqi >= 201 && aqi < 251) {
			quality.setText(getString(R.string.quality5, aqi + ""));
			return;
		} else if (aqi >= 251 && aqi < 301) {
			quality.setText(getString(R.string.quality6, aqi + ""));
			return;
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String setDate(String dateText) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy年MM月dd日");
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM月dd日");
		Date date;
		String result = null;
		try {
			date = sdf1.parse(dateText);
			result = sdf2.format(date);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Opens an asset and reads it all as text. An IOException from open is ignored, leaving
	 * inputStream null for readTextFile.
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
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte buf[] = new byte[0];
		try {
			// The buffer is sized from available(), and each read appends its byte count until
			// read returns -1. The streams are closed only on the normal path, and toString
			// decodes with the platform default charset.
			int len = inputStream.available();
			buf = new byte[len];
			try {
				while (true) {
					int l = inputStream.read(buf);
					if (l == -1) {
						break;
					}
					outputStream.write(buf, 0, l);
				}
				outputStream.close();
				inputStream.close();
			} catch (IOException e) {
			}
			return outputStream.toString();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	@SuppressLint("SimpleDateFormat")
	private void setSolar(String text) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		Date date;
		try {
			date = sdf.parse(text);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			Integer year = cal.get(Calendar.YEAR);
			Integer month = cal.get(Calendar.MONTH) + 1;
			Integer day = cal.get(Calendar.DAY_OF_MONTH);
			int[] res = LunarCalendar.solarToLunar(year, month, day);
			if (res != null && res.length == 4) {
				mm.setText(getString(R.string.mm, IntToCN.intToZH(res[1])));
				dd.setText(getString(R.string.dd, IntToCN.intToZH(res[2])));
			}
		}
		catch (Exception e) {
		}
	}

	private void setImg(ImageView imageView, String weather) {
		// A code with no entry, or a null code, gives resource id 0 instead of a drawable.
		Integer icon = WEATHER_ICON_MAP.get(weather);
		imageView.setImageResource(null == icon ? 0 : icon);
	}

}
