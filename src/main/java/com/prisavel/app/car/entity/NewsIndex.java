/*
 * Holds one push's id and time as strings, plus the DBEntity row id. News items link to it by an
 * equal pushId string, compared as text.
 */
package com.prisavel.app.car.entity;

/**
 * One push of news: every News of the push carries this pushId.
 */
public class NewsIndex extends DBEntity {

    private String pushId;

    private String pushTime;

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getPushTime() {
        return pushTime;
    }

    public void setPushTime(String pushTime) {
        this.pushTime = pushTime;
    }
}
