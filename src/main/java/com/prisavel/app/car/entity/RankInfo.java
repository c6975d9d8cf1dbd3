/*
 * Holds one diagnosis's fuel-saving and driving rank figures as boxed numbers, and declares itself
 * both Parcelable and Serializable.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 
 * 驾驶行为与节油排名
 * 
 */

public class RankInfo implements Parcelable, Serializable {

	/**
	 * Fixed Java serialization stream version; changing it makes instances serialized earlier fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = -3804752612431169804L;
	/**
	 * 诊断标识
	 */
	private String diagnoseId;

	/**
	 * 节油排名百分比
	 */
	private Integer oilRank;

	/**
	 * 超过的最多驾驶节油人百分比
	 */
	private Double oilAhead;

	/**
	 * 驾驶排名百分比
	 */
	private Integer driveRank;

	/**
	 * 超过的最优驾驶人百分比
	 */
	private Double driveAhead;

	public String getDiagnoseId() {
		return diagnoseId;
	}

	public void setDiagnoseId(String diagnoseId) {
		this.diagnoseId = diagnoseId;
	}

	/**
	 * The rank and ahead fields are boxed Integer and Double, so a missing value stays null, and
	 * unboxing it into int or double throws NullPointerException.
	 */
	public Integer getOilRank() {
		return oilRank;
	}

	public void setOilRank(Integer oilRank) {
		this.oilRank = oilRank;
	}

	public Double getOilAhead() {
		return oilAhead;
	}

	public void setOilAhead(Double oilAhead) {
		this.oilAhead = oilAhead;
	}

	public Integer getDriveRank() {
		return driveRank;
	}

	public void setDriveRank(Integer driveRank) {
		this.driveRank = driveRank;
	}

	public Double getDriveAhead() {
		return driveAhead;
	}

	public void setDriveAhead(Double driveAhead) {
		this.driveAhead = driveAhead;
	}

	/**
	 * Zero reports that no file descriptors are carried.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
