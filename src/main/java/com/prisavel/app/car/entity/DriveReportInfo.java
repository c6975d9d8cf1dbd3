/*
 * Carries a device id, a behavior description, a frequency and a score deduction, and can be
 * passed between Android components as a Parcelable. writeToParcel writes the two strings then the
 * two Integer values, and the Parcel constructor reads them back in the same order; CREATOR and
 * getCreator expose that constructor to the framework.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveReportInfo implements Parcelable {
	public static final Parcelable.Creator<DriveReportInfo> CREATOR = new Parcelable.Creator<DriveReportInfo>() {

		// Returns null rather than throwing when asked for a negative size; otherwise returns an
		// array of empty slots.
		@Override
		public DriveReportInfo[] newArray(int size) {
			return size >= 0 ? new DriveReportInfo[size] : null;
		}

		@Override
		public DriveReportInfo createFromParcel(Parcel source) {
			return new DriveReportInfo(source);
		}
	};
	/**
	 * All four fields may be null; toString prints null for them without failing.
	 */
	private String dtu_id;
	private String bad_behavior;
	private Integer frequency;
	private Integer reduce_score;

	/**
	 * Sets all four fields directly; null is accepted for every argument.
	 */
	public DriveReportInfo(String dtu_id, String bad_behavior, Integer frequency,
			Integer reduce_score) {
		this.dtu_id = dtu_id;
		this.bad_behavior = bad_behavior;
		this.frequency = frequency;
		this.reduce_score = reduce_score;
	}

	/**
	 * Read order must exactly match writeToParcel: two strings, then two Integer values.
	 */
	public DriveReportInfo(Parcel in) {
		dtu_id = in.readString();
		bad_behavior = in.readString();
		// The parcel stores Integer values, so a null frequency or reduce_score round-trips.
		frequency = (Integer) in.readValue(Integer.class.getClassLoader());
		reduce_score = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	public String getDtu_id() {
		return dtu_id;
	}

	public void setDtu_id(String dtu_id) {
		this.dtu_id = dtu_id;
	}

	public String getBad_behavior() {
		return bad_behavior;
	}

	public void setBad_behavior(String bad_behavior) {
		this.bad_behavior = bad_behavior;
	}

	public Integer getFrequency() {
		return frequency;
	}

	public void setFrequency(Integer frequency) {
		this.frequency = frequency;
	}

	public Integer getReduce_score() {
		return reduce_score;
	}

	public void setReduce_score(Integer reduce_score) {
		this.reduce_score = reduce_score;
	}

	public static Parcelable.Creator<DriveReportInfo> getCreator() {
		return CREATOR;
	}

	/**
	 * Returns 0 because the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(dtu_id);
		dest.writeString(bad_behavior);
		// writeValue keeps a null frequency or reduce_score.
		dest.writeValue(frequency);
		dest.writeValue(reduce_score);
	}

	/**
	 * Builds a debug string listing all four fields in declaration order.
	 */
	@Override
	public String toString() {
		return "DriveReportInfo [dtu_id=" + dtu_id + ", bad_behavior=" + bad_behavior
				+ ", frequency=" + frequency + ", reduce_score=" + reduce_score + "]";
	}

}
