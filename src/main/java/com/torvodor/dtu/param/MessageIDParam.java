/*
 * Lists the numeric IDs of the DTU protocol messages as int constants and turns an ID into message
 * and handler objects by reflection. messageMap links an ID to a class-name suffix, filled either
 * from a hand-written list (initMessageObject) or from every constant's name (initMessageObject2).
 * newMessageInstance puts the message package and "Dtu" before the suffix; getHandlerInstance does
 * the same in the handler package and adds "Handler". Only newMessageInstance fills the map on a
 * miss, so getHandlerInstance depends on an init method or an earlier message lookup having run
 * first. The _old variants skip the map and search the constants directly.
 */
package com.torvodor.dtu.param;

import com.torvodor.dtu.handler.DtuMessageHandler;
import com.torvodor.dtu.message.DtuMessage;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * message ID HEX数据简介;
 */
public class MessageIDParam {
    // DTU 服务端 响应, DTU 集中反馈响应
    public static final int COMMON_SERVER_RESP = 0x8001;

    public static final int OFFLINE = 0x0; // 营运终端离线
    /**
     * 通用响应
     */
    public static final int COMMON_DTU_RESP = 0x0001;
    /**
     * 注册
     */
    public static final int REGISTRY = 0x0100;

    /**
     * 终端心跳
     */
    public static final int ACTIVITY = 0x0002;

    public static final int CANCEL = 0x0003;
    /**
     * 终端注册响应
     */
    public static final int REGISTRY_RESP = 0X8100;

    /**
     * 终端鉴权
     */
    public static final int AUTH = 0x0102;

    /**
     * 终端位置
     */
    public static final int REPORT_POSITION = 0x0200;

    /**
     * subPackage multi
     */
    public static final int SUBPACKAGE = 0x8003;

    /**
     * upload_data
     */
    public static final int UPLOAD_DATA = 0x0900;
    // 下发指令
    public static final int SET_PARAM = 0x8103;
    /**
     * 查询 DTU 参数
     */
    public static final int QUERY_PARAM = 0x8104;
    /**
     * 查询 DTU 参数响应
     */
    public static final int QUERY_PARAM_RESP = 0x0104;
    public static final int QUERY_PARAM_ECU = 0x8FA1;
    /**
     * ECU 查询远程诊断数据响应
     */
    public static final int QUERY_PARAM_ECU_RESP = 0x0FA1;
    /**
     * 设置 K_LINK 参数
     */
    public static final int SET_K_LINK = 0x8FA2;
    /**
     * 设置 CAN 参数
     */
    public static final int SET_CAN_LINK = 0x8FA3;
    // 查询诊断信息
    /**
     * 查询故障码
     */
    public static final int QUERY_FAULT_CODE = 0x8FB0;
    /**
     * K_LINK 读取数据流
     */
    public static final int QUERY_K_LINK_READ_DATA = 0x8FB1;
    /**
     * CAN 读取数据流
     */
    public static final int QUERY_CAN_READ_DATA = 0x8FB2;
    /**
     * K_CAN 读取数据流
     */
    public static final int QUERY_K_CAN_READ_DATA = 0x8FB3;
    // 上发 响应 指令, 上报 ECU 信息
    /**
     * 回复查询故障码
     */
    public static final int QUERY_FAULT_CODE_RESP = 0x0FB2;
    /**
     * 回复查询故障码
     */
    public static final int QUERY_FAULT_CODE_RESP2 = 0x0FB0;
    /**
     * 终端上报故障码
     */
    public static final int UPLOAD_FAULT_CODE = 0x0FB3;

    /**
     * 终端上报故障码
     */
    public static final int UPLOAD_FAULT_CODE2 = 0x0FB1;
    /**
     * 终端上报 ECU 状态信息
     */
    public static final int UPLOAD_ECU_STATE = 0x0FA4;
    /**
     * 终端上报 ECU ID
     */
    public static final int UPLOAD_ECU_ID = 0x0FA5;
    /**
     * 终端上报 ECU 版本
     */
    public static final int UPLOAD_ECU_VERSION = 0x0FA6;

    public static final int UPLOAD_POSITION_BATCH = 0x0704; // 定位数据批量上传

    public static final int UPLOAD_SAFE_DRIVE_DATA = 0x0FA8; // 上传安全驾驶信息
    /**
     * Shared static table from message ID to class-name suffix, e.g. 0x0FD1 to "UploadLockStatus";
     * both factory methods read it, both init methods write to it, and a later put for the same ID
     * replaces the earlier suffix.
     */
    public static Map<Integer, String> messageMap = new HashMap<>();
    public static String LOG_TAG = MessageIDParam.class.getSimpleName();

    public static final int CAR_LIMIt_LEVEL_RESP = 0x0FC0;  // 查询车辆 划分等级

