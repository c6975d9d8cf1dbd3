/*
 * Top of a three-level tree: each ServiceArea holds City objects, and each City holds Country
 * objects. Every level stores its list as given, so any level may be null.
 */
package com.prisavel.app.car.entity;

import java.util.List;

/**
 * Province of the service-station area list (carBizAction.getAreaList), with its cities.
 */
public class ServiceArea {

    private String provinceName;

    private List<City> city;

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public List<City> getCity() {
        return city;
    }

    public void setCity(List<City> city) {
        this.city = city;
    }
}
