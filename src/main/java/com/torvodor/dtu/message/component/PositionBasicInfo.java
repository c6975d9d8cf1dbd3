/*
 * Plain holder for one decoded position record, with a getter and setter per field and no checks.
 */
package com.torvodor.dtu.message.component;

/**
 * Fixed part of a position record: alarm flag, status, lat, lng (4 bytes each), altitude,
 * velocity, direction (2 bytes each), a 6-byte BCD time, then the extra items.
 */
public class PositionBasicInfo {
    private int alarmFlag;
    private int status;
    /**
     * lat and lng are long, wide enough for any 4-byte value read as unsigned, while alarmFlag and
     * status, also 4 bytes, are kept in int.
     */
    private long lat;
    private long lng;
    /**
     * The three 2-byte fields fit an int whether read signed or unsigned, up to 65535.
     */
    private int altitude;
    private int velocity;
    private int direction;
    /**
     * Six BCD bytes carry two digits each, so the time is a 12-digit string.
     */
    private String time;
    /**
     * The extra items in the order they follow the fixed part; the array is stored as given.
     */
    private PositionExtraInfo[] extraInfos;

    public int getAlarmFlag() {
        return alarmFlag;
    }

    public void setAlarmFlag(int alarmFlag) {
        this.alarmFlag = alarmFlag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLat() {
        return lat;
    }

    public void setLat(long lat) {
        this.lat = lat;
    }

    public long getLng() {
        return lng;
    }

    public void setLng(long lng) {
        this.lng = lng;
    }

    public int getAltitude() {
        return altitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public int getVelocity() {
        return velocity;
    }

    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public PositionExtraInfo[] getExtraInfos() {
        return extraInfos;
    }

    public void setExtraInfos(PositionExtraInfo[] extraInfos) {
        this.extraInfos = extraInfos;
    }
}
