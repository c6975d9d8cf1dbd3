/*
 * Jackson-mapped reply about the upcoming maintenance: the MaintainDetail under "maintain", plus
 * remaining mileage and hours, the next time as text and the next type as an int.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaintainInfo {
    @JsonProperty(value = "maintain")
    private MaintainDetail maintain;

    public MaintainDetail getMaintain() {
        return maintain;
    }

    public void setMaintain(MaintainDetail maintain) {
        this.maintain = maintain;
    }

    public float getRemainMileage() {
        return remainMileage;
    }

    public void setRemainMileage(float remainMileage) {
        this.remainMileage = remainMileage;
    }

    public int getRemainHour() {
        return remainHour;
    }

    public void setRemainHour(int remainHour) {
        this.remainHour = remainHour;
    }

    public String getNextTime() {
        return nextTime;
    }

    public void setNextTime(String nextTime) {
        this.nextTime = nextTime;
    }

    public int getNextType() {
        return nextType;
    }

    public void setNextType(int nextType) {
        this.nextType = nextType;
    }

    /**
     * Primitives here, so absent keys read as 0, or 0.0 for the mileage, which cannot be told
     * apart from a real zero.
     */
    @JsonProperty(value = "remain_mileage")
    private float remainMileage;
    @JsonProperty(value = "remain_hour")
    private int remainHour;
    @JsonProperty(value = "next_time")
    private String nextTime;
    /**
     * An int here, while MaintainSave keeps its nextType as a String.
     */
    @JsonProperty(value = "next_type")
    private int nextType;
}
