/*
 * Pairs a device code with its list of UserInfo entries, mapped from the JSON keys CDevCde and
 * Users, and usable with Java serialization.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class DtuUserInfo implements Serializable{

	@JsonProperty("CDevCde")
	private String CDevCde;
	@JsonProperty("Users")
	private List<UserInfo> Users;
	public String getCDevCde() {
		return CDevCde;
	}
	public void setCDevCde(String cDevCde) {
		CDevCde = cDevCde;
	}
	public List<UserInfo> getUsers() {
		return Users;
	}
	public void setUsers(List<UserInfo> users) {
		Users = users;
	}
	
	
}
