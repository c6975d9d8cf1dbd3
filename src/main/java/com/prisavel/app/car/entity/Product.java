/*
 * Holds one search hit: goods id, name, image reference and price. All are mutable and unchecked,
 * with 0 or null until set.
 */
package com.prisavel.app.car.entity;

/**
 * Shop goods found by keyword search.
 */
public class Product {

    private String goodsId;

    private String goodsName;

    /**
     * Stored as a float, so a price such as 19.99 is approximate. Format to two decimals before
     * display.
     */
    private float goodsPrice;

    private String goodsImage;

    /**
     * A primitive int that reads 0 until setTotal is called.
     */
    private int total;

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public float getGoodsPrice() {
        return goodsPrice;
    }

    public void setGoodsPrice(float goodsPrice) {
        this.goodsPrice = goodsPrice;
    }

    public String getGoodsImage() {
        return goodsImage;
    }

    public void setGoodsImage(String goodsImage) {
        this.goodsImage = goodsImage;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
