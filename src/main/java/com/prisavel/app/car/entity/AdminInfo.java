/*
 * Holds one seat record read from JSON through Jackson's JsonProperty names and passed between
 * components as a Parcelable. Jackson uses the no-argument constructor. The Parcel constructor and
 * CREATOR rebuild an instance in the order writeToParcel writes it. There are getters only, so
 * values come in through deserialization or unparceling.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A customer-service seat the user can talk to (adminInfo of app_query_admin_list).
 */
public class AdminInfo implements Parcelable {

    @JsonProperty("serviceId")
    private String serviceId;

    @JsonProperty("enterpriseCode")
    private String enterpriseCode;

    @JsonProperty("enterpriseName")
    private String enterpriseName;

    @JsonProperty("roleName")
    private String roleName;

    @JsonProperty("logo")
    private String logo;

    @JsonProperty("servicePhone")
    private String servicePhone;

    /**
     * Jackson creates the object here and then sets the annotated private fields directly.
     */
    public AdminInfo() {
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getEnterpriseCode() {
        return enterpriseCode;
    }

    public String getEnterpriseName() {
        return enterpriseName;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getLogo() {
        return logo;
    }

    public String getServicePhone() {
        return servicePhone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The six strings are written in a fixed order that the Parcel constructor reads back.
        // Adding a field means changing both places together. A null string is written as null and
        // read back as null.
        dest.writeString(serviceId);
        dest.writeString(enterpriseCode);
        dest.writeString(enterpriseName);
        dest.writeString(roleName);
        dest.writeString(logo);
        dest.writeString(servicePhone);
    }

    protected AdminInfo(Parcel in) {
        serviceId = in.readString();
        enterpriseCode = in.readString();
        enterpriseName = in.readString();
        roleName = in.readString();
        logo = in.readString();
        servicePhone = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<AdminInfo> CREATOR = new Creator<AdminInfo>() {
        @Override
        public AdminInfo createFromParcel(Parcel source) {
            return new AdminInfo(source);
        }

        @Override
        public AdminInfo[] newArray(int size) {
            return new AdminInfo[size];
        }
    };
}
