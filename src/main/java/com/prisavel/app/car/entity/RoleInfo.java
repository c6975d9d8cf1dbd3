/*
 * Holds CDevCde, CLcnNo, the count NBindCount and a CRole of type ValueText, with plain getters
 * and setters.
 */
package com.prisavel.app.car.entity;

public class RoleInfo {
	
	private String CDevCde;
	private String CLcnNo;
	/**
	 * NBindCount is a boxed Integer, so it may be null.
	 */
	private Integer NBindCount;
	private ValueText CRole;
	public String getCDevCde() {
		return CDevCde;
	}
	public void setCDevCde(String cDevCde) {
		CDevCde = cDevCde;
	}
	public String getCLcnNo() {
		return CLcnNo;
	}
	public void setCLcnNo(String cLcnNo) {
		CLcnNo = cLcnNo;
	}
	public Integer getNBindCount() {
		return NBindCount;
	}
	public void setNBindCount(Integer nBindCount) {
		NBindCount = nBindCount;
	}
	public ValueText getCRole() {
		return CRole;
	}
	public void setCRole(ValueText cRole) {
		CRole = cRole;
	}
	
	
}
