/*
 * Holds fuel and driving figures for one period: mileage, average fuel use, average speed and a
 * comparison value as floats, plus time range, drive time, date and status texts as strings. Each
 * field is read and written only through its own accessor, with no derived values computed here.
 */
package com.prisavel.app.car.entity;

public class FuelConsumption {

	private float mileage;
	private float avg_fuel;
	private float avg_speed;
	/**
	 * Like the other float fields, oil_compare reads 0 when unset, which cannot be told apart from
	 * a real zero.
	 */
	private float oil_compare;
	private String begin_time;
	private String end_time;
	private String drivetime;
	private String drivie_date;
	private String drivie_time;
	/**
	 * maybeAbn and tipInfo are free text passed through unchanged.
	 */
	private String maybeAbn;
	private String tipInfo;
	
	public String getMaybeAbn() {
		return maybeAbn;
	}

	public void setMaybeAbn(String maybeAbn) {
		this.maybeAbn = maybeAbn;
	}

	public String getTipInfo() {
		return tipInfo;
	}

	public void setTipInfo(String tipInfo) {
		this.tipInfo = tipInfo;
	}

	public float getOil_compare() {
		return oil_compare;
	}

	public void setOil_compare(float oil_compare) {
		this.oil_compare = oil_compare;
	}

	public String getDrivie_time() {
		return drivie_time;
	}

	public void setDrivie_time(String drivie_time) {
		this.drivie_time = drivie_time;
	}

	public String getDrivie_date() {
		return drivie_date;
	}

	public void setDrivie_date(String drivie_date) {
		this.drivie_date = drivie_date;
	}

	public float getMileage() {
		return mileage;
	}

	public void setMileage(float mileage) {
		this.mileage = mileage;
	}

	public String getDrivetime() {
		return drivetime;
	}

	public void setDrivetime(String drivetime) {
		this.drivetime = drivetime;
	}


	public float getAvg_fuel() {
		return avg_fuel;
	}

	public void setAvg_fuel(float avg_fuel) {
		this.avg_fuel = avg_fuel;
	}

	public float getAvg_speed() {
		return avg_speed;
	}

	/**
	 * The parameter named avg_spped still assigns avg_speed, so this setter and getAvg_speed stay
	 * paired.
	 */
	public void setAvg_speed(float avg_spped) {
		this.avg_speed = avg_spped;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getBegin_time() {
		return begin_time;
	}

	public void setBegin_time(String begin_time) {
		this.begin_time = begin_time;
	}

}
