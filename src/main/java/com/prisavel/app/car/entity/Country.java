/*
 * Mutable holder for one district name, null until setCountryName is called. Any value is
 * accepted.
 */
package com.prisavel.app.car.entity;

/**
 * District of a city in the service-station area list.
 */
public class Country {

    private String countryName;

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
}
