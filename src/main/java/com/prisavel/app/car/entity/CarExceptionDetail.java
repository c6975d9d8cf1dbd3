/*
 * Carries one fault record as five string fields: a code, a description, a reason, handling advice
 * and recommended goods. Each field has a plain getter and setter with no checks and stays null
 * until set.
 */
package com.prisavel.app.car.entity;

public class CarExceptionDetail {

    private String fault_code;
    private String fault_desc;
    private String fault_reason;
    private String deal_advise;
    private String recomGood;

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
     * This field is camel-cased while the other four use underscores, so its accessor names follow
     * a different style.
     */
    public String getRecomGood() {
        return recomGood;
    }

    public void setRecomGood(String recomGood) {
        this.recomGood = recomGood;
    }
}
