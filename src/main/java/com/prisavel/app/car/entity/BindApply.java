/*
 * Holds one binding request: a user, a device code, further text fields, a bind count, an owner
 * and an ApplyState, on top of the database id from DBEntity. It is parceled field by field with
 * the id first. Two requests count as equal when device code, user id and owner match, whatever
 * their state, count or id.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class BindApply extends DBEntity implements Parcelable {
	
	private String CUserId;
	
	private String CDevCde;
	
	private String CLcnNo;
	
	private String CCnm;
	
	private String CNickName;
	
	private int NBindCount;
	
	private String owner;
	
	/**
	 * May be null; parceling turns null into an empty string and back.
	 */
	private ApplyState state;

	public void setState(ApplyState state) {
		this.state = state;
	}

	public String getCUserId() {
		return CUserId;
	}

	public String getCDevCde() {
		return CDevCde;
	}

	public String getCLcnNo() {
		return CLcnNo;
	}

	public String getCCnm() {
		return CCnm;
	}

	public String getCNickName() {
		return CNickName;
	}

	public int getNBindCount() {
		return NBindCount;
	}

	public String getOwner() {
		return owner;
	}
	
	public ApplyState getState() {
		return state;
	}

	public void setCUserId(String cUserId) {
		CUserId = cUserId;
	}

	public void setCDevCde(String cDevCde) {
		CDevCde = cDevCde;
	}

	public void setCLcnNo(String cLcnNo) {
		CLcnNo = cLcnNo;
	}

	public void setCCnm(String cCnm) {
		CCnm = cCnm;
	}

	public void setCNickName(String cNickName) {
		CNickName = cNickName;
	}

	public void setNBindCount(int nBindCount) {
		NBindCount = nBindCount;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	public static final Parcelable.Creator<BindApply> CREATOR = new Creator<BindApply>() {
		@Override
		public BindApply createFromParcel(Parcel source) {
			BindApply record = new BindApply();
			// Reads in the exact order writeToParcel writes: id, five strings, the count, owner,
			// then state.
			record.setDbId(source.readLong());
			record.setCUserId(source.readString());
			record.setCDevCde(source.readString());
			record.setCLcnNo(source.readString());
			record.setCCnm(source.readString());
			record.setCNickName(source.readString());
			record.setNBindCount(source.readInt());
			record.setOwner(source.readString());
			String state = source.readString();
			// A non-empty state must be one of the ApplyState names, or valueOf throws
			// IllegalArgumentException.
			record.setState(((state == null || state.length() == 0) ? null : ApplyState.valueOf(state)));
			return record;
		}
		
		@Override
		public BindApply[] newArray(int size) {
			// Negative sizes give null instead of an array.
			return size >= 0 ? new BindApply[size] : null;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// getDbId comes from DBEntity; it is written first so it lines up with setDbId on read.
		dest.writeLong(getDbId());
		dest.writeString(CUserId);
		dest.writeString(CDevCde);
		dest.writeString(CLcnNo);
		dest.writeString(CCnm);
		dest.writeString(CNickName);
		dest.writeInt(NBindCount);
		dest.writeString(owner);
		dest.writeString(state == null ? "" : state.toString());
	}

	/**
	 * Hash mixes the three fields that equals checks, so equal requests always hash alike; a
	 * request whose three fields are all null hashes to 31*31*31 = 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((CDevCde == null) ? 0 : CDevCde.hashCode());
		result = prime * result
				+ ((CUserId == null) ? 0 : CUserId.hashCode());
		result = prime * result
				+ ((owner == null) ? 0 : owner.hashCode());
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
		BindApply other = (BindApply) obj;
		if (CDevCde == null) {
			if (other.CDevCde != null)
				return false;
		} else if (!CDevCde.equals(other.CDevCde))
			return false;
		if (CUserId == null) {
			if (other.CUserId != null)
				return false;
		} else if (!CUserId.equals(other.CUserId))
			return false;
		if (owner == null) {
			if (other.owner != null)
				return false;
		} else if (!owner.equals(other.owner))
			return false;
		return true;
	}
	
}
