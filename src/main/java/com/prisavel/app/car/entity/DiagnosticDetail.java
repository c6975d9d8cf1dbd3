/*
 * Holds one diagnosis result for a device: the diagnosis type and time window as strings, trip
 * totals as floats, peak readings as strings, and three lists of CarExceptionDetail entries. Every
 * member is a plain getter or setter over its field, with no validation or conversion between
 * them.
 */
package com.prisavel.app.car.entity;

import java.util.List;

public class DiagnosticDetail {
	private String deviceId;
	private String diagnose_type;
	private String begin_time;
	private String end_time;
	/**
	 * The three float totals start at 0 when never set, so a zero cannot be told apart from a
	 * missing value.
	 */
	private float tot_oilwear;
	private float avg_speed;
	private float tot_mileage;
	/**
	 * Drive time, peak rev and peak throttle are kept as text exactly as set; no numeric parsing
	 * happens here.
	 */
	private String tot_drivetime;
	private String max_rev;
	private String max_throttle;

	public String getMax_throttle() {
		return max_throttle;
	}

	public void setMax_throttle(String max_throttle) {
		this.max_throttle = max_throttle;
	}

	public String getMax_rev() {
		return max_rev;
	}

	public void setMax_rev(String max_rev) {
		this.max_rev = max_rev;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDiagnose_type() {
		return diagnose_type;
	}

	public void setDiagnose_type(String diagnose_type) {
		this.diagnose_type = diagnose_type;
	}

	public String getBegin_time() {
		return begin_time;
	}

	public void setBegin_time(String begin_time) {
		this.begin_time = begin_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public float getTot_mileage() {
		return tot_mileage;
	}

	public void setTot_mileage(float tot_mileage) {
		this.tot_mileage = tot_mileage;
	}

	public float getTot_oilwear() {
		return tot_oilwear;
	}

	public void setTot_oilwear(float tot_oilwear) {
		this.tot_oilwear = tot_oilwear;
	}

	public String getTot_drivetime() {
		return tot_drivetime;
	}

	public void setTot_drivetime(String tot_drivetime) {
		this.tot_drivetime = tot_drivetime;
	}

	public float getAvg_speed() {
		return avg_speed;
	}

	public void setAvg_speed(float avg_speed) {
		this.avg_speed = avg_speed;
	}

	public List<CarExceptionDetail> getHealthList() {
		return healthList;
	}

	public void setHealthList(List<CarExceptionDetail> healthList) {
		// The list reference passed in is stored as-is, so later changes made by the caller to
		// that list show through this object.
		this.healthList = healthList;
	}

	public List<CarExceptionDetail> getFaultList() {
		return faultList;
	}

	public void setFaultList(List<CarExceptionDetail> faultList) {
		this.faultList = faultList;
	}

	/**
	 * The list fields stay null until their setters run; readers should handle null as well as
	 * empty.
	 */
	private List<CarExceptionDetail> healthList;
	private List<CarExceptionDetail> faultList;
	
	private List<CarExceptionDetail> enginefaults;

	public List<CarExceptionDetail> getEnginefaults() {
		return enginefaults;
	}

	public void setEnginefaults(List<CarExceptionDetail> enginefaults) {
		this.enginefaults = enginefaults;
	}

}
