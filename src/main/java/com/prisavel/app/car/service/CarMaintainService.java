package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.CarMaintainInfo;

import java.util.List;

public interface CarMaintainService {
    /**
     * 获取车辆保养信息(个人)
     *
     * @param deviceId   设备CDevCde或车牌号CLcnNo(整型)
     * @param imeiNumber 设备IMEI号(字符串)
     * @return 车辆下次保养里程和保养内容
     */
    public List<CarMaintainInfo> queryCarMaintainInfo(String deviceId, String imeiNumber);

}
