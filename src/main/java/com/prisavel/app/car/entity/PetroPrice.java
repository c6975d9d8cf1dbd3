/*
 * Mutable brand and price pair. price is a primitive float that reads 0 until set, so an unset
 * price looks the same as a real zero.
 */
package com.prisavel.app.car.entity;

/**
 * Price of one oil grade (oilBizAction.getOilByArea: CType.text, NPrice).
 */
public class PetroPrice {

    private String brand;

    private float price;

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }
}
