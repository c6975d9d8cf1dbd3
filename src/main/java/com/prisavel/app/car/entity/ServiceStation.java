/*
 * Holds one station's identity, address, phones, coordinates, region names, flags and update time,
 * all as mutable fields. getDistance measures from a given point to the stored float coordinates.
 * Being Serializable, the whole station, including its Telephone list and Date, can be written
 * out. This works only if the list implementation is serializable too.
 */
package com.prisavel.app.car.entity;

import android.location.Location;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A service station (the station objects of carBizAction.searchStation/getNearStationList).
 */
public class ServiceStation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * code and serviceId are separate strings, and nothing here ties one to the other.
     */
    private String code;

    private String name;

    private String type;

    private String level;

    private String address;

    private String mobile;

    private List<Telephone> teles;

    /**
     * Coordinates are floats, used directly by getDistance. Setting them in the wrong order swaps
     * the axes of every distance.
     */
    private float longitude;

    private float latitude;

    private String province;

    private String city;

    private String area;

    /**
     * "y" for a core station.
     */
    private String core;

    /**
     * Business scope, comma separated.
     */
    private String scope;

    private String serviceId;

    /**
     * "1" for a partner.
     */
    private String isPartner;

    /**
     * "1" when the station takes maintenance bookings.
     */
    private String isWbxf;

    /**
     * Kept as a string flag like the others, with no parsing.
     */
    private String isValid;

    /**
     * java.util.Date is serializable, so this field does not block writing the station out.
     */
    private Date updateTime;

    /**
     * Distance in km from the given point to this station.
     */
    public float getDistance(float longitude, float latitude) {
        // distanceBetween writes its result into index 0, so a one-element array is enough.
        // Passing an empty array would make it throw IllegalArgumentException.
        float[] results = new float[1];
        // The method takes longitude first, but distanceBetween wants latitude first, so the order
        // is swapped here. For example, a station 0.01 degree of latitude due north gives about
        // 1110 m.
        Location.distanceBetween(latitude, longitude, this.latitude, this.longitude, results);
        // Converts metres to km, so 1110 m returns about 1.11.
        return results[0] / 1000;
    }

    public boolean hasTeles() {
        // Checks for null before isEmpty, so a station whose list was never set returns false
        // instead of throwing.
        return teles != null && !teles.isEmpty();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public List<Telephone> getTeles() {
        return teles;
    }

    public void setTeles(List<Telephone> teles) {
        this.teles = teles;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCore() {
        return core;
    }

    public void setCore(String core) {
        this.core = core;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getIsPartner() {
        return isPartner;
    }

    public void setIsPartner(String isPartner) {
        this.isPartner = isPartner;
    }

    public String getIsWbxf() {
        return isWbxf;
    }

    public void setIsWbxf(String isWbxf) {
        this.isWbxf = isWbxf;
    }

    public void setIsValid(String isValid) {
        this.isValid = isValid;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * A telephone number split at its dash into region code and number.
     */
    public static class Telephone implements Serializable {

        /**
         * Telephone must be Serializable too, or serializing a station with teles set would throw
         * NotSerializableException.
         */
        private static final long serialVersionUID = 1L;

        private String regionNum;

        private String teleNum;

        public String getRegionNum() {
            return regionNum;
        }

        public void setRegionNum(String regionNum) {
            this.regionNum = regionNum;
        }

        public String getTeleNum() {
            return teleNum;
        }

        public void setTeleNum(String teleNum) {
            this.teleNum = teleNum;
        }
    }
}
