/*
 * Holds a vehicle's plate number, its type and length as ValueText pairs, its weight and a remark,
 * all through plain getters and setters.
 */
package com.prisavel.app.car.entity;

public class CarInfo {

    /**
     * 车牌号
     */
    private String cLcnNo;

    /**
     * 车辆类型
     */
    private ValueText cType;

    /**
     * 车长
     */
    private ValueText cLength;

    /**
     * 车重量
     */
    private Float nWeight;

    /**
     * 车辆备注
     */
    private String cRmk;

    /**
     * The accessors capitalise the field's leading letter, so cLcnNo is reached through getCLcnNo
     * and setCLcnNo.
     */
    public String getCLcnNo() {
        return cLcnNo;
    }

    public void setCLcnNo(String cLcnNo) {
        this.cLcnNo = cLcnNo;
    }

    public ValueText getCType() {
        return cType;
    }

    public void setCType(ValueText cType) {
        this.cType = cType;
    }

    public ValueText getCLength() {
        return cLength;
    }

    public void setCLength(ValueText cLength) {
        this.cLength = cLength;
    }

    /**
     * Weight is a boxed Float, so it can be null when unset rather than defaulting to 0.
     */
    public Float getNWeight() {
        return nWeight;
    }

    public void setNWeight(Float nWeight) {
        this.nWeight = nWeight;
    }

    public String getCRmk() {
        return cRmk;
    }

    public void setCRmk(String cRmk) {
        this.cRmk = cRmk;
    }
}
