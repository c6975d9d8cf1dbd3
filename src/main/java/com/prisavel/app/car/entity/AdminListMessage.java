/*
 * Holds one admin's chat summary (unread count, admin details and message records), read from the
 * JSON keys named below and passed between components by parcel. Instances sort first by whether
 * the admin is logged in, then by refresh time.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class AdminListMessage implements Parcelable, Comparable<AdminListMessage> {
    @JsonProperty("notReadCount")
    private int notReadCount;
    @JsonProperty("adminInfo")
    private AdminInfo adminInfo;
    @JsonProperty("records")
    private List<ServiceChatMessage> records;
    @JsonProperty("isAdminLogin")
    private boolean isAdminLog;
    
    /**
     * Defaults to the moment of creation; the parcel constructor overwrites it with the value that
     * was sent.
     */
    private long refreshTime = System.currentTimeMillis();
    
    public AdminListMessage() {}

    @Override
    public int compareTo(AdminListMessage r) {
    	if (r == null) return 1;
        if (isAdminLog && !r.isAdminLog) return 1;
        if (!isAdminLog && r.isAdminLog) return -1;
    	return refreshTime > r.refreshTime ? 1 : (refreshTime < r.refreshTime ? -1 : 0);
    }
    
    public long getRefreshTime() {
    	return refreshTime;
    }
    
    public void setRefreshTime(long time) {
    	this.refreshTime = time;
    }
    
    public int getNotReadCount() {
        return notReadCount;
    }

    public void setNotReadCount(int notReadCount) {
        this.notReadCount = notReadCount;
    }

    public AdminInfo getAdminInfo() {
        return adminInfo;
    }

    public void setAdminInfo(AdminInfo adminInfo) {
        this.adminInfo = adminInfo;
    }

    public List<ServiceChatMessage> getRecords() {
        return records;
    }

    public void setRecords(List<ServiceChatMessage> records) {
        this.records = records;
    }

    public boolean getIsAdminLog() {
        return isAdminLog;
    }

    public void setIsAdminLog(boolean isAdminLog) {
        this.isAdminLog = isAdminLog;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// Field order here must match the reading order in the parcel constructor; the boolean
    	// travels as one byte, 1 for true.
    	dest.writeLong(refreshTime);
    	dest.writeInt(notReadCount);
    	dest.writeParcelable(adminInfo, flags);
    	dest.writeByte((byte) (isAdminLog ? 1 : 0));
    	dest.writeList(records);
    }

    protected AdminListMessage(Parcel in) {
    	refreshTime = in.readLong();
    	notReadCount = in.readInt();
    	adminInfo = in.readParcelable(AdminInfo.class.getClassLoader());
    	isAdminLog = in.readByte() != 0;
    	// records gets a fresh list before readList, because readList adds into an existing list
    	// rather than returning one.
    	records = new ArrayList<ServiceChatMessage>();
    	in.readList(records, ServiceChatMessage.class.getClassLoader());
    }

    public static final Parcelable.Creator<AdminListMessage> CREATOR = new Parcelable.Creator<AdminListMessage>() {
        public AdminListMessage createFromParcel(Parcel source) {
            return new AdminListMessage(source);
        }

        public AdminListMessage[] newArray(int size) {
            return new AdminListMessage[size];
        }
    };
}
