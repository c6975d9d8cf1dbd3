/*
 * Holds a user's profile fields, maps them to and from JSON with Jackson, and is marked
 * Serializable so it can also go through Java serialization.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 用户资料实体类
 */
public class UserInfo implements Serializable{

	@JsonProperty("CUcUserId")
	private String CUcUserId;
	
	@JsonProperty("CUcUserAccount")
	private String CUcUserAccount;
	
	@JsonProperty("CBindRole")
	private String CBindRole;
	
	@JsonProperty("CMob")
	private String CMob;

	@JsonProperty("CNickName")
	private String CNickName;
	
	@JsonProperty("CCnm")
	private String CCnm;

	public String getCUcUserId() {
		return CUcUserId;
	}

	public void setCUcUserId(String cUcUserId) {
		CUcUserId = cUcUserId;
	}
	
	public String getCUcUserAccount() {
		return CUcUserAccount;
	}

	public void setCUcUserAccount(String cUcUserAccount) {
		CUcUserAccount = cUcUserAccount;
	}

	public String getCBindRole() {
		return CBindRole;
	}

	public void setCBindRole(String cBindRole) {
		CBindRole = cBindRole;
	}

	public String getCMob() {
		return CMob;
	}

	public void setCMob(String cMob) {
		CMob = cMob;
	}

	public String getCNickName() {
		return CNickName;
	}

	public void setCNickName(String cNickName) {
		CNickName = cNickName;
	}

	public String getCCnm() {
		return CCnm;
	}

	public void setCCnm(String cCnm) {
		CCnm = cCnm;
	}
}
