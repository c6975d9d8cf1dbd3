/*
 * Carries one month's fuel statistics (mileage, fuel cost, average use per hundred km and oil
 * price) as plain fields with getters and setters.
 */
package com.prisavel.app.car.entity;

/**
 * 
 * 月-油耗统计 返回
 * 
 */

public class MonthOilwear {
	/** 行驶里程 */
	private float total_mileage;
	/** 油费总金额 */
	private int total_oilwear;
	/** 百公里均油量 */
	private float avg_oilwear;
	/** 品牌油价 */
	private float oil_rate;

	public float getTotal_mileage() {
		return total_mileage;
	}

	public void setTotal_mileage(float total_mileage) {
		this.total_mileage = total_mileage;
	}

	public int getTotal_oilwear() {
		return total_oilwear;
	}

	/**
	 * total_oilwear is an int while the other three values are float, so a fractional amount must
	 * be rounded or truncated by the caller before it is set.
	 */
	public void setTotal_oilwear(int total_oilwear) {
		this.total_oilwear = total_oilwear;
	}

	public float getAvg_oilwear() {
		return avg_oilwear;
	}

	public void setAvg_oilwear(float avg_oilwear) {
		this.avg_oilwear = avg_oilwear;
	}

	public float getOil_rate() {
		return oil_rate;
	}

	public void setOil_rate(float oil_rate) {
		this.oil_rate = oil_rate;
	}

}
