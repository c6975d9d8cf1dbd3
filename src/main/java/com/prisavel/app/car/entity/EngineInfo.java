/*
 * Holds descriptive data for one engine tied to a device id: online status, engine number, maker,
 * type, use and production date, all behind plain getters and setters.
 */
package com.prisavel.app.car.entity;

/**
 * @description 我的油机
 */
public class EngineInfo {
	private String dtuId;
	/**
	 * A primitive int, so an unset status reads as 0.
	 */
	private int onlineStatus;
	private String engineNo;
	private String manufactor;
	private String engineType;
	private String engineUse;
	/**
	 * The production date is kept as text with no parsing or format check.
	 */
	private String productDate;

	public String getDtuId() {
		return dtuId;
	}

	public void setDtuId(String dtuId) {
		this.dtuId = dtuId;
	}

	public int getOnlineStatus() {
		return onlineStatus;
	}

	public void setOnlineStatus(int onlineStatus) {
		this.onlineStatus = onlineStatus;
	}

	public String getEngineNo() {
		return engineNo;
	}

	public void setEngineNo(String engineNo) {
		this.engineNo = engineNo;
	}

	public String getManufactor() {
		return manufactor;
	}

	public void setManufactor(String manufactor) {
		this.manufactor = manufactor;
	}

	public String getEngineType() {
		return engineType;
	}

	public void setEngineType(String engineType) {
		this.engineType = engineType;
	}

	public String getEngineUse() {
		return engineUse;
	}

	public void setEngineUse(String engineUse) {
		this.engineUse = engineUse;
	}

	public String getProductDate() {
		return productDate;
	}

	public void setProductDate(String productDate) {
		this.productDate = productDate;
	}
}
