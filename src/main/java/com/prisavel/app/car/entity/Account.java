/*
 * Holds a user account and the devices it is linked to, each device mapped to the account's role
 * on it. Lookups by device id scan the roles map and take the first device whose getDeviceId
 * equals the given id. They return false or null when the map is null, empty or has no match.
 * Identity rests on accountNum alone, and parceling carries only the real name, nickname, gender
 * and account number.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Account implements Parcelable, Serializable{
	
	private static final long serialVersionUID = -5744219941317031835L;

	public static final Parcelable.Creator<Account> CREATOR = new Creator<Account>() {
		@Override
		public Account createFromParcel(Parcel source) {
			Account account = new Account();
			account.setRealName(source.readString());
			account.setNiceName(source.readString());
			String gender = source.readString();
			// Gender crosses the parcel as its name, with an empty string standing for null; any
			// other non-empty name goes to Gender.valueOf.
			account.setGender((gender == null || gender.length() == 0) ? null : Gender.valueOf(gender));
			account.setAccountNum(source.readString());
			return account;
		}
		
		@Override
		public Account[] newArray(int size) {
			// Negative sizes yield null rather than an array.
			return size >= 0 ? new Account[size] : null;
		}
	};

	private Gender gender;
	
	private String realName;
	
	private String niceName;
	
	private String accountNum;
	
	private String portrait;
	
	private String ucUserId;

	/** The chat password that the server gives at login. */
	private String imPassword;
	
	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String username) {
		this.realName = username;
	}
	
	public void setNiceName(String niceName) {
		this.niceName = niceName;
	}
	
	public String getNiceName() {
		return this.niceName;
	}

	public String getAccountNum() {
		return accountNum;
	}

	public void setAccountNum(String accountNum) {
		this.accountNum = accountNum;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getUcUserId() {
		return ucUserId;
	}

	public String getImPassword() {
		return imPassword;
	}

	public void setImPassword(String imPassword) {
		this.imPassword = imPassword;
	}

	public void setUcUserId(String ucUserId) {
		this.ucUserId = ucUserId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(realName);
		dest.writeString(niceName);
		dest.writeString(gender == null ? "" : gender.toString());
		dest.writeString(accountNum);
	}
	
	/**
	 * Hash and equality use only accountNum, so two accounts with the same number are
	 * interchangeable in sets and maps even when names or roles differ.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((accountNum == null) ? 0 : accountNum.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Account other = (Account) obj;
		if (accountNum == null) {
			if (other.accountNum != null)
				return false;
		} else if (!accountNum.equals(other.accountNum))
			return false;
		return true;
	}

	public void setRoles(Map<Device, Role> roles) {
		this.roles = roles;
	}
	
    /**
     * Starts empty, but setRoles may replace it with null, which is why every lookup below checks
     * for null first.
     */
    private Map<Device, Role> roles = new HashMap<Device, Role>();
	
	public Map<Device, Role> getRoles() {
		return roles;
	}

	public boolean hasRole(Role role) {
		if (roles == null || roles.isEmpty()) {
			return false;
		}
		for (Map.Entry<Device, Role> entry : roles.entrySet()) {
			// Role values are enum constants, so identity comparison is enough.
			if (entry.getValue() == role) {
				return true;
			}
		}
		return false;
	}

	public boolean isAdminOf(String deviceNum) {
		if (roles == null || roles.size() == 0) {
			return false;
		}
		for (Map.Entry<Device, Role> entry : roles.entrySet()) {
			if(entry.getKey().getDeviceId().equals(deviceNum)) {
				// Answers for the first matching device only: true if its role is Owner, false for
				// Driver, Admin or Etc.
				return entry.getValue() == Role.Owner;
			}
		}
		return false;
	}
	
	public static enum Role {
		
		Owner(1),
		Driver(2),
		Admin(3),
		Etc(9);
		
		private int value;
		
		Role(int value) {
			this.value = value;
		}
		
		public int value() {
			return value;
		}
		
		/**
		 * Maps a numeric code back to its role, e.g. 2 gives Driver; any code with no match, such
		 * as 5, gives Etc.
		 */
		public static Role fromValue(int value) {
			for (Role role : Role.values()) {
				if (role.value == value) {
					return role;
				}
			}
			return Etc;
		}

	}
	
	public Device getDevice(String deviceNum) {
		if(roles == null || roles.size() == 0) {
			return null;
		}
		for(Device device : roles.keySet()) {
			if(device.getDeviceId().equals(deviceNum)) {
				return device;
			}
		}
		return null;
	}

	public String getDevType(String deviceNum) {
		if(roles == null || roles.size() == 0) {
			return null;
		}
		for(Map.Entry<Device, Role> entry : roles.entrySet()) {
			if(entry.getKey().getDeviceId().equals(deviceNum)) {
				return entry.getKey().getDeviceType();
			}
		}
		return null;
	}

    public enum DevType {
    	G6("G6"), A3("A3"), Q1("Q1"), Q2("Q2"), E3("E3"), E6("E6"), G1("G1");
    	DevType(String type){
    		this.type = type;
    	}
    	private String type;
    	
    	/**
    	 * Looks up by constant name; a null or unknown name, e.g. "X9", makes valueOf throw, and
    	 * the catch returns Q1.
    	 */
    	public static DevType getType(String type){
    		try {
    			return DevType.valueOf(type);
    		}catch(Exception e) {
    			e.printStackTrace();
    			return Q1;
    		}
    	}
	}

    public String getCarType(String deviceNum) {
		if(roles == null || roles.size() == 0) {
			return null;
		}
		for(Device device : roles.keySet()) {
			if(device.getDeviceId().equals(deviceNum)) {
				// Returns the text of the first matching device's car type.
				return device.getCarType().getText();
			}
		}
		return null;
	}
    
}
