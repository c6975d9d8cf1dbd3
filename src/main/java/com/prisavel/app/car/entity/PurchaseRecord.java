/*
 * Holds one purchase: area, buyer name, member nickname, goods name and id, quantity and time.
 * Both name fields are kept, and nothing here chooses between them. The numeric fields are boxed,
 * so each may be null.
 */
package com.prisavel.app.car.entity;

/**
 * A shop purchase shown on the dashboard (telematicsBizAction.getShopOrderInfo); buyTime is in seconds.
 */
public class PurchaseRecord {

    private String areaName;

    private String buyerName;

    private String memberNickname;

    private String goodsName;

    /**
     * Boxed Long in seconds. Multiply by 1000 before new Date(long), so 60 becomes 60000 ms, and
     * check for null first, since unboxing null throws.
     */
    private Long buyTime;

    private Long goodsId;

    /**
     * Boxed Integer, so a missing quantity stays null. Unboxing it into an int would throw
     * NullPointerException.
     */
    private Integer goodsNum;

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getMemberNickname() {
        return memberNickname;
    }

    public void setMemberNickname(String memberNickname) {
        this.memberNickname = memberNickname;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public Long getBuyTime() {
        return buyTime;
    }

    public void setBuyTime(Long buyTime) {
        this.buyTime = buyTime;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public void setGoodsNum(Integer goodsNum) {
        this.goodsNum = goodsNum;
    }
}
