/*
 * A mutable pair of area code and display name that extends DBEntity. Its setters let a loader
 * fill it one field at a time.
 */
package com.prisavel.app.car.entity;

/**
 * Oil-price area (CAreaCde, CCnm of oilBizAction.getArea), cached in the area_info table.
 */
public class Area extends DBEntity {

    private String areaCode;

    private String areaName;

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }
}
