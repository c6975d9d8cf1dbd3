package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.AssistService;
import com.prisavel.app.car.entity.BannerInfo;
import com.prisavel.app.car.entity.CarDriveInfo;
import com.prisavel.app.car.entity.CarLengthInfo;
import com.prisavel.app.car.entity.CarTypeInfo;
import com.prisavel.app.car.entity.DriveAction;
import com.prisavel.app.car.entity.DriveOilWear;
import com.prisavel.app.car.entity.FuelConsumption;
import com.prisavel.app.car.entity.HomeRecommendation;
import com.prisavel.app.car.entity.MonthOilwear;
import com.prisavel.app.car.entity.PetroPrice;
import com.prisavel.app.car.entity.PurchaseRecord;
import com.prisavel.app.car.entity.Question;
import com.prisavel.app.car.entity.SplashIcon;
import com.prisavel.app.car.entity.VersionInfo;

import java.util.List;

public interface DataService {
    /**
     * 获取车辆款式列表.
     *
     * @return 车辆款式集合
     */
    List<CarLengthInfo> getCarLengthInfos();

    /**
     * 查询车型信息.
     *
     * @return 车辆款式集合
     */
    List<CarTypeInfo> getCarTypeInfos();

    /**
     * 查询全国油价信息.
     *
     * @param provinceName 定位的省份名称
     * @return 各个地方的名称，及当前的价
     */
    List<PetroPrice> getPetroPrices(String provinceName);

    /**
     * Returns cached prices without a provinceName argument.
     */
    List<PetroPrice> getPetroPricesCache();

    /**
     * 检测车牌号是否存在
     *
     * @param plateNumber 车牌号
     */
    List<String> checkFake(String plateNumber);

    /**
     * 修改模块最新版本
     */
    void queryModuleVersionList();

    /**
     * 获取当月消耗燃油查询
     *
     * @param userName    当前登录的用户名
     * @param plateNumber 车牌号
     * @param date        传递当前日期，格式：yyyy-MM-dd
     * @return 各月份名称，及消耗燃油的值
     */
    MonthOilwear getfuelConsumptionByMonth(String userName, String plateNumber, String date);

    /**
     * 获取详细燃油费用信息列表
     *
     * @param userName    当前登录的用户名
     * @param plateNumber 车牌号
     * @return 车辆每月的油耗，
     */
    List<FuelConsumption> getFuelConsumpation(String userName, String plateNumber, String chooseMonth, String currentMonth);

    /**
     * 获取燃油费用数据列表
     *
     * @param userName    当前登录的用户名
     * @param plateNumber 车牌号
     * @return 车辆每月的油耗，
     */
    List<FuelConsumption> getFuelConsumpationByDate(String userName, String plateNumber, String chooseMonth, String currentMonth);

    /**
     * 获取驾驶行为分析
     *
     * @param userName    当前登录的用户名
     * @param plateNumber 车牌号
     */
    DriveAction getDriveAction(String userName, String plateNumber);

    /**
     * 获取上个月燃油费用信息列表
     *
     * @param userName    当前登录的用户名
     * @param plateNumber 车牌号
     */
    List<DriveOilWear> getDriveOilReport(String userName, String plateNumber);

    /**
     * 掌代驾地址
     */
    String getMallAddress();


    /**
     * 行驶里程统计
     *
     * @param userName    当前用户ID
     * @param begDate     开始时间
     * @param endDate     结束时间
     */
    List<CarDriveInfo> getCarDrivingInfo(String userName, String begDate, String endDate);

    /**
     * 获取省市信息
     */
    String getAreaInfoCode(String cityName);

    /**
     * 获取最新app版本信息
     */
    VersionInfo getLatestVersionInfo(String sysgroup);

    /**
     * 大屏首页广告获取
     */
    List<BannerInfo> getBannerInfo();

    List<AssistService> getAssistServices();

    SplashIcon getSplashIcon();

    HomeRecommendation getHomeRecommendation();

    List<PurchaseRecord> getPurchaseRecords();

    /**
     * 清理缓存数据.
     *
     * @see CacheService#evictAll()
     */
    void clearCache();

    /**
     * 获取常问问题数据.
     */
    List<Question> getQuestionList();
}
