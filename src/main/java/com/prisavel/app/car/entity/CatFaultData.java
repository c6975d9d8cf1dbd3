/*
 * Models one entry of CarFaultDetailsApi's faultInfo list, with Jackson binding snake-case keys
 * such as fault_code, spn_code and recom_good to camel-case fields. Besides the fault code,
 * description, phenomenon, type, theory, reason and the FMI, flash and SPN codes, it carries
 * repair advice, spare parts, recommended goods and an update time, all as strings. selectGoodsNum
 * is the one field without @JsonProperty and the only int, so it defaults to 0.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class CatFaultData implements Serializable {

    /**
     * Fixed serialization id; changing it makes objects serialized before the change fail to
     * deserialize. Because this class sits inside CarFaultDetailsApi's list, the id also matters
     * whenever that parent object is serialized.
     */
    private static final long serialVersionUID = 7247714666080613253L;
    @JsonProperty("fault_code")
    private String faultCode;
    @JsonProperty("fault_desc")
    private String faultDesc;
    @JsonProperty("fault_phenom")
    private String faultPhenom;
    @JsonProperty("fault_type")
    private String faultType;
    @JsonProperty("fault_theory")
    private String faultTheory;
    @JsonProperty("fault_reason")
    private String faultReason;
    @JsonProperty("fmi_code")
    private String fmiCode;
    @JsonProperty("flash_code")
    private String flashCode;
    @JsonProperty("recom_good")
    private String recomGood;
    @JsonProperty("repair_advise")
    private String repairAdvise;
    @JsonProperty("spare_parts")
    private String spareParts;
    @JsonProperty("spn_code")
    private String spnCode;
    @JsonProperty("update_time")
    private String updateTime;
    private int selectGoodsNum;

    public int getSelectGoodsNum() {
        return selectGoodsNum;
    }

    public void setSelectGoodsNum(int selectGoodsNum) {
        this.selectGoodsNum = selectGoodsNum;
    }

    /**
     * Each accessor uses the camel-case Java name while the field annotation keeps the wire key,
     * so getFaultCode's value is serialized as fault_code.
     */
    public String getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    public String getFaultDesc() {
        return faultDesc;
    }

    public void setFaultDesc(String faultDesc) {
        this.faultDesc = faultDesc;
    }

    public String getFaultPhenom() {
        return faultPhenom;
    }

    public void setFaultPhenom(String faultPhenom) {
        this.faultPhenom = faultPhenom;
    }

    public String getFaultReason() {
        return faultReason;
    }

    public void setFaultReason(String faultReason) {
        this.faultReason = faultReason;
    }

    public String getFaultTheory() {
        return faultTheory;
    }

    public void setFaultTheory(String faultTheory) {
        this.faultTheory = faultTheory;
    }

    public String getFaultType() {
        return faultType;
    }

    public void setFaultType(String faultType) {
        this.faultType = faultType;
    }

    public String getFlashCode() {
        return flashCode;
    }

    public void setFlashCode(String flashCode) {
        this.flashCode = flashCode;
    }

    public String getFmiCode() {
        return fmiCode;
    }

    public void setFmiCode(String fmiCode) {
        this.fmiCode = fmiCode;
    }

    public String getRecomGood() {
        return recomGood;
    }

    public void setRecomGood(String recomGood) {
        this.recomGood = recomGood;
    }

    public String getRepairAdvise() {
        return repairAdvise;
    }

    public void setRepairAdvise(String repairAdvise) {
        this.repairAdvise = repairAdvise;
    }

    public String getSpareParts() {
        return spareParts;
    }

    public void setSpareParts(String spareParts) {
        this.spareParts = spareParts;
    }

    public String getSpnCode() {
        return spnCode;
    }

    public void setSpnCode(String spnCode) {
        this.spnCode = spnCode;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
