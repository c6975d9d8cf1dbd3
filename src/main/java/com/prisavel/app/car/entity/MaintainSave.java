/*
 * Plain holder for a maintenance record the user saves: user and device ids, when and where
 * maintenance was done, the item text, and the next time, mileage and type. Unlike the other
 * maintenance classes it has no Jackson annotations, so Jackson, if used on it, would go by its
 * bean property names as they stand.
 */
package com.prisavel.app.car.entity;

public class MaintainSave {
    private String userId;
    private String dtuId;
    private String maintainTime;
    private String maintainAddr;
    private String maintainItem;
    private String nextTime;
    /**
     * Boxed, so an unset next mileage stays null instead of becoming 0.
     */
    private Float nextMileage;
    /**
     * Held as text here, whereas MaintainInfo reads next_type as an int.
     */
    private String nextType;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDtuId() {
        return dtuId;
    }

    public void setDtuId(String dtuId) {
        this.dtuId = dtuId;
    }

    public String getMaintainTime() {
        return maintainTime;
    }

    public void setMaintainTime(String maintainTime) {
        this.maintainTime = maintainTime;
    }

    public String getMaintainAddr() {
        return maintainAddr;
    }

    public void setMaintainAddr(String maintainAddr) {
        this.maintainAddr = maintainAddr;
    }

    public String getMaintainItem() {
        return maintainItem;
    }

    public void setMaintainItem(String maintainItem) {
        this.maintainItem = maintainItem;
    }

    public String getNextTime() {
        return nextTime;
    }

    public void setNextTime(String nextTime) {
        this.nextTime = nextTime;
    }

    public Float getNextMileage() {
        return nextMileage;
    }

    public void setNextMileage(Float nextMileage) {
        this.nextMileage = nextMileage;
    }

    public String getNextType() {
        return nextType;
    }

    public void setNextType(String nextType) {
        this.nextType = nextType;
    }
}
