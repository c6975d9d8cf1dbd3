/*
 * Collects a device's diagnosis summary: type and time window as strings, a gather count, and
 * mileage, fuel, drive time and speed totals as boxed numbers, plus four lists of health entries,
 * faults, engine faults and DriveReportInfo records. It declares Parcelable, with describeContents
 * reporting no file descriptors.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * @description 一周驾驶情况Bean
 */
public class HealthDriveData implements Parcelable {
	private String dtuId;
	/**
	 * The diagnosis type stays a raw string; DiagnoseType.parse can map it, returning Unknown for
	 * unmatched text.
	 */
	private String diagnoseType;
	private String beginTime;
	private String endTime;
	/**
	 * Numbers are boxed so a missing value stays null instead of 0; callers must check before
	 * unboxing or doing arithmetic, or a NullPointerException follows.
	 */
	private Integer gatherNum;
	private Float totMileage;
	private Float totOilWear;
	/**
	 * Drive time is an Integer here, unlike the string drive time in DiagnosticDetail, so
	 * converting between the two needs explicit parsing.
	 */
	private Integer totDriveTime;
	private Float avgSpeed;

	/**
	 * Each list uses its own element type; all start null, and the setters keep the caller's
	 * reference without copying.
	 */
	private List<CarHealthInfomation> healthList;
	private List<CarFaultInfo> faultList;
	private List<EngineFault> engineFaultList;
	private List<DriveReportInfo> driveInfoList;

	public String getDtuId() {
		return dtuId;
	}

	public void setDtuId(String dtuId) {
		this.dtuId = dtuId;
	}

	public String getDiagnoseType() {
		return diagnoseType;
	}

	public void setDiagnoseType(String diagnoseType) {
		this.diagnoseType = diagnoseType;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public Integer getGatherNum() {
		return gatherNum;
	}

	public void setGatherNum(Integer gatherNum) {
		this.gatherNum = gatherNum;
	}

	public Float getTotMileage() {
		return totMileage;
	}

	public void setTotMileage(Float totMileage) {
		this.totMileage = totMileage;
	}

	public Float getTotOilWear() {
		return totOilWear;
	}

	public void setTotOilWear(Float totOilWear) {
		this.totOilWear = totOilWear;
	}

	public Integer getTotDriveTime() {
		return totDriveTime;
	}

	public void setTotDriveTime(Integer totDriveTime) {
		this.totDriveTime = totDriveTime;
	}

	public Float getAvgSpeed() {
		return avgSpeed;
	}

	public void setAvgSpeed(Float avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public List<CarHealthInfomation> getHealthList() {
		return healthList;
	}

	public void setHealthList(List<CarHealthInfomation> healthList) {
		this.healthList = healthList;
	}

	public List<CarFaultInfo> getFaultList() {
		return faultList;
	}

	public void setFaultList(List<CarFaultInfo> faultList) {
		this.faultList = faultList;
	}

	public List<EngineFault> getEngineFaultList() {
		return engineFaultList;
	}

	public void setEngineFaultList(List<EngineFault> engineFaultList) {
		this.engineFaultList = engineFaultList;
	}

	public List<DriveReportInfo> getDriveInfoList() {
		return driveInfoList;
	}

	public void setDriveInfoList(List<DriveReportInfo> driveInfoList) {
		this.driveInfoList = driveInfoList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
