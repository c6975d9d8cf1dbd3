/*
 * Holds a notification message's fields, with the read state defaulting to UnRead and the type to
 * Unknown. Equality and hashing depend only on CMessageId, so two objects with the same id count
 * as the same message in sets and maps whatever their other fields hold. It moves between Android
 * components as a Parcelable whose writeToParcel and CREATOR must handle the same eleven values in
 * the same order.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MessageInfo extends DBEntity implements Parcelable {

    private String CMessageId;

    private String CTitle;

    private String CCnt;

    private Date TCrtTm;

    private String CDevCde;

    /**
     * 业务ID
     */
    private String CBusinessId;

    /**
     * 消息状态：Read/UnRead/Deleted/Unknown
     */
    private MessageInfoState messageState = MessageInfoState.UnRead;

    /** 消息归属用户 */
    private String owner;

    /**
     * 消息类型：0:未知、1:系统提醒、5:车辆绑定申请、6:车辆绑定申请验证、7:车辆解绑通知、8：订单客服回复
     * 11:维保提醒、12:故障提醒
     * 21:异响提醒、22:安全提醒、23:其它、31:订单通知
     */
    private MessageInfoType messageType = MessageInfoType.Unknown;

    private String CLcnNo;

    private String CUrl;

    public String getCMessageId() {
        return CMessageId;
    }

    public void setCMessageId(String cMessageId) {
        CMessageId = cMessageId;
    }

    public String getCTitle() {
        return CTitle;
    }

    public void setCTitle(String cTitle) {
        CTitle = cTitle;
    }

    public String getCCnt() {
        return CCnt;
    }

    public void setCCnt(String cCnt) {
        CCnt = cCnt;
    }

    public Date getTCrtTm() {
        return TCrtTm;
    }

    public void setTCrtTm(Date tCrtTm) {
        TCrtTm = tCrtTm;
    }

    public String getCBusinessId() {
        return CBusinessId;
    }

    public void setCBusinessId(String CBusinessId) {
        this.CBusinessId = CBusinessId;
    }

    public MessageInfoState getMessageState() {
        return messageState;
    }

    public void setMessageState(MessageInfoState messageState) {
        this.messageState = messageState;
    }

    public MessageInfoType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageInfoType messageType) {
        this.messageType = messageType;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCDevCde() {
        return CDevCde;
    }

    public void setCDevCde(String cDevCde) {
        CDevCde = cDevCde;
    }

    public String getCLcnNo() {
        return CLcnNo;
    }

    public void setCLcnNo(String CLcnNo) {
        this.CLcnNo = CLcnNo;
    }

    public String getCUrl() {
		return CUrl;
	}

	public void setCUrl(String cUrl) {
		CUrl = cUrl;
	}

	/**
	 * Uses only CMessageId: 31 * 1 plus the id's hash, so a null id gives 31 and every message
	 * with a null id shares that value.
	 */
	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((CMessageId == null) ? 0 : CMessageId.hashCode());
        return result;
    }

    /**
     * Matches hashCode: same exact class and equal CMessageId, with two null ids counting as
     * equal; all other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MessageInfo other = (MessageInfo) obj;
        if (CMessageId == null) {
            if (other.CMessageId != null)
                return false;
        } else if (!CMessageId.equals(other.CMessageId))
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes eleven values in a fixed order that createFromParcel reads back one for one, so a
     * write added or moved here without the same change below shifts every later value. The
     * creation Date is sent as epoch milliseconds.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.CMessageId);
        dest.writeString(this.CTitle);
        dest.writeString(this.CCnt);
        dest.writeLong(this.TCrtTm.getTime());
        dest.writeString(this.CDevCde);
        dest.writeString(this.CBusinessId);
        // A null state or type is written as an empty string, which the reader turns back into
        // null; otherwise the constant's name goes out, and valueOf accepts it on the way back.
        dest.writeString(this.messageState == null ? "" : this.messageState.toString());
        dest.writeString(this.CLcnNo);
        dest.writeString(this.CUrl);
        // Uses name(), not getCode(), so the Parcel holds "MaintenanceAlert" rather than "11".
        dest.writeString(this.messageType == null ? "" : this.messageType.name());
        dest.writeString(this.owner);
    }

    public MessageInfo() {
    }

    public static final Parcelable.Creator<MessageInfo> CREATOR = new Parcelable.Creator<MessageInfo>() {
        @Override
        public MessageInfo createFromParcel(Parcel source) {
            MessageInfo m = new MessageInfo();
            m.setCMessageId(source.readString());
            m.setCTitle(source.readString());
            m.setCCnt(source.readString());
            // Rebuilds the Date from the milliseconds that getTime wrote.
            m.setTCrtTm(new Date(source.readLong()));
            m.setCDevCde(source.readString());
            m.setCBusinessId(source.readString());
            String stateStr = source.readString();
            // An empty or null string becomes a null state, not the UnRead default: a message
            // written with state Read comes back Read, and one written with null comes back null.
            m.setMessageState(stateStr != null && stateStr.length() != 0 ? MessageInfoState
					.valueOf(stateStr) : null);
            m.setCLcnNo(source.readString());
            m.setCUrl(source.readString());
            String typeStr = source.readString();
            m.setMessageType(typeStr != null && typeStr.length() != 0 ? MessageInfoType
					.valueOf(typeStr) : null);
            m.setOwner(source.readString());
            return m;
        }

        @Override
        public MessageInfo[] newArray(int size) {
            return new MessageInfo[size];
        }
    };
}
