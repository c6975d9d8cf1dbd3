/*
 * Maps a JSON object with a list of DriveScore entries under scores and a date string under
 * drive_date; the field and its accessors use the spelling dirveDate.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * @description 驾驶行为实体类
 */
public class DriveAction {

	@JsonProperty("scores")
	private List<DriveScore> scores;

	@JsonProperty("drive_date")
	private String dirveDate;

	public String getDirveDate() {
		return dirveDate;
	}

	public void setDirveDate(String dirveDate) {
		this.dirveDate = dirveDate;
	}

	public List<DriveScore> getScores() {
		return scores;
	}

	public void setScores(List<DriveScore> scores) {
		this.scores = scores;
	}

}
