/*
 * Fetches drive reports for one account and device over a time range, and maps each element of the
 * returned JSON array to a CarDriveReport, using a default value for any field that is not read.
 */
package com.prisavel.app.car.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.CarDriveReport;
import com.prisavel.app.car.service.CarDriveReportService;
import com.prisavel.app.car.util.JsonGetUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用车报告服务的实现类
 */
public class CarDriveReportServiceImpl implements CarDriveReportService {
	private ApiInvoker api;

	/**
	 * 构造时传入接口调用器
	 * @param api
	 */
	public CarDriveReportServiceImpl(ApiInvoker api){
		this.api = api;
	}
	/**
	 * 查询用车报告的方法
	 * @param CUserId 账号
	 * @param CDevCde 设备号
	 * @param btime 开始时间
	 * @param etime 结束时间
	 * @return 报告列表，结果不是数组时返回null
	 */
	@Override
	public List<CarDriveReport> getDriveReportData(String CUserId,String CDevCde,String btime,String etime) {
		//JSONArray
		JsonNode node = api.invoke("telematicsBizAction.getCarDriveReport", 
				"CUserId",CUserId,"CDevCde",CDevCde,"btime",btime,"etime",etime);
		// A null or non-array response gives null, not an empty list, while an empty array gives
		// an empty list, so callers must tell the two apart.
		List<CarDriveReport> list = new ArrayList<CarDriveReport>();
		if(node!=null && node.isArray()){
			//遍历jsonarray
			for(int i=0;i<node.size();i++){
				CarDriveReport info = new CarDriveReport();
				info.setAvgSpeed(JsonGetUtils.getAsFloat(node.get(i), "avg_speed", 0));
				info.setDrivieTime(JsonGetUtils.getAsString(node.get(i), "drive_time", ""));
				info.setDriveDate(JsonGetUtils.getAsString(node.get(i), "drive_date", ""));
				info.setTotalMileage(JsonGetUtils.getAsFloat(node.get(i), "total_mileage", 0));
				// Unlike the other text fields, maybe_abn falls back to "0" rather than an empty
				// string; both float fields fall back to 0.
				info.setMaybeAbn(JsonGetUtils.getAsString(node.get(i), "maybe_abn", "0"));
				info.setTipInfo(JsonGetUtils.getAsString(node.get(i), "tip_info", ""));
				//封装
				list.add(info);
			}
		}else{
			list = null;
		}
		//返回
		return list;
	}
}
