/*
 * Holds one customer entry: a name, a data string, the last time as text, a message count and an
 * Android Bitmap icon. All of them are reached through plain getters and setters.
 */
package com.prisavel.app.car.entity;

import android.graphics.Bitmap;

public class Customer {
    private String customerName;
    private String customerData;
    private String lastTime;
    private int mesNum;
    /**
     * The icon is held as a decoded Bitmap, so each Customer keeps that image's pixel memory
     * reachable for as long as the Customer itself is reachable.
     */
    private Bitmap customerIcon;

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerData() {
        return customerData;
    }

    public void setCustomerData(String customerData) {
        this.customerData = customerData;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }

    public int getMesNum() {
        return mesNum;
    }

    public void setMesNum(int mesNum) {
        this.mesNum = mesNum;
    }

    public Bitmap getCustomerIcon() {
        return customerIcon;
    }

    public void setCustomerIcon(Bitmap customerIcon) {
        this.customerIcon = customerIcon;
    }
}
