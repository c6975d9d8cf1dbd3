/*
 * Write-only holder for one drive's record: start and end times as raw text, mileage and fuel
 * totals as floats, two int durations, and the begin and end points as float longitude/latitude
 * pairs. All values default to 0 or null until their setters run.
 */
package com.prisavel.app.car.entity;

/**
 * One drive of the oil report (telematicsBizAction.driveOilReport).
 */
public class DriveOilWear {

    private String beginTime;

    private String endTime;

    /**
     * Mileage and oil are floats, which carry about seven significant digits, so very large totals
     * lose their last decimals.
     */
    private float totalMileage;

    private int runTime;

    private int driveTime;

    private float totalOil;

    /**
     * Coordinates are floats, not doubles, so some precision is lost before the value is stored.
     */
    private float beginLon;

    private float beginLat;

    private float endLon;

    private float endLat;

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setTotalMileage(float totalMileage) {
        this.totalMileage = totalMileage;
    }

    public void setRunTime(int runTime) {
        this.runTime = runTime;
    }

    public void setDriveTime(int driveTime) {
        this.driveTime = driveTime;
    }

    public void setTotalOil(float totalOil) {
        this.totalOil = totalOil;
    }

    public void setBeginLon(float beginLon) {
        this.beginLon = beginLon;
    }

    public void setBeginLat(float beginLat) {
        this.beginLat = beginLat;
    }

    public void setEndLon(float endLon) {
        this.endLon = endLon;
    }

    public void setEndLat(float endLat) {
        this.endLat = endLat;
    }
}
