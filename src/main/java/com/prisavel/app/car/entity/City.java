/*
 * Mutable holder for one city's name and its Country list. The list is stored and returned as
 * given, so the caller's list is shared, and it is null until set.
 */
package com.prisavel.app.car.entity;

import java.util.List;

/**
 * City of the service-station area list, with its districts.
 */
public class City {

    private String cityName;

    private List<Country> country;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public List<Country> getCountry() {
        return country;
    }

    public void setCountry(List<Country> country) {
        this.country = country;
    }
}
