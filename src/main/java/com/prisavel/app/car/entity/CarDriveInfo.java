/*
 * Holds one driving behavior with how often it occurred and the score it cost; both numbers are
 * boxed Integers, so they may be null when unset.
 */
package com.prisavel.app.car.entity;

public class CarDriveInfo {
	/**
	 * 行为
	 */
	private String behavior;

	/**
	 * 次数
	 */
	private Integer frequency;

	/**
	 * 분수감소
	 */
	private Integer reduce_score;

	public String getBehavior() {
		return behavior;
	}

	public void setBehavior(String behavior) {
		this.behavior = behavior;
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

}
