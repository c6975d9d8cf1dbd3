package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.CarDriveReport;

import java.util.List;

public interface CarDriveReportService {
	
	 
	/**
	 * 获取驾驶报告数据
	 * @param userName 用户名
	 * @param deviceId 设备cdevcode
	 * @param begin 开始日期:yyyy-MM-dd
	 * @param end 结束日期:yyyy-MM-dd
	 */
    public List<CarDriveReport> getDriveReportData(String userName, String deviceId, String begin, String end);
}
