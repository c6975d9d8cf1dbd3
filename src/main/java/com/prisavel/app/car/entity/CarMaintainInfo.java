/*
 * Models one maintenance record for Jackson. Every field is a String, and each @JsonProperty pins
 * the exact capitalised JSON key, so field names need not match the wire format. The record pairs
 * the last maintenance (type, type name, time, mileage and items) with the next one due (type,
 * type name, mileage and time). It also holds the current mileage, ids for the message, device,
 * maintenance record and user, and creation and update codes and times. It has no logic beyond
 * getters and setters.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Implements Serializable so the whole record, whose fields are all Strings, can be written by
 * Java serialization without extra handling.
 */
public class CarMaintainInfo implements Serializable {

    /**
     * Fixed id for Java serialization; changing it makes instances serialized before the change
     * fail to deserialize.
     */
    private static final long serialVersionUID = 7247714116080613253L;

    /**
     * The JSON key CLcnNo is bound to a field named carCode, so code reads the plate through
     * getCarCode while the wire still carries CLcnNo.
     */
    @JsonProperty("CLcnNo")
    private String carCode;
    @JsonProperty("CMessageId")
    private String CMessageId;
    @JsonProperty("CDevCde")
    private String CDevCde;

    @JsonProperty("VMaintainId")
    private String VMaintainId;

    @JsonProperty("VLastType")
    private String VLastType;

    @JsonProperty("VLastTime")
    private String VLastTime;

    @JsonProperty("VLastMileage")
    private String VLastMileage;

    @JsonProperty("VLastMaintainItem")
    private String VLastMaintainItem;

    @JsonProperty("VNextType")
    private String VNextType;

    @JsonProperty("VNextMileage")
    private String VNextMileage;

    @JsonProperty("VNextTime")
    private String VNextTime;


    @JsonProperty("CUserId")
    private String CUserId;

    /**
     * Mileages, like the times, are kept as the strings received, so comparing the current mileage
     * with VNextMileage needs parsing first.
     */
    @JsonProperty("VCurMileage")
    private String VCurMileage;

    @JsonProperty("CCrtCde")
    private String CCrtCde;

    @JsonProperty("CUpdCde")
    private String CUpdCde;

    @JsonProperty("TUpdTm")
    private String TUpdTm;


    @JsonProperty("TCrtTm")
    private String TCrtTm;

    /**
     * The two type-name fields are separate strings beside VLastType and VNextType; nothing here
     * keeps each pair consistent.
     */
    @JsonProperty("VLastTypeName")
    private String VLastTypeName;

    @JsonProperty("VNextTypeName")
    private String VNextTypeName;

    public String getVNextTypeName() {
        return VNextTypeName;
    }

    public void setVNextTypeName(String VNextTypeName) {
        this.VNextTypeName = VNextTypeName;
    }

    public String getVLastTypeName() {
        return VLastTypeName;
    }

    public void setVLastTypeName(String VLastTypeName) {
        this.VLastTypeName = VLastTypeName;
    }

    public String getCarCode() {
        return carCode;
    }

    public void setCarCode(String carCode) {
        this.carCode = carCode;
    }

    public String getCCrtCde() {
        return CCrtCde;
    }

    public void setCCrtCde(String CCrtCde) {
        this.CCrtCde = CCrtCde;
    }

    public String getCDevCde() {
        return CDevCde;
    }

    public void setCDevCde(String CDevCde) {
        this.CDevCde = CDevCde;
    }

    public String getCMessageId() {
        return CMessageId;
    }

    public void setCMessageId(String CMessageId) {
        this.CMessageId = CMessageId;
    }

    public String getCUpdCde() {
        return CUpdCde;
    }

    public void setCUpdCde(String CUpdCde) {
        this.CUpdCde = CUpdCde;
    }

    public String getCUserId() {
        return CUserId;
    }

    public void setCUserId(String CUserId) {
        this.CUserId = CUserId;
    }

    public String getTCrtTm() {
        return TCrtTm;
    }

    public void setTCrtTm(String TCrtTm) {
        this.TCrtTm = TCrtTm;
    }

    public String getTUpdTm() {
        return TUpdTm;
    }

    public void setTUpdTm(String TUpdTm) {
        this.TUpdTm = TUpdTm;
    }

    public String getVCurMileage() {
        return VCurMileage;
    }

    public void setVCurMileage(String VCurMileage) {
        this.VCurMileage = VCurMileage;
    }

    public String getVLastMaintainItem() {
        return VLastMaintainItem;
    }

    public void setVLastMaintainItem(String VLastMaintainItem) {
        this.VLastMaintainItem = VLastMaintainItem;
    }

    public String getVLastMileage() {
        return VLastMileage;
    }

    public void setVLastMileage(String VLastMileage) {
        this.VLastMileage = VLastMileage;
    }

    public String getVLastTime() {
        return VLastTime;
    }

    public void setVLastTime(String VLastTime) {
        this.VLastTime = VLastTime;
    }

    public String getVLastType() {
        return VLastType;
    }

    public void setVLastType(String VLastType) {
        this.VLastType = VLastType;
    }

    public String getVMaintainId() {
        return VMaintainId;
    }

    public void setVMaintainId(String VMaintainId) {
        this.VMaintainId = VMaintainId;
    }

    public String getVNextMileage() {
        return VNextMileage;
    }

    public void setVNextMileage(String VNextMileage) {
        this.VNextMileage = VNextMileage;
    }

    public String getVNextTime() {
        return VNextTime;
    }

    public void setVNextTime(String VNextTime) {
        this.VNextTime = VNextTime;
    }

    public String getVNextType() {
        return VNextType;
    }

    public void setVNextType(String VNextType) {
        this.VNextType = VNextType;
    }
}
