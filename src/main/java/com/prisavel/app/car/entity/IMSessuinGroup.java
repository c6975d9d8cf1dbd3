/*
 * Carries a session group's id, admin id and idtIMSession number, read from JSON by Jackson and
 * passed between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * keep the same field order, two strings then one int, because a Parcel is read back strictly in
 * the order it was written.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IMSessuinGroup implements Parcelable{
    /**
     * 群组Id
     */
    @JsonProperty(value = "sessionGroupId")
    private String sessionGroupId;

    @JsonProperty(value = "adminid")
    private String adminid;

    @JsonProperty(value = "idtIMSession")
    private int idtIMSession;

    public int getIdtIMSession() {
        return idtIMSession;
    }

    public void setIdtIMSession(int idtIMSession) {
        this.idtIMSession = idtIMSession;
    }

    public String getAdminid() {
        return adminid;
    }

    public void setAdminid(String adminid) {
        this.adminid = adminid;
    }

    public String getSessionGroupId() {
        return sessionGroupId;
    }

    public void setSessionGroupId(String sessionGroupId) {
        this.sessionGroupId = sessionGroupId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must be written and read at the same position in the Parcel constructor
     * below, or every later value shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sessionGroupId);
        dest.writeString(this.adminid);
        dest.writeInt(this.idtIMSession);
    }

    public IMSessuinGroup() {
    }

    protected IMSessuinGroup(Parcel in) {
        this.sessionGroupId = in.readString();
        this.adminid = in.readString();
        this.idtIMSession = in.readInt();
    }

    /**
     * Lets the Android framework rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<IMSessuinGroup> CREATOR = new Parcelable.Creator<IMSessuinGroup>() {
        @Override
        public IMSessuinGroup createFromParcel(Parcel source) {
            return new IMSessuinGroup(source);
        }

        @Override
        public IMSessuinGroup[] newArray(int size) {
            return new IMSessuinGroup[size];
        }
    };
}
