/*
 * Pairs a region name with the link used to look up that region's violations, both kept as
 * strings.
 */
package com.prisavel.app.car.entity;

public class ViolationInfo {
	//地区名称
	private String type;
	//地区违章url
	private String violationURL;
	
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getViolationURL() {
		return violationURL;
	}
	public void setViolationURL(String violationURL) {
		this.violationURL = violationURL;
	}

}
