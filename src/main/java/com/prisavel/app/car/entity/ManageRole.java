/*
 * Holds a role value/text pair and travels in a Parcel. writeToParcel and CREATOR use the same
 * value-then-text order.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's role on a bound car (CRole {value, text}); value 1 is the owner, 3 an administrator.
 */
public class ManageRole extends ValueText implements Parcelable {

    public ManageRole(String value, String text) {
        super(value, text);
    }

    /**
     * Owners and administrators manage (monitor) the car; drivers only use it.
     */
    public boolean isMonitior() {
        // A string comparison with the constants first, so a null value returns false instead of
        // throwing. For example, "3" gives true, while "2" or " 1" gives false.
        return "1".equals(getValue()) || "3".equals(getValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getValue());
        dest.writeString(getText());
    }

    public static final Creator<ManageRole> CREATOR = new Creator<ManageRole>() {
        @Override
        public ManageRole createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so the first string read becomes value,
            // matching writeToParcel.
            return new ManageRole(source.readString(), source.readString());
        }

        @Override
        public ManageRole[] newArray(int size) {
            return new ManageRole[size];
        }
    };
}
