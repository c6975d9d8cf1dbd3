/*
 * Models an order with its delivery info and goods lines, read from JSON through Jackson and
 * carried between screens as a Parcelable. writeToParcel and the Parcel constructor must keep the
 * same order: four strings, the nested ReceiveInfo, two strings, then the item list. ReceiveInfo
 * and ApiOrderItem each have their own CREATOR, which this class uses to rebuild them.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A shop order (orders of the CRM app_query_order); the amount is a numeric string.
 */
public class ApiOrder implements Parcelable {

    @JsonProperty("orderSn")
    private String orderSn;

    @JsonProperty("paymentTime")
    private String paymentTime;

    /**
     * Kept as the text the server sends, so callers must parse it before any arithmetic.
     */
    @JsonProperty("orderAmount")
    private String orderAmount;

    @JsonProperty("orderState")
    private String orderState;

    /**
     * Nested object, null when the JSON omits it.
     */
    @JsonProperty("receiveInfo")
    private ReceiveInfo receiveInfo;

    @JsonProperty("shippingCompany")
    private String shippingCompany;

    @JsonProperty("shippingCode")
    private String shippingCode;

    /**
     * Null when the JSON lacks the list. A null list stays null after a parcel round trip, because
     * writeTypedList writes -1 for it and createTypedArrayList returns null for that.
     */
    @JsonProperty("apiOrderItems")
    private List<ApiOrderItem> apiOrderItems;

    /**
     * Jackson's entry point. Fields are then set through their JsonProperty names.
     */
    public ApiOrder() {
    }

    public String getOrderSn() {
        return orderSn;
    }

    public String getPaymentTime() {
        return paymentTime;
    }

    public String getOrderAmount() {
        return orderAmount;
    }

    public String getOrderState() {
        return orderState;
    }

    public ReceiveInfo getReceiveInfo() {
        return receiveInfo;
    }

    public String getShippingCompany() {
        return shippingCompany;
    }

    public String getShippingCode() {
        return shippingCode;
    }

    public List<ApiOrderItem> getApiOrderItems() {
        return apiOrderItems;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderSn);
        dest.writeString(paymentTime);
        dest.writeString(orderAmount);
        dest.writeString(orderState);
        // writeParcelable writes the class name before the data, so a null receiveInfo is stored
        // as null and read back as null.
        dest.writeParcelable(receiveInfo, flags);
        dest.writeString(shippingCompany);
        dest.writeString(shippingCode);
        dest.writeTypedList(apiOrderItems);
    }

    protected ApiOrder(Parcel in) {
        orderSn = in.readString();
        paymentTime = in.readString();
        orderAmount = in.readString();
        orderState = in.readString();
        // The ReceiveInfo class loader lets readParcelable find that class and its CREATOR.
        receiveInfo = in.readParcelable(ReceiveInfo.class.getClassLoader());
        shippingCompany = in.readString();
        shippingCode = in.readString();
        // Items are rebuilt with ApiOrderItem.CREATOR, which matches writeTypedList because it
        // writes no class names.
        apiOrderItems = in.createTypedArrayList(ApiOrderItem.CREATOR);
    }

    /**
     * Rebuilds orders through the protected Parcel constructor.
     */
    public static final Creator<ApiOrder> CREATOR = new Creator<ApiOrder>() {
        @Override
        public ApiOrder createFromParcel(Parcel source) {
            return new ApiOrder(source);
        }

        @Override
        public ApiOrder[] newArray(int size) {
            return new ApiOrder[size];
        }
    };

    /**
     * Where the order is delivered.
     */
    public static class ReceiveInfo implements Parcelable {

        /**
         * Delivery address and contact fields, mapped by JSON name.
         */
        @JsonProperty("address")
        private String address;

        @JsonProperty("phone")
        private String phone;

        @JsonProperty("name")
        private String name;

        /**
         * Used by Jackson when it reads the nested receiveInfo object.
         */
        public ReceiveInfo() {
        }

        public String getAddress() {
            return address;
        }

        public String getPhone() {
            return phone;
        }

        public String getName() {
            return name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Three strings written in the order the Parcel constructor reads them: address,
            // phone, name.
            dest.writeString(address);
            dest.writeString(phone);
            dest.writeString(name);
        }

        protected ReceiveInfo(Parcel in) {
            address = in.readString();
            phone = in.readString();
            name = in.readString();
        }

        /**
         * Used by ApiOrder's readParcelable to rebuild the nested delivery info.
         */
        public static final Creator<ReceiveInfo> CREATOR = new Creator<ReceiveInfo>() {
            @Override
            public ReceiveInfo createFromParcel(Parcel source) {
                return new ReceiveInfo(source);
            }

            @Override
            public ReceiveInfo[] newArray(int size) {
                return new ReceiveInfo[size];
            }
        };
    }
}
