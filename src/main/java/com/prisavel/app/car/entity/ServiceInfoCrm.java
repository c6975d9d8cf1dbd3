/*
 * Read-only pair filled by Jackson from "servicePhone" and "logo". Without setters, both fields
 * stay null unless the JSON carries those keys.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Service (agent) contact info from the CRM (app_admin_info).
 */
public class ServiceInfoCrm {

    @JsonProperty("servicePhone")
    private String servicePhone;

    @JsonProperty("logo")
    private String logo;

    public String getServicePhone() {
        return servicePhone;
    }

    public String getLogo() {
        return logo;
    }
}
