/*
 * Pairs CDevCde with CLcnNo, shows CLcnNo as the item text when listed through
 * DialogUtils.SimpleSelect, and can be passed between Android components as a Parcelable.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.prisaren.util.DialogUtils;

public class RoleInfoEx implements DialogUtils.SimpleSelect,Parcelable {
	private String CDevCde;
	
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

	private String CLcnNo;
	public RoleInfoEx(String cDevCde, String cLcnNo) {
		super();
		CDevCde = cDevCde;
		CLcnNo = cLcnNo;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(CDevCde);
		dest.writeString(CLcnNo);
	}
	
	public static final Creator<RoleInfoEx> CREATOR=new Creator<RoleInfoEx>() {
		@Override
		public RoleInfoEx createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the first readString fills CDevCde and
			// the second CLcnNo, matching the order writeToParcel wrote them.
			return new RoleInfoEx(source.readString(), source.readString());
		}
		@Override
		public RoleInfoEx[] newArray(int size) {
			return new RoleInfoEx[size];
		}
	};
	@Override
	public String get() {
		return CLcnNo;
	}
}