    public static final int CAR_LIMIt_LEVEL = 0x8FC0; // 下发车辆 划分等级消息

    public static final int CAR_BIND = 0x8FC1; // 下发车辆绑定

    public static final int CAR_BIND_RESP = 0x0FC1;  // 查询车辆 状态 反馈

    public static final int FAULT_CLEAN = 0x8FC2; // 故障代码 检测完毕 清除消息

    public static final int FAULT_CLEAN_RESP = 0x0FC2;  // 反馈故障复位操作

    public static final int CONTROL_STARTED = 0x8FC3; // 上发绑定状态

    public static final int CONTROL_STARTED_RESP = 0x0FC3;  // 反馈绑定车辆启动

    public static final int CAR_ENABLED_BIND = 0x8FC4; // 反馈车辆可绑定列表

    public static final int CAR_ENABLED_BIND_RESP = 0x0FC4;  // 上发车辆ID集合

    public static final int SET_PARAM_ECU = 0x8FA0;// 设置DTU参数

    public static final int REPORT_DEVICE_INFO = 0x0FA2;//获取终端信息

    public static final int SUPER_PASS_WORD = 0x8FD2; // 下发 超级密码

    public static final int SUPER_PASS_WORD_RESP = 0x0FD2;

    public static final int CHANGE_PASS_WORD = 0x8FD3; // 下发 修改密码

    public static final int CHANGE_PASS_WORD_RESP = 0x0FD3;

    public static final int REPORT_DEVICE_INFO_RESP = 0x8FF2;//获取终端信息响应

    public static final int START_REPORTING = 0x8FF0;//开始自动上报信息

    public static final int UPLOAD_LOCK_STATUS = 0x0FD1;

    public static final int UPLOAD_TERMINAL_STATUS_INFO_RESP = 0x8FD0;

    public static final int UPLOAD_TERMINAL_STATUS_INFO = 0x0FD0;

    //结束自动上报信息
    public static final int END_REPORTING = 0x8FF1;
    public static final int UPLOAD_LOCK_STATUS_RESP = 0x8FD1;

    /**
     * Registers by hand the IDs that have a message class and a handler; any other ID resolves to
     * null in both factory methods unless added here or via initMessageObject2.
     */
    public static void initMessageObject() {
        messageMap.put(MessageIDParam.REPORT_DEVICE_INFO, "ReportDeviceInfo");
        messageMap.put(MessageIDParam.REPORT_DEVICE_INFO_RESP, "ReportDeviceInfoResp");
        messageMap.put(MessageIDParam.UPLOAD_TERMINAL_STATUS_INFO_RESP, "UploadTerminalStatusInfoResp");
        messageMap.put(MessageIDParam.UPLOAD_TERMINAL_STATUS_INFO, "UploadTerminalStatusInfo");
        messageMap.put(MessageIDParam.UPLOAD_LOCK_STATUS_RESP, "UploadLockStatusResp");
        messageMap.put(MessageIDParam.UPLOAD_LOCK_STATUS, "UploadLockStatus");
        messageMap.put(MessageIDParam.SUPER_PASS_WORD, "SuperPassWord");
        messageMap.put(MessageIDParam.SUPER_PASS_WORD_RESP, "SuperPassWordResp");
        messageMap.put(MessageIDParam.CHANGE_PASS_WORD, "ChangePassWord");
        messageMap.put(MessageIDParam.CHANGE_PASS_WORD_RESP, "ChangePassWordResp");
        messageMap.put(MessageIDParam.AUTH, "Auth");
        messageMap.put(MessageIDParam.ACTIVITY, "Activity");
        messageMap.put(MessageIDParam.CANCEL, "Cancel");
        messageMap.put(MessageIDParam.COMMON_DTU_RESP, "CommonDtuResp");
        messageMap.put(MessageIDParam.REPORT_POSITION, "ReportPosition");
        messageMap.put(MessageIDParam.UPLOAD_POSITION_BATCH, "UploadPositionBatch");
        messageMap.put(MessageIDParam.UPLOAD_DATA, "UploadData");
        messageMap.put(MessageIDParam.UPLOAD_FAULT_CODE, "UploadFaultCode");
        messageMap.put(MessageIDParam.UPLOAD_SAFE_DRIVE_DATA, "UploadSafeDriveData");
    }

