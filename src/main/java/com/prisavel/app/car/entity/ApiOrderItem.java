/*
 * Holds one goods line read from JSON through Jackson and parceled inside ApiOrder's typed item
 * list. All five fields are strings, including price and quantity, and they are written and read
 * in one fixed order.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One goods line of an ApiOrder; the price is a numeric string.
 */
public class ApiOrderItem implements Parcelable {

    @JsonProperty("goodsName")
    private String goodsName;

    @JsonProperty("goodsPrice")
    private String goodsPrice;

    /**
     * Quantity is kept as text, so callers convert it before counting.
     */
    @JsonProperty("goodsNums")
    private String goodsNums;

    @JsonProperty("goodsImage")
    private String goodsImage;

    @JsonProperty("goodsUrl")
    private String goodsUrl;

    public ApiOrderItem() {
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }

    public String getGoodsNums() {
        return goodsNums;
    }

    public String getGoodsImage() {
        return goodsImage;
    }

    public String getGoodsUrl() {
        return goodsUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is name, price, quantity, image, url. Both the Parcel constructor and
        // ApiOrder's createTypedArrayList depend on it.
        dest.writeString(goodsName);
        dest.writeString(goodsPrice);
        dest.writeString(goodsNums);
        dest.writeString(goodsImage);
        dest.writeString(goodsUrl);
    }

    protected ApiOrderItem(Parcel in) {
        goodsName = in.readString();
        goodsPrice = in.readString();
        goodsNums = in.readString();
        goodsImage = in.readString();
        goodsUrl = in.readString();
    }

    /**
     * ApiOrder passes this creator to createTypedArrayList to rebuild its item list.
     */
    public static final Creator<ApiOrderItem> CREATOR = new Creator<ApiOrderItem>() {
        @Override
        public ApiOrderItem createFromParcel(Parcel source) {
            return new ApiOrderItem(source);
        }

        @Override
        public ApiOrderItem[] newArray(int size) {
            return new ApiOrderItem[size];
        }
    };
}
