/*
 * Models one fault-detail payload for Jackson, whose @JsonProperty annotations bind the wire keys
 * to differently named Java fields. It is Serializable so the object can be passed as a whole.
 * Besides the fault time, SPN and FMI codes and fault type, it holds a list of vehicle ids read
 * from car_id and a nested list of CatFaultData entries, one per fault.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class CarFaultDetailsApi implements Serializable {

    private static final long serialVersionUID = 7247714666080613223L;
    @JsonProperty("fault_time")
    private String faultTime;
    @JsonProperty("spn_code")
    private String spnCoode;
    @JsonProperty("fmi_code")
    private String fmiCode;
    /**
     * The wire key car_id is bound to a list named licenseNo, so the JSON value must be an array
     * unless the mapper is set to accept single values as arrays.
     */
    @JsonProperty("car_id")
    private List<String> licenseNo;
    @JsonProperty("faultType")
    private String faultType;
    @JsonProperty("faultInfo")
    private List<CatFaultData> faultInfo;

    public String getFaultType() {
        return faultType;
    }

    public void setFaultType(String faultType) {
        this.faultType = faultType;
    }

    public String getFmiCode() {
        return fmiCode;
    }

    public void setFmiCode(String fmiCode) {
        this.fmiCode = fmiCode;
    }

    public String getSpnCoode() {
        return spnCoode;
    }

    public void setSpnCoode(String spnCoode) {
        this.spnCoode = spnCoode;
    }

    public List<String> getLicenseNo() {
        return licenseNo;
    }

    public void setLicenseNo(List<String> licenseNo) {
        this.licenseNo = licenseNo;
    }


    public List<CatFaultData> getFaultInfo() {
        return faultInfo;
    }

    public void setFaultInfo(List<CatFaultData> faultInfo) {
        this.faultInfo = faultInfo;
    }

    public String getFaultTime() {
        return faultTime;
    }

    public void setFaultTime(String faultTime) {
        this.faultTime = faultTime;
    }
}
