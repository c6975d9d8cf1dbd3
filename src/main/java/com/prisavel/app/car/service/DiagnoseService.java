package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.DiagnoseParam;
import com.prisavel.app.car.entity.DiagnosticDetail;
import com.prisavel.app.car.entity.DiagnosticReport;

import java.util.List;

public interface DiagnoseService {

    /**
     * 通过Imei手动诊断车辆故
     * @param imeiNum 车辆Imei号
     * @param csimNum 车辆csim号
     * @return 查询结果
     */
    public String diagnose(String imeiNum,String csimNum);

    /**
     * 获取诊断报告列表.
     *
     * @param deviceId 设备CdevCde或车牌号CLcnNo(整型)
     * @param csimNum  设备csim号(字符串)
     * @return 诊断报告 信息集合
     */
    public List<DiagnosticReport> getDiagnosticReportSmartly(String deviceId, String csimNum);

    /**
     * 获取诊断报告列表.
     *
     * @param deviceId 设备CdevCde或车牌号CLcnNo(整型)
     * @param csimNum  设备csim号(字符串)
     * @return 诊断报告 信息集合
     */
    public List<DiagnosticReport> getDiagnosticcReport(String deviceId, String csimNum, int scaneCount);

    /**
     * 查询故障详情.
     *
     * @param deviceId 诊断报告CDiagnoseId(整型)
     * @param csimNum  诊断报告CCsimCde(字符串)
     */
    public DiagnosticDetail getDiagnosticDetail(String deviceId, String csimNum);

    /**
     * @param deviceId 设备CdevCde或车牌号CLcnNo(整型)
     * @param csimNum  设备csim号(字符串)
     */
    public long getPeriodToDiagnose(String deviceId, String csimNum);

    /**
     * 获取该车辆所对应的故障诊断参数.
     *
     * @param deviceId 设备CdevCde或车牌号CLcnNo(整型)
     * @param csimNum  设备csim号(字符串)
     * @see DiagnoseParam
     */
    public DiagnoseParam getDiagnoseParam(String deviceId, String csimNum);

    /**
     * 设置该车辆所对应的故障诊断参数.
     *
     * @param diagnoseParam 车辆诊断参数.
     * @see DiagnoseParam
     */
    void setDiagnoseParam(DiagnoseParam diagnoseParam);

    /**
     * Marks the report read, which affects getUnReadCount.
     */
    void readDiagnose(DiagnosticReport diagnosticReport);

    long getUnReadCount(String userId);

}
