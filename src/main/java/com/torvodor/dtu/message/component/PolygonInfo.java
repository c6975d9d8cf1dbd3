/*
 * Holds a long id, a short prop, begin and end times as Strings, a topSpeed, an overspeedDuration
 * and an array of LatlngInfo, all set and read unchanged through accessors. The times are kept as
 * text with no format or order check, and the array is stored and returned by reference.
 */
package com.torvodor.dtu.message.component;

public class PolygonInfo {
    /**
     * These first six fields match RectInfo by name and type, but the two classes share no
     * supertype, so code handling both must read each one separately.
     */
    private long id;
    private short prop;
    private String beginDateTime;
    private String endDateTime;
    private int topSpeed;
    private short overspeedDuration;
    private LatlngInfo[] latlngInfos;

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

    public LatlngInfo[] getLatlngInfos() {
        return latlngInfos;
    }

    public void setLatlngInfos(LatlngInfo[] latlngInfos) {
        this.latlngInfos = latlngInfos;
    }
}
