/*
 * Holds the descriptive text for one fault: the spn/fmi key, plus code, description, cause, spare
 * parts and repair advice. The row id comes from DBEntity. Every field is a plain mutable string
 * with no checks.
 */
package com.prisavel.app.car.entity;

/**
 * Fault description for one spn/fmi pair, kept in the fault table.
 */
public class Fault extends DBEntity {

    /**
     * spn and fmi are kept as strings, not numbers, so "100" and "0100" count as different values
     * here.
     */
    private String spn;

    private String fmi;

    private String faultCode;

    private String faultDesc;

    private String faultReason;

    private String spareParts;

    private String repairAdvise;

    public String getSpn() {
        return spn;
    }

    public void setSpn(String spn) {
        this.spn = spn;
    }

    public String getFmi() {
        return fmi;
    }

    public void setFmi(String fmi) {
        this.fmi = fmi;
    }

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

    public String getFaultReason() {
        return faultReason;
    }

    public void setFaultReason(String faultReason) {
        this.faultReason = faultReason;
    }

    public String getSpareParts() {
        return spareParts;
    }

    public void setSpareParts(String spareParts) {
        this.spareParts = spareParts;
    }

    public String getRepairAdvise() {
        return repairAdvise;
    }

    public void setRepairAdvise(String repairAdvise) {
        this.repairAdvise = repairAdvise;
    }
}
