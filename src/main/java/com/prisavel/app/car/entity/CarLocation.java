/*
 * Extends CarTrack with address text, fault status, fault time and SIM id. It has setters only, so
 * a loader writes these extra fields.
 */
package com.prisavel.app.car.entity;

import java.util.Date;

/**
 * A car's current position: its track point plus address, fault state and SIM.
 */
public class CarLocation extends CarTrack {

    /**
     * Serializable through CarTrack, and also declared as version 1.
     */
    private static final long serialVersionUID = 1L;

    private String location;

    private int faultstatus;

    private Date faulttime;

    private String simId;

    public void setLocation(String location) {
        this.location = location;
    }

    public void setFaultstatus(int faultstatus) {
        this.faultstatus = faultstatus;
    }

    public void setFaulttime(Date faulttime) {
        this.faulttime = faulttime;
    }

    public void setSimId(String simId) {
        this.simId = simId;
    }
}
