/*
 * Holds one chat customer, filled by Jackson from four keys. It can travel both by Java
 * serialization and as a Parcel. writeToParcel and the Parcel constructor must stay in the same
 * field order: userId, name, phone, showName.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The customer of a CRM chat (customer of app_query_customer_list).
 */
public class ServiceChatCustomer implements Serializable, Parcelable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("userId")
    private String userId;

    @JsonProperty("name")
    private String name;

    @JsonProperty("phone")
    private String phone;

    @JsonProperty("showName")
    private String showName;

    /**
     * Jackson needs this no-argument constructor to build instances, since the only other
     * constructor takes a Parcel.
     */
    public ServiceChatCustomer() {
    }

    /**
     * Display name: the stored showName, else name, else phone, else userId, as the chat title
     * picks it; the choice is stored back into showName. A null customer gives a single space.
     */
    public static String findShowName(ServiceChatCustomer customer) {
        // Returns a single space, not null, so callers can set it as text without a null check.
        if (customer == null) {
            return " ";
        }
        // TextUtils.isEmpty treats null and "" alike. For example, with showName "", name null,
        // phone "" and userId "u7", showName becomes "u7". Later calls skip this branch and return
        // the stored value. If userId is also empty, the empty value is stored and returned.
        if (TextUtils.isEmpty(customer.getShowName())) {
            String name = TextUtils.isEmpty(customer.getName()) ? customer.getPhone() : customer.getName();
            customer.setShowName(TextUtils.isEmpty(name) ? customer.getUserId() : name);
        }
        return customer.getShowName();
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(showName);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding a field means adding it at the same
     * position in both.
     */
    protected ServiceChatCustomer(Parcel in) {
        userId = in.readString();
        name = in.readString();
        phone = in.readString();
        showName = in.readString();
    }

    public static final Creator<ServiceChatCustomer> CREATOR = new Creator<ServiceChatCustomer>() {
        @Override
        public ServiceChatCustomer createFromParcel(Parcel source) {
            return new ServiceChatCustomer(source);
        }

        @Override
        public ServiceChatCustomer[] newArray(int size) {
            return new ServiceChatCustomer[size];
        }
    };
}
