/*
 * Carries one ECU monitor software release as plain strings: the version, its time, a description
 * and a download URL. Nothing here parses, compares or checks them.
 */
package com.prisavel.app.car.entity;

/**
 * ECU monitor software version (carBizAction.queryEcumonitorVersion).
 */
public class SoftwareVersion {

    /**
     * Version text as sent by the server. It is compared with nothing here.
     */
    private String version;

    private String time;

    private String desc;

    private String url;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
