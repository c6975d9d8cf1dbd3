/*
 * Adds a message ID and a fragment-state string to the DBEntity base and declares Parcelable; frag
 * stays a String holding codes such as "1".
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerMsg extends DBEntity implements Parcelable {

	/**
	 * 消息ID
	 */
	private String msgID;
	/**
	 * "Frag":"1" 1. 单片 2.分片收齐 3.分片未收齐
	 *
	 */
	private String frag;

	public String getMsgID() {
		return msgID;
	}

	public void setMsgID(String msgID) {
		this.msgID = msgID;
	}

	public String getFrag() {
		return frag;
	}

	public void setFrag(String frag) {
		this.frag = frag;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}
}
