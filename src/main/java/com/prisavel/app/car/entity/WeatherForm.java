/*
 * Holds one day's weather for a city: the date and weekday, a condition text, a temperature and a
 * felt temperature, the wind, an image reference and an air quality index. All fields are plain
 * bean properties with no parsing.
 */
package com.prisavel.app.car.entity;

/**
 * Weather of one day.
 */
public class WeatherForm {

    private String city;

    /**
     * Date as text. It is neither parsed nor checked against week.
     */
    private String ddate;

    private String week;

    private String weather;

    /**
     * Temperatures stay strings, so any units or ranges in them are shown exactly as sent.
     */
    private String temp;

    private String realTemp;

    private String wind;

    private String img;

    /**
     * Uses Integer rather than int, so a day without an index stays null instead of reading as 0.
     */
    private Integer aqi;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDdate() {
        return ddate;
    }

    public void setDdate(String ddate) {
        this.ddate = ddate;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getRealTemp() {
        return realTemp;
    }

    public void setRealTemp(String realTemp) {
        this.realTemp = realTemp;
    }

    public String getWind() {
        return wind;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public Integer getAqi() {
        return aqi;
    }

    public void setAqi(Integer aqi) {
        this.aqi = aqi;
    }
}
