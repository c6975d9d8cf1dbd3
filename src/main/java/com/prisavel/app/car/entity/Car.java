/*
 * Describes one vehicle: province, region and brand number, owner, type and length info, purchase
 * and service history, the device fitted in it, its drivers and the current user's role. Equality
 * and hashing rest on the province, region and brand number plus the device number and password,
 * not on drivers or mileage. It is parceled field by field in a fixed order. When offered as a
 * choice through DialogUtils.SimpleSelect, it shows its stored whole brand.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.prisaren.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class Car implements DialogUtils.SimpleSelect, Parcelable {

	private String province;

	private String region;

	private String brandNum;

	private String owner;
	
	private String ownerName;

	/**
	 * 车辆类型
	 */
	private CarTypeInfo type;

	public String getBuyTime() {
		return buyTime;
	}

	public void setBuyTime(String buyTime) {
		this.buyTime = buyTime;
	}

	public String getLastbyTime() {
		return lastbyTime;
	}

	public void setLastbyTime(String lastbyTime) {
		this.lastbyTime = lastbyTime;
	}

	public int getTotalMileage() {
		return totalMileage;
	}

	public void setTotalMileage(int totalMileage) {
		this.totalMileage = totalMileage;
	}

	public int getLastbyMileage() {
		return lastbyMileage;
	}

	public void setLastbyMileage(int lastbyMileage) {
		this.lastbyMileage = lastbyMileage;
	}

	/**
	 * 车辆长度类型
	 */
	private CarLengthInfo length;

	/**
	 * 购买时间
	 */
	private String buyTime;

	/**
	 * 上次保养时间
	 */
	private String lastbyTime;

	/**
	 * 总里程
	 */
	private int totalMileage;

	/**
	 * 上次保养里程
	 */
	private int lastbyMileage;

	private String remark;

	/**
	 * 汽车上的设备编号
	 */
	private String deviceNum;
	
	/**
	 * 设备密码
	 */
	private String devicePassword;
	
	/**
	 * 驾驶员
	 */
	private List<Account> drivers = new ArrayList<Account>();

    /**
     * 全局唯一车牌号
     */
    private String wholeBrand;

    /**
     * 当前用户角色
     */
    private ManageRole role;
    
    /**
     * 车辆所有驾驶员个数
     */
    private int driversNum;

	/**
	 * Hash covers the same five fields that equals compares, so equal cars hash alike; owner,
	 * type, drivers and mileage play no part.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((brandNum == null) ? 0 : brandNum.hashCode());
		result = prime * result
				+ ((deviceNum == null) ? 0 : deviceNum.hashCode());
		result = prime * result
				+ ((devicePassword == null) ? 0 : devicePassword.hashCode());
		result = prime * result
				+ ((province == null) ? 0 : province.hashCode());
		result = prime * result + ((region == null) ? 0 : region.hashCode());
		return result;
	}

	/**
	 * Two cars match when brand number, device number, device password, province and region are
	 * all equal, with null matching only null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Car other = (Car) obj;
		if (brandNum == null) {
			if (other.brandNum != null)
				return false;
		} else if (!brandNum.equals(other.brandNum))
			return false;
		if (deviceNum == null) {
			if (other.deviceNum != null)
				return false;
		} else if (!deviceNum.equals(other.deviceNum))
			return false;
		if (devicePassword == null) {
			if (other.devicePassword != null)
				return false;
		} else if (!devicePassword.equals(other.devicePassword))
			return false;
		if (province == null) {
			if (other.province != null)
				return false;
		} else if (!province.equals(other.province))
			return false;
		if (region == null) {
			if (other.region != null)
				return false;
		} else if (!region.equals(other.region))
			return false;
		return true;
	}

	public String getProvince() {
		return province;
	}

	public String getRegion() {
		return region;
	}

	public String getBrandNum() {
		return brandNum;
	}

	public String getOwner() {
		return owner;
	}

	public CarTypeInfo getType() {
		return type;
	}

	public CarLengthInfo getLength() {
		return length;
	}

	public String getRemark() {
		return remark;
	}

	public String getDeviceNum() {
		return deviceNum;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setBrandNum(String brand) {
		this.brandNum = brand;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setType(CarTypeInfo type) {
		this.type = type;
	}

	public void setLength(CarLengthInfo length) {
		this.length = length;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setDeviceNum(String deviceNum) {
		this.deviceNum = deviceNum;
	}

	public String getDevicePassword() {
		return devicePassword;
	}

	public void setDevicePassword(String devicePassword) {
		this.devicePassword = devicePassword;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getWholeBrand() {
		// Uses the stored whole brand when it is non-empty; otherwise joins province, region and
		// brand number, e.g. "A", "B" and "123" give "AB123", and gives "" if any of the three is
		// null.
		return TextUtils.isEmpty(wholeBrand) ? ((province == null || region == null || brandNum == null) ? "" : (province.toString() + region.toString() + brandNum)) : wholeBrand;
	}
	
	public void setWholeBrand(String wholeBrand) {
		this.wholeBrand = wholeBrand;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of writes here must match the reads in CREATOR field for field; a new field
		// has to go in at the same position in both.
		dest.writeString(province);
		dest.writeString(region);
		dest.writeString(brandNum);
		dest.writeString(owner);
		dest.writeString(ownerName);
		// Nested parcelables are written with the return-value flag; each needs its own class
		// loader on read, as the creator supplies.
		dest.writeParcelable(type, PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(length, PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeInt(totalMileage);
		dest.writeInt(lastbyMileage);
		dest.writeString(lastbyTime);
		dest.writeString(remark);
		dest.writeString(deviceNum);
		dest.writeString(devicePassword);
		// drivers is written as a list and read back with readArrayList using Account's class
		// loader, so each driver goes through Account's own parcel format.
		dest.writeList(drivers);
		dest.writeString(buyTime);
		dest.writeString(wholeBrand);
		dest.writeParcelable(role, PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeInt(driversNum);
	}

	public static final Parcelable.Creator<Car> CREATOR = new Creator<Car>() {
		@Override
		public Car createFromParcel(Parcel source) {
			Car car = new Car();
			car.setProvince(source.readString());
			car.setRegion(source.readString());
			car.setBrandNum(source.readString());
			car.setOwner(source.readString());
			car.setOwnerName(source.readString());
			car.setType((CarTypeInfo) source.readParcelable(CarTypeInfo.class
					.getClassLoader()));
			car.setLength((CarLengthInfo) source
					.readParcelable(CarLengthInfo.class.getClassLoader()));
			car.setTotalMileage(source.readInt());
			car.setLastbyMileage(source.readInt());
			car.setLastbyTime(source.readString());
			car.setRemark(source.readString());
			car.setDeviceNum(source.readString());
			car.setDevicePassword(source.readString());
			car.setDrivers(source.readArrayList(Account.class.getClassLoader()));
			car.setBuyTime(source.readString());
			car.setWholeBrand(source.readString());
			car.setRole((ManageRole) source.readParcelable(ManageRole.class.getClassLoader()));
			car.setDriversNum(source.readInt());
			return car;
		}

		@Override
		public Car[] newArray(int size) {
			// Negative sizes give null.
			return size >= 0 ? new Car[size] : null;
		}
	};

	@Override
	public String get() {
		return wholeBrand;
	}

	public List<Account> getDrivers() {
		return drivers;
	}

	public void setDrivers(List<Account> driver) {
		this.drivers = driver;
	}
	
	/**
	 * Appends to whatever list drivers currently holds; driversNum is not updated here.
	 */
	public void addDriver(Account account) {
		this.drivers.add(account);
	}

	public ManageRole getRole() {
		return role;
	}

	public void setRole(ManageRole role) {
		this.role = role;
	}

	/**
	 * Kept apart from the drivers list and set only through its setter or the parcel, so it can
	 * differ from drivers.size().
	 */
	public int getDriversNum() {
		return driversNum;
	}

	public void setDriversNum(int driversNum) {
		this.driversNum = driversNum;
	}
	
}
