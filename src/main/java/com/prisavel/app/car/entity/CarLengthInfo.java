/*
 * Adapts a ValueText pair to DialogUtils.SimpleSelect, whose get() supplies the label shown. It is
 * also Parcelable, writing the value first and then the text.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.prisaren.util.DialogUtils;

/**
 * Car length (baseCodeBizAction.getCarLength), offered in a select list by its text.
 */
public class CarLengthInfo extends ValueText implements DialogUtils.SimpleSelect, Parcelable {

    public CarLengthInfo(String value, String text) {
        super(value, text);
    }

    /**
     * The select list shows the text, not the value.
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

    public static final Creator<CarLengthInfo> CREATOR = new Creator<CarLengthInfo>() {
        @Override
        public CarLengthInfo createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readString gives the value and
            // the second the text, matching writeToParcel.
            return new CarLengthInfo(source.readString(), source.readString());
        }

        @Override
        public CarLengthInfo[] newArray(int size) {
            return new CarLengthInfo[size];
        }
    };
}
