/*
 * Keeps only the spn/fmi pair and, through DBEntity, its row id. Fault carries the same two keys
 * with the matching descriptive text.
 */
package com.prisavel.app.car.entity;

/**
 * An spn/fmi fault pair reported by the OBD box, kept in the fault_info table.
 */
public class FaultInfo extends DBEntity {

    private String spn;

    private String fmi;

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
}
