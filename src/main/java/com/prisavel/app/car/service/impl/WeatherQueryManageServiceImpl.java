/*
 * Fetches a five-day forecast for a city from a remote JSON weather service. Each day becomes a
 * WeatherForm holding the date, weekday label, temperature range, wind label, condition text, AQI
 * and icon code. The first day also carries the live temperature. A fully parsed result is kept in
 * instance fields together with the time it was stored. weatherqueryCache hands that result back
 * only on the same calendar day, and clearCache drops it. Network, status, empty-body and JSON
 * failures all return five blank forms and leave the cache untouched.
 */
package com.prisavel.app.car.service.impl;

import android.annotation.SuppressLint;

import com.prisavel.app.car.entity.WeatherForm;
import com.prisavel.app.car.service.WeatherQueryManageService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherQueryManageServiceImpl implements
        WeatherQueryManageService {
    /**
     * Keys are the service's condition codes as strings. Codes not listed, such as 36 to 52, are
     * handled by formatWeather's fallback.
     */
    private final static Map<String, String> WEATHER_MAP;
    static {
        WEATHER_MAP = new HashMap<String, String>();
        WEATHER_MAP.put("0", "晴");
        WEATHER_MAP.put("1", "多云");
        WEATHER_MAP.put("2", "阴");
        WEATHER_MAP.put("3", "阵雨");
        WEATHER_MAP.put("4", "雷阵雨");
        WEATHER_MAP.put("5", "雷阵雨并伴有冰雹");
        WEATHER_MAP.put("6", "雨夹雪");
        WEATHER_MAP.put("7", "小雨");
        WEATHER_MAP.put("8", "中雨");
        WEATHER_MAP.put("9", "大雨");
        WEATHER_MAP.put("10", "暴雨");
        WEATHER_MAP.put("11", "大暴雨");
        WEATHER_MAP.put("12", "特大暴雨");
        WEATHER_MAP.put("13", "阵雪");
        WEATHER_MAP.put("14", "小雪");
        WEATHER_MAP.put("15", "中雪");
        WEATHER_MAP.put("16", "大雪");
        WEATHER_MAP.put("17", "暴雪");
        WEATHER_MAP.put("18", "雾");
        WEATHER_MAP.put("19", "冻雨");
        WEATHER_MAP.put("20", "沙尘暴");
        WEATHER_MAP.put("21", "小雨-中雨");
        WEATHER_MAP.put("22", "中雨-大雨");
        WEATHER_MAP.put("23", "大雨-暴雨");
        WEATHER_MAP.put("24", "暴雨-大暴雨");
        WEATHER_MAP.put("25", "大暴雨-特大暴雨");
        WEATHER_MAP.put("26", "小雪-中雪");
        WEATHER_MAP.put("27", "中雪-大雪");
        WEATHER_MAP.put("28", "大雪-暴雪");
        WEATHER_MAP.put("29", "浮尘");
        WEATHER_MAP.put("30", "扬沙");
        WEATHER_MAP.put("31", "强沙尘暴");
        WEATHER_MAP.put("32", "飑");
        WEATHER_MAP.put("33", "龙卷风");
        WEATHER_MAP.put("34", "若高吹雪");
        WEATHER_MAP.put("35", "轻雾");
        WEATHER_MAP.put("53", "霾");
        WEATHER_MAP.put("99", "未知");
    }

    private static String formatWeather(String weatherCode){
        // A missing or null code falls back to the same label that code "99" maps to.
        String weatherStr = WEATHER_MAP.get(weatherCode);
        if(weatherStr == null){
            weatherStr = "未知";
        }
        return weatherStr;
    }

    private static String formatWind(float windSpeed){
        // The bounds are checked from low to high, and the first one the speed is below picks the
        // label. For example, 15 fails the tests against 1, 6 and 12 but passes the test against
        // 20, so it gets the fourth label. Any speed of 118 or more gets the last label, and a
        // negative speed gets the first.
        return
                windSpeed < 1 ? "无风":
                        windSpeed < 6 ? "软风":
                                windSpeed < 12? "轻风":
                                        windSpeed < 20? "微风":
                                                windSpeed < 29? "和风":
                                                        windSpeed < 39? "清劲风":
                                                                windSpeed < 50? "强风":
                                                                        windSpeed < 62? "疾风":
                                                                                windSpeed < 75? "大风":
                                                                                        windSpeed < 89? "烈风":
                                                                                                windSpeed < 103? "狂风":
                                                                                                        windSpeed < 118? "暴风": "飓风";
    }

    /**
     * Both fields are set together, only after all five days parse. cacheCalerdar records when the
     * result was stored, so weatherqueryCache can check its date.
     */
    private WeatherForm[] weatherFormCache;
    private Calendar cacheCalerdar;

    @Override
    @SuppressLint("SimpleDateFormat")
    public WeatherForm[] weatherquery(String cityId) {
        WeatherForm[] wfs = new WeatherForm[5];
        String cityIdForUrl = cityId;
        try {
            // The id is sent with a fixed prefix and URL-encoded. If encoding fails, the raw id
            // without the prefix is used.
            cityIdForUrl = URLEncoder.encode("weathercn:" + cityId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String basketAPIURL = "https://weatherapi.market.xiaomi.com/wtr-v3/weather/all?days=5&latitude=0&longitude=0&appKey=YOUR_APP_KEY&sign=YOUR_SIGN&isGlobal=false&locale=zh_cn&locationKey=" + cityIdForUrl;
        String weatherResult = "";
        HttpGet httpRequest = new HttpGet(basketAPIURL);
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                weatherResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }
        }catch (Exception e){
            // Any failure while sending the request or reading the body yields five blank forms
            // instead of null, so callers can always index 0 to 4.
            for (int i = 0;i<wfs.length;i++){
                wfs[i] = new WeatherForm();
            }
            return wfs;
        }
        // A non-200 response or an empty body leaves weatherResult empty; five empty forms are then
        // returned without caching them.
        if(weatherResult != null && !"".equals(weatherResult)){
            try {
                JSONObject jo = new JSONObject(weatherResult);
                //实况天气
                JSONObject joCur = jo.getJSONObject("current");
                JSONObject joCurTp = joCur.getJSONObject("temperature");
                JSONObject joFd = jo.getJSONObject("forecastDaily");
                JSONObject joFdTp = joFd.getJSONObject("temperature");
                String tempUnit = joFdTp.getString("unit"); //温度单位
                JSONArray jaFdTpVals = joFdTp.getJSONArray("value");
                JSONObject joFdWt = joFd.getJSONObject("weather");
                JSONArray jaFdWtVals = joFdWt.getJSONArray("value");
                JSONObject joFdWs = joFd.getJSONObject("wind").getJSONObject("speed");
                JSONArray jaFdWsVals = joFdWs.getJSONArray("value");
                JSONArray jaFdAqiVals = joFd.getJSONObject("aqi").getJSONArray("value");
                // Formats each day's date as year, month and day with Chinese suffixes, using the
                // China locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
                for (int i = 0; i < wfs.length; i++) {
                    WeatherForm wf = new WeatherForm();
                    wf.setCity(cityId);
                    Calendar cal = Calendar.getInstance();
                    // Day i is today plus i days, so index 0 is today and matches the array
                    // indices read below.
                    cal.add(Calendar.DATE, i);
                    String dayOfWeekStr = "";
                    switch (cal.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY:
                            dayOfWeekStr = "周日";
                            break;
                        case Calendar.MONDAY:
                            dayOfWeekStr = "周一";
                            break;
                        case Calendar.TUESDAY:
                            dayOfWeekStr = "周二";
                            break;
                        case Calendar.WEDNESDAY:
                            dayOfWeekStr = "周三";
                            break;
                        case Calendar.THURSDAY:
                            dayOfWeekStr = "周四";
                            break;
                        case Calendar.FRIDAY:
                            dayOfWeekStr = "周五";
                            break;
                        case Calendar.SATURDAY:
                            dayOfWeekStr = "周六";
                            break;
                    }
                    wf.setDdate(sdf.format(cal.getTime()));
                    wf.setWeek(dayOfWeekStr);
                    // Each forecast array must have at least five entries. A shorter one throws
                    // JSONException, which leads to the blank-form return.
                    JSONObject joFdTpVal = jaFdTpVals.getJSONObject(i);
                    // For example, from "18", to "25" and unit "°C" give "18°C~25°C". The single
                    // unit from the forecast block is applied to both ends.
                    wf.setTemp(String.format("%s%s~%s%s", joFdTpVal.getString("from"),
                            tempUnit, joFdTpVal.getString("to"), tempUnit));
                    JSONObject joFdWsVal = jaFdWsVals.getJSONObject(i);
                    float windSpeed = 0;
                    try {
                        // Only the lower "from" speed is labelled. A value that is not a number
                        // leaves 0, which maps to the first wind label.
                        windSpeed = Float.valueOf(joFdWsVal.getString("from"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    wf.setWind(formatWind(windSpeed));
                    JSONObject joFdWtVal = jaFdWtVals.getJSONObject(i);
                    String weatherFrom = joFdWtVal.getString("from");
                    String weatherTo =  joFdWtVal.getString("to");
                    String weatherStr = formatWeather(weatherFrom);
                    // When the start and end codes differ, both labels are joined with a
                    // separator. For example, "0" and "1" give the label for 0, the separator,
                    // then the label for 1.
                    if (!weatherFrom.equals(weatherTo)) {
                        weatherStr = weatherStr + "转" + formatWeather(weatherTo);
                    }
                    wf.setWeather(weatherStr);
                    wf.setAqi(jaFdAqiVals.getInt(i));
                    // The image field gets the raw starting condition code, not the label.
                    wf.setImg(weatherFrom);
                    // only today carries the live temperature
                    if (i == 0) {
                        wf.setRealTemp(joCurTp.getString("value") + joCurTp.getString("unit"));
                    }
                    wfs[i] = wf;
                }
            } catch (JSONException e) {
                for (int i = 0;i<wfs.length;i++){
                    wfs[i] = new WeatherForm();
                }
                return wfs;
            }
        } else {
            for (int i = 0;i<wfs.length;i++){
                wfs[i] = new WeatherForm();
            }
            return wfs;
        }
        // The array always has five slots, so every fully parsed result is cached here along with
        // the current time.
        if (wfs.length > 0) {
            cacheCalerdar = Calendar.getInstance();
            weatherFormCache = wfs;
        }
        return wfs;
    }

    @Override
    public void clearCache() {
        weatherFormCache = null;
        cacheCalerdar = null;
    }

    @Override
    public WeatherForm[] weatherqueryCache() {
        if (weatherFormCache != null && cacheCalerdar != null) {
            Calendar now = Calendar.getInstance();
            if (now.get(Calendar.YEAR) != cacheCalerdar.get(Calendar.YEAR)
                    || now.get(Calendar.MONTH) != cacheCalerdar.get(Calendar.MONTH)
                    || now.get(Calendar.DAY_OF_MONTH) != cacheCalerdar.get(Calendar.DAY_OF_MONTH)) {
                clearCache();
                return null;
            }
        }
        return weatherFormCache;
    }

}
