/*
 * Holds one drive report as plain mutable fields read and written only through getters and
 * setters, with no validation or derived values. Date, drive time, tip text and abnormality count
 * are kept as strings, while average speed and total mileage are floats that read as 0 until set.
 */
package com.prisavel.app.car.entity;

public class CarDriveReport {

    /**
     * 行驶日期
     */
    private String driveDate;
    /**
     * 行驶时间（小时）
     */
    private String drivieTime;
    /**
     * 平均车速(km)
     */
    private float avgSpeed;
    /**
     * 总里程
     */
    private float totalMileage;

    /**
     * tip信息
     */
    private String tipInfo;

    /**
     * 异常数量
     */
    private String maybeAbn;

    /**
     * The abnormality count is held as a String, so callers must parse it themselves, and it stays
     * null until set.
     */
    public String getMaybeAbn() {
        return maybeAbn;
    }

    public void setMaybeAbn(String maybeAbn) {
        this.maybeAbn = maybeAbn;
    }

    public String getTipInfo() {
        return tipInfo;
    }

    public void setTipInfo(String tipInfo) {
        this.tipInfo = tipInfo;
    }

    public float getTotalMileage() {
        return totalMileage;
    }

    public void setTotalMileage(float totalMileage) {
        this.totalMileage = totalMileage;
    }

    public String getDrivieTime() {
        return drivieTime;
    }

    public void setDrivieTime(String drivieTime) {
        this.drivieTime = drivieTime;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public String getDriveDate() {
        return driveDate;
    }

    public void setDriveDate(String driveDate) {
        this.driveDate = driveDate;
    }
}
