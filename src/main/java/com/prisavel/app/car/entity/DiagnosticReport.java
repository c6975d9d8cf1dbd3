/*
 * Describes a diagnosis request and its report status for one device, extending DBEntity. The
 * diagnosis type uses the DiagnoseType enum and the state uses DiagnoseState, while the counts and
 * the time window are plain fields set independently.
 */
package com.prisavel.app.car.entity;

import java.util.Date;

/**
 * 诊断报告实体类
 */
public class DiagnosticReport extends DBEntity {
	private String owner; // 诊断请求人
	private String diagnoseId;
	private DiagnoseType diagnoseType; // 抽样范围类型：立即抽样、按行驶时长抽样、按行驶里程抽样
	private String device; // 设备
	/**
	 * Nothing ties gatherNum to sampleNum; any bound between them must be kept by whoever sets
	 * them.
	 */
	private int sampleNum; // 总抽样数
	private int gatherNum; // 采集的数量
	private Date beginDate; // 诊断时间段的开始
	private Date endDate; // 诊断时间段的结束
	/**
	 * The state stays null until setState is called.
	 */
	private DiagnoseState state; // 报告状态

	public String getDiagnoseId() {
		return diagnoseId;
	}

	public String getDevice() {
		return device;
	}

	public int getSampleNum() {
		return sampleNum;
	}

	public int getGatherNum() {
		return gatherNum;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setDiagnoseId(String diagnoseId) {
		this.diagnoseId = diagnoseId;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setSampleNum(int sampleNum) {
		this.sampleNum = sampleNum;
	}

	public void setGatherNum(int gatherNum) {
		this.gatherNum = gatherNum;
	}

	/**
	 * The Date is stored by reference, so mutating it afterwards also changes this report's
	 * window.
	 */
	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public DiagnoseState getState() {
		return state;
	}

	public String getOwner() {
		return owner;
	}

	public void setState(DiagnoseState state) {
		this.state = state;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public DiagnoseType getDiagnoseType() {
		return diagnoseType;
	}

	public void setDiagnoseType(DiagnoseType diagnoseType) {
		this.diagnoseType = diagnoseType;
	}
}
