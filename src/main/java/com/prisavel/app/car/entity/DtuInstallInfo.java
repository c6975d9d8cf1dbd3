/*
 * Holds a device status reply parsed by Jackson: a gather switch flag as text plus three
 * timestamps for the last online, GPS and gather events.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * @description 广播返回数据解析类
 */
public class DtuInstallInfo {

	@JsonProperty("gather_switch")
	private String gatherSwitch; //硬点状态 0.关闭 1.打开
	/**
	 * Jackson must be able to turn each incoming time value into a Date; absent keys leave the
	 * field null.
	 */
	@JsonProperty("online_time")
	private Date onlineTime; //上线时间
	@JsonProperty("gps_time")
	private Date gpsTime; //最近GPS时间
	@JsonProperty("gather_time")
	private Date gatherTime;//最近数采时间

	public String getGatherSwitch() {
		return gatherSwitch;
	}

	public void setGatherSwitch(String gatherSwitch) {
		this.gatherSwitch = gatherSwitch;
	}

	public Date getOnlineTime() {
		return onlineTime;
	}

	public void setOnlineTime(Date onlineTime) {
		this.onlineTime = onlineTime;
	}

	public Date getGpsTime() {
		return gpsTime;
	}

	public void setGpsTime(Date gpsTime) {
		this.gpsTime = gpsTime;
	}

	public Date getGatherTime() {
		return gatherTime;
	}

	public void setGatherTime(Date gatherTime) {
		this.gatherTime = gatherTime;
	}

}
