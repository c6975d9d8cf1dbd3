/*
 * Holds a service point record as strings with getters and setters and no logic: its id, image
 * link, name, remark, phone, opening and weekend times, audit users and times, and a display flag.
 */
package com.prisavel.app.car.entity;

public class ServiceName {

	// 编号
	private String CImId;
	// 图片链接
	private String CImgUrl;
	// 服务点名称
	private String CCnm;
	// 评论
	private String CRmk;
	// 联系电话
	private String CTel;
	// 开始时间
	private String CBenTm;
	// 结束时间
	private String CEndTm;
	// 周末时间
	private String CWeekTm;
	// 创建人
	private String CCrtCde;
	// 更新人
	private String CUpdCde;
	// 创建时间
	private String TCrtTm;
	// 更新时间
	private String TUpdTm;
	// 是否显示
	private String isShow;
	
	
	/**
	 * The times are kept as raw strings with no parsing or format check here, so callers must
	 * interpret them.
	 */
	public String getCBenTm() {
		return CBenTm;
	}

	/**
	 * The parameter starts in lower case, so the plain assignment targets the field without
	 * needing this.
	 */
	public void setCBenTm(String cBenTm) {
		CBenTm = cBenTm;
	}

	public String getCCnm() {
		return CCnm;
	}

	public void setCCnm(String cCnm) {
		CCnm = cCnm;
	}

	public String getCCrtCde() {
		return CCrtCde;
	}

	public void setCCrtCde(String cCrtCde) {
		CCrtCde = cCrtCde;
	}

	public String getCEndTm() {
		return CEndTm;
	}

	public void setCEndTm(String cEndTm) {
		CEndTm = cEndTm;
	}

	public String getCImId() {
		return CImId;
	}

	public void setCImId(String cImId) {
		CImId = cImId;
	}

	public String getCImgUrl() {
		return CImgUrl;
	}

	public void setCImgUrl(String cImgUrl) {
		CImgUrl = cImgUrl;
	}

	public String getCRmk() {
		return CRmk;
	}

	public void setCRmk(String cRmk) {
		CRmk = cRmk;
	}

	public String getCTel() {
		return CTel;
	}

	public void setCTel(String cTel) {
		CTel = cTel;
	}

	public String getCUpdCde() {
		return CUpdCde;
	}

	public void setCUpdCde(String cUpdCde) {
		CUpdCde = cUpdCde;
	}

	public String getCWeekTm() {
		return CWeekTm;
	}

	public void setCWeekTm(String cWeekTm) {
		CWeekTm = cWeekTm;
	}

	public String getTCrtTm() {
		return TCrtTm;
	}

	public void setTCrtTm(String tCrtTm) {
		TCrtTm = tCrtTm;
	}

	public String getTUpdTm() {
		return TUpdTm;
	}

	public void setTUpdTm(String tUpdTm) {
		TUpdTm = tUpdTm;
	}

	/**
	 * isShow is a String rather than a boolean, so whatever value is supplied is kept unchanged,
	 * and nothing here decides which value means shown.
	 */
	public String getIsShow() {
		return isShow;
	}

	public void setIsShow(String isShow) {
		this.isShow = isShow;
	}

}
