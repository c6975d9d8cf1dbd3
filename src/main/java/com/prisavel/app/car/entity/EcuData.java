/*
 * Stores one ECU record for a device, with a gather time string, a numeric data type and a data
 * payload string, on top of the DBEntity base. It declares Parcelable, and describeContents
 * reports no file descriptors.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class EcuData extends DBEntity implements Parcelable{

    private String dtu_id;
    private String gather_time;
    /**
     * The data type is a long that defaults to 0 when never set.
     */
    private long data_type;
    private String ecu_data;

   
    public String getDtu_id() {
        return dtu_id;
    }

    public void setDtu_id(String dtu_id) {
        this.dtu_id = dtu_id;
    }

    public String getGather_time() {
        return gather_time;
    }

    public void setGather_time(String gather_time) {
        this.gather_time = gather_time;
    }

    public long getData_type() {
        return data_type;
    }

    public void setData_type(long data_type) {
        this.data_type = data_type;
    }

    public String getEcu_data() {
        return ecu_data;
    }

    public void setEcu_data(String ecu_data) {
        this.ecu_data = ecu_data;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
