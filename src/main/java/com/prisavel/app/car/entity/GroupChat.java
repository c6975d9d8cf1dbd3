/*
 * Describes a chat session as either a group or a private conversation, read from JSON and passed
 * between Android components as both Serializable and Parcelable. getGroupSessionKey builds a
 * string key from the customer id and the session id. writeToParcel and the Parcel constructor
 * must handle the seven fields in the same order, and CREATOR uses that constructor.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 群聊实体
 *
 */
public class GroupChat implements Serializable, Parcelable {
	/**
	 * Pins the serialization version so stored or sent instances stay readable while the fields
	 * keep compatible types.
	 */
	private static final long serialVersionUID = 1L;

	public static final int MSG_DELETE_BY_GROUP = 5003;// 被群主移除群聊
	public static final int MSG_ADD_BY_GROUP = 5004;// 被群主添加群聊

	@JsonProperty("returncode")
	private int messageCode;
	@JsonProperty("isGroup")
	private boolean isGroup;// true为群，否则是私聊
	@JsonProperty("groupAdminids")
	private List<Integer> adminIds;// 群管理员id
	@JsonProperty("idtIMSession")
	private int idtIMSession;// 私聊为自己的id，群聊为群主id
	@JsonProperty("adminid")
	private int groupMasterId;// 群主用户id，如果不是群，则为 0
	@JsonProperty("groupAdminid")
	private int groupAdminid; // 群conversationId , 私聊为0
	@JsonProperty("customerid")
	private String customerId;

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public int getGroupAdminid() {
		return groupAdminid;
	}

	public void setGroupAdminid(int groupAdminid) {
		this.groupAdminid = groupAdminid;
	}

	public int getMessageCode() {
		return messageCode;
	}

	public void setMessageCode(int messageCode) {
		this.messageCode = messageCode;
	}

	public int getGroupMasterId() {
		return groupMasterId;
	}

	public void setGroupMasterId(int groupMasterId) {
		this.groupMasterId = groupMasterId;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public List<Integer> getAdminIds() {
		return adminIds;
	}

	public void setAdminIds(List<Integer> adminIds) {
		this.adminIds = adminIds;
	}

	public int getIdtIMSession() {
		return idtIMSession;
	}

	public void setIdtIMSession(int idtIMSession) {
		this.idtIMSession = idtIMSession;
	}

	/**
	 * Returns null for a null chat or a null or empty customer id; otherwise joins the customer id
	 * and session with '#', so customer "c1" and session 42 give "c1#42".
	 */
	public static String getGroupSessionKey(GroupChat groupChat) {
		if (groupChat == null || TextUtils.isEmpty(groupChat.getCustomerId())) {
			return null;
		} else {
			return groupChat.getCustomerId() + "#" + groupChat.getIdtIMSession();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.messageCode);
		// The boolean is written as one byte, 1 for true and 0 for false; the reader treats any
		// nonzero byte as true.
		dest.writeByte(isGroup ? (byte) 1 : (byte) 0);
		dest.writeList(this.adminIds);
		dest.writeInt(this.idtIMSession);
		dest.writeInt(this.groupMasterId);
		dest.writeInt(this.groupAdminid);
		dest.writeString(this.customerId);
	}

	public GroupChat() {
	}

	protected GroupChat(Parcel in) {
		this.messageCode = in.readInt();
		this.isGroup = in.readByte() != 0;
		// A fresh ArrayList is created before readList because readList appends into an existing
		// list rather than allocating one.
		this.adminIds = new ArrayList<Integer>();
		in.readList(this.adminIds, Integer.class.getClassLoader());
		this.idtIMSession = in.readInt();
		this.groupMasterId = in.readInt();
		this.groupAdminid = in.readInt();
		this.customerId = in.readString();
	}

	public static final Parcelable.Creator<GroupChat> CREATOR = new Parcelable.Creator<GroupChat>() {
		@Override
		public GroupChat createFromParcel(Parcel source) {
			return new GroupChat(source);
		}

		@Override
		public GroupChat[] newArray(int size) {
			// Allocates an array of null slots of the requested size.
			return new GroupChat[size];
		}
	};
}
