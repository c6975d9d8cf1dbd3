/*
 * Enumerates diagnosis kinds, each holding a fixed label; parse matches a label exactly against
 * the three known ones and returns Unknown otherwise, including for null.
 */
package com.prisavel.app.car.entity;

/**
 * @description 诊断的类型
 */
public enum DiagnoseType {
	Immediate("立即诊断"), Miles("按行驶里程诊断"), Period("按行驶时长诊断"), Unknown("未知");
	private String desc;

	private DiagnoseType(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public static DiagnoseType parse(String desc) {
		return "立即诊断".equals(desc) ? Immediate : "按行驶里程诊断".equals(desc) ? Miles : "按行驶时长诊断".equals(desc) ? Period
				: Unknown;
	}

}
