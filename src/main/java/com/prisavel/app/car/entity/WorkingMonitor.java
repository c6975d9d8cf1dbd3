/*
 * Holds one snapshot of a monitored device's working data: its identifier, online status, gather
 * time, engine and fluid readings as floats, and a list of extra ECU id, name and value entries.
 * It has no logic; values are set and read through getters and setters.
 */
package com.prisavel.app.car.entity;

import java.util.List;

public class WorkingMonitor {

	private String dtuId;
	/**
	 * Primitive int and float fields default to 0, so an unset reading cannot be told apart from a
	 * real zero.
	 */
	private int onlineStatus;
	/**
	 * gatherTime is a plain string and is never parsed here, so its format depends on whoever sets
	 * it.
	 */
	private String gatherTime;
	private float oilUseRate;
	private float ecuRpm;
	private float speed;
	private float oilTemper;
	private float oilPressure;
	private float waterTemper;
	private float voltage;
	
	/**
	 * Stays null until setEcuDatas is called, and the setter stores the given list reference, so
	 * later changes to that list show through the getter.
	 */
	private List<EcuData> ecuDatas;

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

	public String getGatherTime() {
		return gatherTime;
	}

	public void setGatherTime(String gatherTime) {
		this.gatherTime = gatherTime;
	}

	public float getOilUseRate() {
		return oilUseRate;
	}

	public void setOilUseRate(float oilUseRate) {
		this.oilUseRate = oilUseRate;
	}

	public float getEcuRpm() {
		return ecuRpm;
	}

	public void setEcuRpm(float ecuRpm) {
		this.ecuRpm = ecuRpm;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getOilTemper() {
		return oilTemper;
	}

	public void setOilTemper(float oilTemper) {
		this.oilTemper = oilTemper;
	}

	public float getOilPressure() {
		return oilPressure;
	}

	public void setOilPressure(float oilPressure) {
		this.oilPressure = oilPressure;
	}

	public float getWaterTemper() {
		return waterTemper;
	}

	public void setWaterTemper(float waterTemper) {
		this.waterTemper = waterTemper;
	}

	public float getVoltage() {
		return voltage;
	}

	public void setVoltage(float voltage) {
		this.voltage = voltage;
	}

	public List<EcuData> getEcuDatas() {
		return ecuDatas;
	}

	public void setEcuDatas(List<EcuData> ecuDatas) {
		this.ecuDatas = ecuDatas;
	}

	/**
	 * As a static nested class it can be created without a WorkingMonitor instance, and because
	 * each value is a string, units and number parsing are left to the caller.
	 */
	public static class EcuData {
		private String id;
		private String name;
		private String value;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

	}
}
