package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarLocation;
import com.prisavel.app.car.entity.CarTrack;

import java.util.Date;
import java.util.List;

public interface CarLocationService {
	
	/**
	 * 获取当前登录用名下 设备的位置信息
	 * @return 设备当前位置信息
	 */
	public List<CarLocation> listCarsPosition(Account lufaxAccount);
	
	/**
	 * 获取设备最近一次的坐标信息
	 * 
	 * @param deviceId 设备CDevCde或车牌号CLcnNo(整型)
	 */
	public CarLocation getCarLocation(Account lufaxAccount, String deviceId);
	
	/**
	 * 查询分段数据集合
	 * 
	 * @param deviceId 设备CDevCde或车牌号CLcnNo(整型)
	 * @param startTime 开始日期
	 * @param endTime 结束日期
	 * @param isDistanceControlled 是否采用距离控制(true/false)
	 * @return 运行轨迹数据集合
	 */
	public List<CarTrack> getCarTrack(Account lufaxAccount, String deviceId, Date startTime, Date endTime,
			boolean isDistanceControlled);
}
