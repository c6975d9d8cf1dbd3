/*
 * Declares car and device management operations. Bind requests run through one flow: a user
 * applies to bind a device code, the owner counts and lists pending applications, accepts or
 * refuses one, and marks it read. Devices are also bound, unbound, checked and transferred by
 * owner, and most calls take an operation or user id beside the device code. Further calls read
 * and update car records, usage monitoring, engine details, per-device user bindings and
 * installation checks, and save submitted car information. Every behavior belongs to
 * implementations.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.api.CheckBindResult;
import com.prisavel.app.car.entity.BindApply;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.CarInfo;
import com.prisavel.app.car.entity.CarOverview;
import com.prisavel.app.car.entity.CarUserInfo;
import com.prisavel.app.car.entity.DtuInstallInfo;
import com.prisavel.app.car.entity.DtuUserInfo;
import com.prisavel.app.car.entity.EngineInfo;
import com.prisavel.app.car.entity.SubmitCarInfo;
import com.prisavel.app.car.entity.WorkingMonitor;

import java.util.List;

public interface CarManageService {

     void applyBindDevice(String accountNum, String cdevcode, String userName);

     long getUnhandleApplyCount(String ownerId);

     void handleBindApply(BindApply bindApply, boolean isAgree);

     List<BindApply> getBindApply(String ownerId);

     void bindDevice(String userName, String cdevcode, String cuserRoleCde);

     CheckBindResult checkBindingDevice(final String accountNum, String cdevcode, String operationId);

     void readApply(BindApply bindApply);

     List<CarUserInfo> getCarUserInfo(String operationId, String deviceId);

     void unbindCar(String operationId, String cdevcode);

     CarOverview carOverviewQuery();

     WorkingMonitor getWorkingMonitor(String plateNumber);

     Car updateDeviceInfo(String operationId, Car car);

     Car updateCar(String operationId, Car car);

     List<Car> getBindCar(String operationId);

     List<EngineInfo> getShipInfo(String carId);

     List<DtuUserInfo> getDtusBindInfo(final String[] deviceIds);

     void ownerBindTransfer(String userId, String cdevcode);

     void ownerBindCar(String userId, String cdevcode);

     void ownerUnBindCar(String userId, String cdevcode);

     DtuInstallInfo dtuInstallCheck(String cdevcode);

	 void save(SubmitCarInfo carinfo);

	 //获取车辆信息详情细节
     CarInfo getCarInfo(String operaterId,String deviceCode);
}
