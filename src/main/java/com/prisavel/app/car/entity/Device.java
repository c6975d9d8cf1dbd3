/*
 * Describes one tracked vehicle or vessel and supplies the label text and units shown for it.
 * Instances are Serializable and implement DialogUtils.SimpleSelect, whose get returns the plate
 * number. The static helpers branch on two checks: isShip compares the carType text with the
 * ship-engine label, and isGas compares engineType with the gas label. Together these two answers
 * pick among fixed Chinese labels and units.
 */
package com.prisavel.app.car.entity;

import com.prisaren.util.DialogUtils;

import java.io.Serializable;

public class Device implements Serializable, DialogUtils.SimpleSelect {


    private static final long serialVersionUID = 2083348642663986241L;

    /**
     * 设备编码
     */
    private String deviceId;

    /**
     * 车牌号
     */
    private String plateNumber;

    /**
     * 车辆类型,车辆类型传入码参考车辆类型
     */
    private ValueText carType;

    /**
     * 车辆流水号
     */
    private String carFlowNo;

    /**
     * 引擎编码
     */
    private String engineNo;

    /**
     * 引擎厂商
     */
    private String engineCorp;

    /**
     * 引擎形式
     */
    private String engineType;

    /**
     * 设备类型
     */
    private String deviceType;


    /**
     * 是否开启车况健康服务
     */
    private String carOpenService;

    public String getCarOpenService() {
        return carOpenService;
    }

    public void setCarOpenService(String carOpenService) {
        this.carOpenService = carOpenService;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }


    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    /**
     * Returns the plate number for DialogUtils.SimpleSelect, so it is null until setPlateNumber is
     * called.
     */
    @Override
    public String get() {
        return plateNumber;
    }

    public ValueText getCarType() {
        return carType;
    }

    public void setCarType(ValueText carType) {
        this.carType = carType;
    }

    public String getCarFlowNo() {
        return carFlowNo;
    }

    public void setCarFlowNo(String carFlowNo) {
        this.carFlowNo = carFlowNo;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public void setEngineNo(String engineNo) {
        this.engineNo = engineNo;
    }

    public String getEngineCorp() {
        return engineCorp;
    }

    public void setEngineCorp(String engineCorp) {
        this.engineCorp = engineCorp;
    }

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    public static String getConsumeConditionText(Device device) {
        return isGas(device.getEngineType()) ? "气耗情况" : "油耗情况";
    }

    /**
     * Picks one of four labels. For a ship, gas gives the gas-consumption label and anything else
     * gives the fuel-consumption label; for a vehicle, gas gives the average gas label and
     * anything else the average oil label. getCarType must not be null, or this throws
     * NullPointerException.
     */
    public static String getConsumeText(Device device) {
        return isShip(device.getCarType().getText()) ? isGas(device.getEngineType()) ? "气耗" : "燃油消耗" : isGas(device.getEngineType()) ? "平均气耗" : "平均油耗";
    }

    /**
     * Only an exact, case-sensitive match counts, and calling equals on the literal makes a null
     * carType return false instead of throwing.
     */
    public static boolean isShip(String carType) {
        return "船机".equals(carType);
    }

    public static boolean isGas(String engineType) {
        return "气体".equals(engineType);
    }

    public static String getAvgSpeedText(Device device) {
        return isShip(device.getCarType().getText()) ? "平均航速" : "平均车速";
    }

    public static String getPlateNumText(Device device) {
        return isShip(device.getCarType().getText()) ? "船号：" : "车牌：";
    }

    /**
     * Units follow the same two checks: a ship reports totals, in m³ or L, while a vehicle reports
     * per 100 km. For example, a non-gas vehicle gets L/100km and a gas ship gets m³.
     */
    public static String getConsumeUnit(Device device) {
        return isShip(device.getCarType().getText()) ? isGas(device.getEngineType()) ? "m³" : "L" : isGas(device.getEngineType()) ? "m³/100km" : "L/100km";
    }

    public static String getConsumeReportText(String engineType) {
        return isGas(engineType) ? "气耗报告" : "油耗报告";
    }
}
