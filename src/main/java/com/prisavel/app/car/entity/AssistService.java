/*
 * Plain holder for one service contact: name, region, number, date, time, icon and imid, plus a
 * mutable online flag. Every field has a getter and setter, so any value can be changed after
 * construction.
 */
package com.prisavel.app.car.entity;

public class AssistService {
	private String serviceName;
	private String serviceRegion;
	private String serviceNumber;
	private String serviceDate;
	private String serviceTime;
	private String serviceIcon;
	private String imid;
	
	/**
	 * Not set by the constructor, so every new instance starts offline until setOnline is called.
	 */
	private boolean isOnline = false;

	/**
	 * All seven arguments are strings, so their order, the same as the fields above, is the only
	 * thing keeping each value in its right field.
	 */
	public AssistService(String serviceName, String serviceRegion, String serviceNumber, String serviceDate, String serviceTime, String serviceIcon, String imid) {
		this.serviceName = serviceName;
		this.serviceRegion = serviceRegion;
		this.serviceNumber = serviceNumber;
		this.serviceDate = serviceDate;
		this.serviceTime = serviceTime;
		this.serviceIcon = serviceIcon;
		this.imid = imid;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServiceRegion() {
		return serviceRegion;
	}

	public String getServiceNumber() {
		return serviceNumber;
	}

	public String getServiceDate() {
		return serviceDate;
	}

	public String getServiceTime() {
		return serviceTime;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setServiceRegion(String serviceRegion) {
		this.serviceRegion = serviceRegion;
	}

	public void setServiceNumber(String serviceNumber) {
		this.serviceNumber = serviceNumber;
	}

	public void setServiceDate(String serviceDate) {
		this.serviceDate = serviceDate;
	}

	public void setServiceTime(String serviceTime) {
		this.serviceTime = serviceTime;
	}

	public String getServiceIcon() {
		return serviceIcon;
	}

	public void setServiceIcon(String serviceIcon) {
		this.serviceIcon = serviceIcon;
	}

	public String getImid() {
		return imid;
	}

	public void setImid(String imid) {
		this.imid = imid;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}
	
	
}
