/*
 * Jackson-mapped record of a vehicle's maintenance status: device and car ids, current, last and
 * next mileage, last and next maintenance times, and the last and next maintenance as MaintainType
 * objects holding their own item lists. Mileages are boxed Float, so a key absent from the JSON
 * leaves null rather than 0. The times stay as the strings received, with no parsing here.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Maintain {
    @JsonProperty(value = "dtu_id")
    private String dtuId;
    @JsonProperty(value = "car_id")
    private String carId;
    /**
     * Boxed like the other mileages, so callers must check for null before unboxing to float.
     */
    @JsonProperty(value = "cur_mileage")
    private Float curMileage;
    /**
     * Kept as text; any date handling belongs to the caller.
     */
    @JsonProperty(value = "last_time")
    private String lastTime;
    @JsonProperty(value = "next_time")
    private String nextTime;
    @JsonProperty(value = "next_mileage")
    private Float nextMileage;

    public String getDtuId() {
        return dtuId;
    }

    public void setDtuId(String dtuId) {
        this.dtuId = dtuId;
    }

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public Float getCurMileage() {
        return curMileage;
    }

    public void setCurMileage(Float curMileage) {
        this.curMileage = curMileage;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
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

    /**
     * The objects under "nextmaintain" and "lastmaintain" are themselves mapped field by field as
     * MaintainType.
     */
    @JsonProperty(value = "nextmaintain")
    private MaintainType nextMaintain;
    @JsonProperty(value = "lastmaintain")
    private MaintainType lastMaintain;
    @JsonProperty(value = "last_mileage")
    private Float lastMileage;

    public MaintainType getNextMaintain() {
        return nextMaintain;
    }

    public void setNextMaintain(MaintainType nextMaintain) {
        this.nextMaintain = nextMaintain;
    }

    public MaintainType getLastMaintain() {
        return lastMaintain;
    }

    public void setLastMaintain(MaintainType lastMaintain) {
        this.lastMaintain = lastMaintain;
    }

    public Float getLastMileage() {
        return lastMileage;
    }

    public void setLastMileage(Float lastMileage) {
        this.lastMileage = lastMileage;
    }
}
