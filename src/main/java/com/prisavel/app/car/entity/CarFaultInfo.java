/*
 * Holds one fault entry as five string fields: the category code, description, reason, handling
 * opinion and repair advice. Each field has a plain getter and setter, with no checks.
 */
package com.prisavel.app.car.entity;

public class CarFaultInfo {

    /**
     * 故障类别编码
     */
    private String fault_code;
    /**
     * 故障描述
     */
    private String fault_desc;

    /**
     * 故障原因
     */
    private String fault_reason;

    /**
     * 处理意见
     */
    private String deal_advise;
    /**
     * 维修建议
     */
    private String recom_good;


    public String getFault_code() {
        return fault_code;
    }

    public void setFault_code(String fault_code) {
        this.fault_code = fault_code;
    }

    public String getFault_desc() {
        return fault_desc;
    }

    public void setFault_desc(String fault_desc) {
        this.fault_desc = fault_desc;
    }

    public String getFault_reason() {
        return fault_reason;
    }

    public void setFault_reason(String fault_reason) {
        this.fault_reason = fault_reason;
    }

    public String getDeal_advise() {
        return deal_advise;
    }

    public void setDeal_advise(String deal_advise) {
        this.deal_advise = deal_advise;
    }

    /**
     * This recommendation field keeps its underscore name, so its accessors are getRecom_good and
     * setRecom_good, unlike the camel-cased getRecomGood in CarExceptionDetail.
     */
    public String getRecom_good() {
        return recom_good;
    }

    public void setRecom_good(String recom_good) {
        this.recom_good = recom_good;
    }

}
