/*
 * Holds a long id, a short prop, begin and end times as Strings, a topSpeed, an overspeedDuration
 * and four longs ltLat, ltLng, rbLat and rbLng, all set and read unchanged through accessors. The
 * first six fields match PolygonInfo by name and type, with the four longs in place of its
 * LatlngInfo array.
 */
package com.torvodor.dtu.message.component;

public class RectInfo {
    private long id;
    private short prop;
    /**
     * Kept as free text; nothing checks its format or that it comes before endDateTime.
     */
    private String beginDateTime;
    private String endDateTime;
    private int topSpeed;
    private short overspeedDuration;
    /**
     * The four values are independent longs with no ordering check between ltLat and rbLat or
     * between ltLng and rbLng, and any that is never set reads as 0.
     */
    private long ltLat;
    private long ltLng;
    private long rbLat;
    private long rbLng;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public short getProp() {
        return prop;
    }

    public void setProp(short prop) {
        this.prop = prop;
    }

    public String getBeginDateTime() {
        return beginDateTime;
    }

    public void setBeginDateTime(String beginDateTime) {
        this.beginDateTime = beginDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public int getTopSpeed() {
        return topSpeed;
    }

    public void setTopSpeed(int topSpeed) {
        this.topSpeed = topSpeed;
    }

    public short getOverspeedDuration() {
        return overspeedDuration;
    }

    public void setOverspeedDuration(short overspeedDuration) {
        this.overspeedDuration = overspeedDuration;
    }

    public long getLtLat() {
        return ltLat;
    }

    public void setLtLat(long ltLat) {
        this.ltLat = ltLat;
    }

    public long getLtLng() {
        return ltLng;
    }

    public void setLtLng(long ltLng) {
        this.ltLng = ltLng;
    }

    public long getRbLat() {
        return rbLat;
    }

    public void setRbLat(long rbLat) {
        this.rbLat = rbLat;
    }

    public long getRbLng() {
        return rbLng;
    }

    public void setRbLng(long rbLng) {
        this.rbLng = rbLng;
    }
}
