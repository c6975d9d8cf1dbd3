/*
 * Parcelable holder of five strings for a car's position. It has no setters or constructor
 * arguments, so values enter only through CREATOR. CREATOR builds an empty instance and assigns
 * the fields directly in the order writeToParcel wrote them.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Position of a monitored car as the vehicle-monitor list shows it.
 */
public class CarPositionInfo implements Parcelable {

    private String deviceId;

    private String plateNumber;

    private String simId;

    private String location;

    /**
     * Kept as text, unlike the Date in CarTrack.
     */
    private String updateTime;

    public String getDeviceId() {
        return deviceId;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getSimId() {
        return simId;
    }

    public String getLocation() {
        return location;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order that CREATOR reads them back.
        dest.writeString(deviceId);
        dest.writeString(plateNumber);
        dest.writeString(simId);
        dest.writeString(location);
        dest.writeString(updateTime);
    }

    public static final Creator<CarPositionInfo> CREATOR = new Creator<CarPositionInfo>() {
        @Override
        public CarPositionInfo createFromParcel(Parcel source) {
            // The nested creator can assign the private fields directly because it belongs to the
            // class.
            CarPositionInfo info = new CarPositionInfo();
            info.deviceId = source.readString();
            info.plateNumber = source.readString();
            info.simId = source.readString();
            info.location = source.readString();
            info.updateTime = source.readString();
            return info;
        }

        @Override
        public CarPositionInfo[] newArray(int size) {
            return new CarPositionInfo[size];
        }
    };
}
