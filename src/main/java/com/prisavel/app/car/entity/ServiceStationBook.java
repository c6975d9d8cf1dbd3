/*
 * Carries one service point booking made in the app: who booked it, the station, type, contact
 * details, vehicle, time, place, remark, source and channel. It also keeps flags for whether the
 * booking has a comment and is finished, plus the current status. Values come in through setters,
 * and the object passes between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor share a strict field order; a Parcel has no field names, so a mismatch silently
 * shifts every following value. Booleans travel as single bytes, and the appointment time travels
 * as milliseconds with -1 standing for null.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 服务点预约信息 CDS-预约录入-预约表（APP）
 *
 */
public class ServiceStationBook implements Parcelable {
     
    /**
	 * 预约编号
	 */
    private String reserveId;
	/**
	 * 预约人
	 */
    private String reservater;
	/**
	 * 服务点编号
	 */
    private String stationId;
	/**
	 * 预约人选择的服务点名称
	 */
	private String stationName;
	/**
	 * 预约类型
	 */
    private String appointmentType;
	/**
	 * 预约人姓名
	 */
    private String name;
	/**
	 * 预约人电话
	 */
    private String mobile;
	/**
	 * 微信号
	 */
    private String microSignal;
	/**
	 * 车辆编号（如果未绑定车辆那么为空）
	 */
    private String engineId;
	/**
	 * 预约时间
	 */
    private Date appointmentTime;
	/**
	 * 预约地点
	 */
    private String appointmentAdd;
	/**
	 * 备注
	 */
	private String remark;
	/**
	 * 来源(1:android,2:IOS)
	 */
	private Integer source;
	/**
	 * 预约渠道
	 */
	private String reservationType;
	
	/**
	 * Starts false, so a new booking counts as not yet commented until setHasComment(true) is
	 * called.
	 */
	private boolean hasComment = false;  //是否评价(0:未评价 1:已评价)
	
	/**
	 * Not initialised explicitly, so it defaults to false and a booking is not finished until
	 * setIsFnish(true) is called.
	 */
	private boolean isFnish;   //是否完成预约（按钮）

	/**
	 * Kept as a String, so status values are compared as text and no check limits them to the two
	 * listed values.
	 */
	private String currentStatus;  //0:预约状态，1:已完成

	public String getReserveId() {
		return reserveId;
	}

	public void setReserveId(String reserveId) {
		this.reserveId = reserveId;
	}

	public String getReservater() {
		return reservater;
	}

	public void setReservater(String reservater) {
		this.reservater = reservater;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}
	
	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getAppointmentType() {
		return appointmentType;
	}



	public void setAppointmentType(String appointmentType) {
		this.appointmentType = appointmentType;
	}



	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMicroSignal() {
		return microSignal;
	}

	public void setMicroSignal(String microSignal) {
		this.microSignal = microSignal;
	}

	public String getEngineId() {
		return engineId;
	}

	public void setEngineId(String engineId) {
		this.engineId = engineId;
	}

	public Date getAppointmentTime() {
		return appointmentTime;
	}

	public void setAppointmentTime(Date appointmentTime) {
		this.appointmentTime = appointmentTime;
	}

	public String getAppointmentAdd() {
		return appointmentAdd;
	}

	public void setAppointmentAdd(String appointmentAdd) {
		this.appointmentAdd = appointmentAdd;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Integer getSource() {
		return source;
	}

	public void setSource(Integer source) {
		this.source = source;
	}

	public String getReservationType() {
		return reservationType;
	}

	public void setReservationType(String reservationType) {
		this.reservationType = reservationType;
	}

	public boolean hasComment() {
		return hasComment;
	}

	public void setHasComment(boolean hasComment) {
		this.hasComment = hasComment;
	}

	public boolean isFnish() {
		return isFnish;
	}

	public void setIsFnish(boolean isFnish) {
		this.isFnish = isFnish;
	}

	public String getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}

	@Override
    public int describeContents() {
        return 0;
    }
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.reserveId);
		dest.writeString(this.reservater);
		dest.writeString(this.stationId);
		dest.writeString(this.stationName);
		dest.writeString(this.appointmentType);
		dest.writeString(this.name);
		dest.writeString(this.mobile);
		dest.writeString(this.microSignal);
		dest.writeString(this.engineId);
		// A null appointmentTime is written as -1, and the reading constructor maps -1 back to
		// null.
		dest.writeLong(this.appointmentTime != null ? this.appointmentTime.getTime() : -1);
		dest.writeString(this.appointmentAdd);
		dest.writeString(this.remark);
		// source is an Integer written with writeValue so null is preserved, because writeInt
		// would unbox it and throw on null.
		dest.writeValue(this.source);
		dest.writeString(this.reservationType);
		// Each boolean takes one byte, 1 for true and 0 for false, and the reader treats any
		// non-zero byte as true.
		dest.writeByte(this.hasComment ? (byte) 1 : (byte) 0);
		dest.writeByte(this.isFnish ? (byte) 1 : (byte) 0);
		dest.writeString(this.currentStatus);
	}

	public ServiceStationBook() {
	}

	/**
	 * Must read in the same sequence writeToParcel writes: nine strings, the time as a long, two
	 * strings, the source value, one string, two bytes and a final string.
	 */
	protected ServiceStationBook(Parcel in) {
		this.reserveId = in.readString();
		this.reservater = in.readString();
		this.stationId = in.readString();
		this.stationName = in.readString();
		this.appointmentType = in.readString();
		this.name = in.readString();
		this.mobile = in.readString();
		this.microSignal = in.readString();
		this.engineId = in.readString();
		// For example, a stored time of 1500 ms comes back as new Date(1500), and -1 comes back as
		// a null appointmentTime.
		long tmpAppointmentTime = in.readLong();
		this.appointmentTime = tmpAppointmentTime == -1 ? null : new Date(tmpAppointmentTime);
		this.appointmentAdd = in.readString();
		this.remark = in.readString();
		this.source = (Integer) in.readValue(Integer.class.getClassLoader());
		this.reservationType = in.readString();
		this.hasComment = in.readByte() != 0;
		this.isFnish = in.readByte() != 0;
		this.currentStatus = in.readString();
	}

    /**
     * The platform calls createFromParcel to rebuild a booking from a Parcel, and newArray only
     * allocates an empty array of the given size.
     */
    public static final Parcelable.Creator<ServiceStationBook> CREATOR = new Parcelable.Creator<ServiceStationBook>() {
        @Override
        public ServiceStationBook createFromParcel(Parcel source) {
            return new ServiceStationBook(source);
        }

        @Override
        public ServiceStationBook[] newArray(int size) {
            return new ServiceStationBook[size];
        }
    };
}