    /**
     * Fills messageMap from the constants' own names instead of a hand list, so it also registers
     * IDs such as SET_K_LINK that initMessageObject leaves out; for those, the factories still
     * return null unless the derived class exists.
     */
    public static void initMessageObject2() {
        Field[] fields = MessageIDParam.class.getDeclaredFields();
        try {
            for (Field field : fields) {
                String fieldName = field.getName();
                // messageMap and LOG_TAG are the static fields that are not ints; getInt would
                // throw on them, and since the try wraps the whole loop, that would stop
                // registration of every field after it.
                if (fieldName.endsWith("Map") || "LOG_TAG".equals(fieldName))
                    continue;
                int intValue = field.getInt(null);
                // Each underscore-separated part keeps its first character as is and lowercases
                // the rest, e.g. CAR_LIMIt_LEVEL (0x8FC0) gives "Car" + "Limit" + "Level" =
                // "CarLimitLevel", and QUERY_FAULT_CODE_RESP2 gives "QueryFaultCodeResp2".
                String[] messgageClassNames = fieldName.split("_");
                String messgageClassName = "";
                for (String string : messgageClassNames) {
                    messgageClassName += string.substring(0, 1)
                            + string.toLowerCase().substring(1);
                }
                messageMap.put(intValue, messgageClassName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static DtuMessage newMessageInstance(int messageID) {
        DtuMessage dtuMessage = null;
        String messageClassName = messageMap.get(messageID);
        // Each miss re-runs initMessageObject, which re-puts the same fixed entries, then looks up
        // again; an ID outside that list still resolves to null, so callers must handle a null
        // message.
        if (messageClassName == null) {
            initMessageObject();
            messageClassName = messageMap.get(messageID);
        }
        // An empty suffix is treated the same as a missing one.
        if (messageClassName != null && !"".equals(messageClassName)) {
            // Class name is the fixed package plus "Dtu" plus the mapped suffix, e.g. 0x0FA2 maps
            // to com.torvodor.dtu.message.DtuReportDeviceInfo.
            messageClassName = "com.torvodor.dtu.message.Dtu"
                    + messageClassName;
            // A missing class, a class that is not a DtuMessage, or one without an accessible
            // no-argument constructor is printed and leaves the result null; a new instance is
            // created on every call.
            try {
                dtuMessage = (DtuMessage) Class.forName(messageClassName)
                        .newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dtuMessage;
    }

    public static DtuMessageHandler getHandlerInstance(int messageID) {
        DtuMessageHandler dtuMessageHandler = null;
        // No fallback to initMessageObject here: if the map has not been filled yet, every ID
        // returns null.
        String messageClassName = messageMap.get(messageID);
        if (messageClassName != null && !"".equals(messageClassName)) {
            // Handler class follows the same pattern with a "Handler" suffix, e.g.
            // com.torvodor.dtu.handler.DtuReportDeviceInfoHandler.
            messageClassName = "com.torvodor.dtu.handler.Dtu"
                    + messageClassName + "Handler";
            // Same failure handling as newMessageInstance: any reflection or cast error is printed
            // and null returned.
            try {
                dtuMessageHandler = (DtuMessageHandler) Class.forName(
                        messageClassName).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dtuMessageHandler;
    }

    /**
     * Searches the declared fields for one whose int value equals messageID and builds the class
     * name from that field's name with the same casing rule as initMessageObject2; any exception
     * raised while reading a field or loading the class ends the search with null.
     */
    public static DtuMessage newMessageInstance_old(int messageID) {
        Field[] fields = MessageIDParam.class.getDeclaredFields();
        try {
            for (Field field : fields) {
                int intValue = field.getInt(null);
                if (intValue == messageID) {
                    String messgageClassName = "com.torvodor.dtu.message.Dtu";
                    String[] messgageClassNames = field.getName().split("_");
                    for (String string : messgageClassNames) {
                        messgageClassName += string.substring(0, 1)
                                + string.toLowerCase().substring(1);
                    }
                    return (DtuMessage) Class.forName(messgageClassName)
                            .newInstance();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Handler counterpart of newMessageInstance_old, appending "Handler" to the built name;
     * failures likewise return null.
     */
    public static DtuMessageHandler getHandlerInstance_old(int messageID) {
        Field[] fields = MessageIDParam.class.getDeclaredFields();
        try {
            for (Field field : fields) {
                int intValue = field.getInt(null);
                if (intValue == messageID) {
                    String messgageClassName = "com.torvodor.dtu.handler.Dtu";
                    String[] messgageClassNames = field.getName().split("_");
                    for (String string : messgageClassNames) {
                        messgageClassName += string.substring(0, 1) + string.toLowerCase().substring(1);
                    }
                    messgageClassName += "Handler";
                    return (DtuMessageHandler) Class.forName(messgageClassName).newInstance();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills the map and creates the message for REPORT_DEVICE_INFO once, discarding the result;
     * only a printed stack trace shows a failure.
     */
    public static void main(String[] args) {
        MessageIDParam.initMessageObject();
        MessageIDParam.newMessageInstance(MessageIDParam.REPORT_DEVICE_INFO);
    }
}
