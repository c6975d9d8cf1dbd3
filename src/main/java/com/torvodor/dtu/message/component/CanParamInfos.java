/*
 * Carries five readings as Strings, each with a getter and setter that store and return the value
 * unchanged; nothing parses, checks or converts the text, and any field never set reads back as
 * null.
 */
package com.torvodor.dtu.message.component;

public class CanParamInfos {
    /**
     * The field names keep their mixed case and underscores, and each accessor name repeats one
     * after get or set, so a rename must change the field and both accessors together.
     */
    private  String  BATT_Value_J1939;
    private  String  AMBP_Value_J1939;
    private  String  ACCP_Value_J1939;
    private  String  OILP_Value_J1939;
    private  String  FUELC_Value1_J1939;

    public String getBATT_Value_J1939() {
        return BATT_Value_J1939;
    }

    public void setBATT_Value_J1939(String BATT_Value_J1939) {
        this.BATT_Value_J1939 = BATT_Value_J1939;
    }

    public String getAMBP_Value_J1939() {
        return AMBP_Value_J1939;
    }

    public void setAMBP_Value_J1939(String AMBP_Value_J1939) {
        this.AMBP_Value_J1939 = AMBP_Value_J1939;
    }

    public String getACCP_Value_J1939() {
        return ACCP_Value_J1939;
    }

    public void setACCP_Value_J1939(String ACCP_Value_J1939) {
        this.ACCP_Value_J1939 = ACCP_Value_J1939;
    }

    public String getOILP_Value_J1939() {
        return OILP_Value_J1939;
    }

    public void setOILP_Value_J1939(String OILP_Value_J1939) {
        this.OILP_Value_J1939 = OILP_Value_J1939;
    }

    public String getFUELC_Value1_J1939() {
        return FUELC_Value1_J1939;
    }

    public void setFUELC_Value1_J1939(String FUELC_Value1_J1939) {
        this.FUELC_Value1_J1939 = FUELC_Value1_J1939;
    }
}
