/*
 * Holds one evaluation of a service point as plain fields with getters and setters, and moves it
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must keep
 * the same field order, because a Parcel is read back in sequence with no field names. CREATOR is
 * the entry point the platform calls to rebuild single instances and arrays.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * CDS-服务点-评价表
 */
public class ServiceEvalutionVo implements Parcelable {
     
    /**
	 * 评价-预约编号
	 */
	private String reserveId;
	/**
	 * 评价-技术水平
	 */
	private Integer serviceSkill;
	/**
	 * 评价-服务态度
	 */
	private Integer serviceAttitude;
	/**
	 * 评价-及时性
	 */
	private Integer serviceTimeLiness;
	/**
	 * 评价-车源
	 */
	private Integer stockFull;
	/**
	 * 评价-评价人
	 */
	private String evalPerson;
	/**
	 * 评价-联系电话
	 */
	private String linkPhone;
	/**
	 * 评价-评价时间
	 */
	private Date evalTime;
	/**
	 * 服务站编码
	 */
	private String stationCode;

	
	
	public String getReserveId() {
		return reserveId;
	}
	public void setReserveId(String reserveId) {
		this.reserveId = reserveId;
	}
	public Integer getServiceSkill() {
		return serviceSkill;
	}
	public void setServiceSkill(Integer serviceSkill) {
		this.serviceSkill = serviceSkill;
	}
	public Integer getServiceAttitude() {
		return serviceAttitude;
	}
	public void setServiceAttitude(Integer serviceAttitude) {
		this.serviceAttitude = serviceAttitude;
	}
	public Integer getServiceTimeLiness() {
		return serviceTimeLiness;
	}
	public void setServiceTimeLiness(Integer serviceTimeLiness) {
		this.serviceTimeLiness = serviceTimeLiness;
	}
	public Integer getStockFull() {
		return stockFull;
	}
	public void setStockFull(Integer stockFull) {
		this.stockFull = stockFull;
	}
	public String getEvalPerson() {
		return evalPerson;
	}
	public void setEvalPerson(String evalPerson) {
		this.evalPerson = evalPerson;
	}
	public String getLinkPhone() {
		return linkPhone;
	}
	public void setLinkPhone(String linkPhone) {
		this.linkPhone = linkPhone;
	}
	public Date getEvalTime() {
		return evalTime;
	}
	public void setEvalTime(Date evalTime) {
		this.evalTime = evalTime;
	}
	
	public String getStationCode() {
        return stationCode;
    }
	
	public void setStationCode(String stationCode) {
        this.stationCode = stationCode;
    }
	
	/**
	 * Returning 0 declares that none of the flattened fields are file descriptors.
	 */
	@Override
    public int describeContents() {
        return 0;
    }
	/**
	 * The Integer ratings go through writeValue so that null survives the round trip, because
	 * writeInt would unbox the value and throw on null.
	 */
	@Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.reserveId);
        dest.writeValue(this.serviceSkill);
        dest.writeValue(this.serviceAttitude);
        dest.writeValue(this.serviceTimeLiness);
        dest.writeValue(this.stockFull);
        dest.writeString(this.evalPerson);
        dest.writeString(this.linkPhone);
        // A null evalTime is written as -1 milliseconds, and the Parcel constructor turns -1 back
        // into null.
        dest.writeLong(this.evalTime != null ? this.evalTime.getTime() : -1);
        dest.writeString(this.stationCode);
    }
    public ServiceEvalutionVo() {
    }
    /**
     * Reads the fields in exactly the order writeToParcel wrote them, so a new field must go at
     * the same position in both methods or every later value shifts.
     */
    protected ServiceEvalutionVo(Parcel in) {
        this.reserveId = in.readString();
        this.serviceSkill = (Integer) in.readValue(Integer.class.getClassLoader());
        this.serviceAttitude = (Integer) in.readValue(Integer.class.getClassLoader());
        this.serviceTimeLiness = (Integer) in.readValue(Integer.class.getClassLoader());
        this.stockFull = (Integer) in.readValue(Integer.class.getClassLoader());
        this.evalPerson = in.readString();
        this.linkPhone = in.readString();
        // For example, a Date of 1000 ms is written as 1000 and rebuilt as new Date(1000), while a
        // null date arrives as -1 and stays null.
        long tmpEvalTime = in.readLong();
        this.evalTime = tmpEvalTime == -1 ? null : new Date(tmpEvalTime);
        this.stationCode = in.readString();
    }

    /**
     * Parcel and Intent extras use this to recreate objects, and newArray only allocates an array
     * of nulls of the requested size.
     */
    public static final Parcelable.Creator<ServiceEvalutionVo> CREATOR = new Parcelable.Creator<ServiceEvalutionVo>() {
        @Override
        public ServiceEvalutionVo createFromParcel(Parcel source) {
            return new ServiceEvalutionVo(source);
        }

        @Override
        public ServiceEvalutionVo[] newArray(int size) {
            return new ServiceEvalutionVo[size];
        }
    };
}
