/*
 * Serializable position record holding latitude and longitude as floats, altitude, speed,
 * direction, alerts and a Date. Several fields have setters but no getters, so only the fields
 * with getters can be read from outside. VehicleTrackingActivity reads latitude and longitude to
 * draw a track.
 */
package com.prisavel.app.car.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A point of a car's track: device, WGS84 position, speed, direction, alerts and GPS time.
 */
public class CarTrack implements Serializable {

    /**
     * Kept fixed, because changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String deviceId;

    private String plateNumber;

    private String boundMobile;

    /**
     * Stored as a float. Near 116 degrees one float step is about 0.0000076 degree, roughly a
     * metre on the ground.
     */
    private float longitude;

    private float latitude;

    private int altitude;

    private float speed;

    private int direction;

    /**
     * Null unless a loader sets it.
     */
    private List<String> alerts;

    /**
     * GPS time of the point. VehicleTrackingActivity requests whole days of these.
     */
    private Date updateTime;

    /**
     * 1 online (ignition on for a track point), 0 otherwise.
     */
    private int status;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public void setBoundMobile(String boundMobile) {
        this.boundMobile = boundMobile;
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

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public List<String> getAlerts() {
        return alerts;
    }

    public void setAlerts(List<String> alerts) {
        this.alerts = alerts;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
