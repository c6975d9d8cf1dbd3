/*
 * Wraps a value/text pair from ValueText so it can appear in a SimpleSelect list and travel in a
 * Parcel. writeToParcel and CREATOR must keep the same field order.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.prisaren.util.DialogUtils;

/**
 * Car type (baseCodeBizAction.getCarType), offered in a select list by its text.
 */
public class CarTypeInfo extends ValueText implements DialogUtils.SimpleSelect, Parcelable {

    public CarTypeInfo(String value, String text) {
        super(value, text);
    }

    /**
     * Returns the text, not the value, so two types with equal text look alike in the list even
     * when their values differ.
     */
    @Override
    public String get() {
        return getText();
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

    public static final Creator<CarTypeInfo> CREATOR = new Creator<CarTypeInfo>() {
        @Override
        public CarTypeInfo createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first string read becomes value,
            // matching the write order above.
            return new CarTypeInfo(source.readString(), source.readString());
        }

        @Override
        public CarTypeInfo[] newArray(int size) {
            return new CarTypeInfo[size];
        }
    };
}
