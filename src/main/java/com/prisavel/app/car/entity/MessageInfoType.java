/*
 * Lists the message types with the numeric string code each one carries, maps codes back to types,
 * and offers three preset groups of types for filtering. parse is the only way here from a code to
 * a type, and anything it does not recognise becomes Unknown.
 */
package com.prisavel.app.car.entity;

public enum MessageInfoType {
    /** 系统提醒 */
    Notification("1"),
    /** 车辆绑定申请 */
    BindApply("5"),
    /** 车辆绑定申请验证 */
    ApplyVerify("6"),
    /** 车辆解绑 */
    UnBindNotice("7"),
    /** 订单客服回复 */
    ServiceReply("8"),
    //***************************
    /** 维保提醒 */
    MaintenanceAlert("11"),
    /** 故障提醒 */
    FailureAlert("12"),
    //***************************
    /** 异响提醒 */
    TerminalException("21"),
    /** 安全提醒 */
    SafetyAlert("22"),
    /** 其它*/
    Other("23"),
    
    /**
     * 订单通知
     */
    OrderNotice("31"),
    /** 未知 */
    Unknown("0");

    private String code;

    private MessageInfoType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Compares each known code as "x".equals(code), so a null code causes no error; "11" gives
     * MaintenanceAlert, while "0", "4" or null all give Unknown.
     */
    public static MessageInfoType parse(String code) {
        if ("1".equals(code)) {
            return Notification;
        } else if ("5".equals(code)) {
            return BindApply;
        } else if ("6".equals(code)) {
            return ApplyVerify;
        } else if ("7".equals(code)) {
            return UnBindNotice;
        } else if ("8".equals(code)) {
            return ServiceReply;
            
        } else if ("11".equals(code)) {
            return MaintenanceAlert;
        } else if ("12".equals(code)) {
            return FailureAlert;
            
        } else if ("21".equals(code)) {
            return TerminalException;
        } else if ("22".equals(code)) {
            return SafetyAlert;
        } else if ("23".equals(code)) {
            return Other;
        } else if ("31".equals(code)) {
            return OrderNotice;
        } else {
            return Unknown;
        }
    }

    /**
     * Each of these methods builds a new array on every call, so a caller may change it freely.
     * This one holds six types, leaving out MaintenanceAlert, FailureAlert, TerminalException,
     * SafetyAlert, OrderNotice and Unknown.
     */
    public static MessageInfoType[] getOtherTypes() {
        return new MessageInfoType[] { Notification, BindApply, ApplyVerify, UnBindNotice, ServiceReply, Other };
    }
    /**
     * Nine types: every constant except MaintenanceAlert, FailureAlert and OrderNotice.
     */
    public static MessageInfoType[] getStateMsgType() {
        return new MessageInfoType[] { TerminalException, SafetyAlert, Notification, BindApply, ApplyVerify, UnBindNotice, ServiceReply, Other, Unknown };
    }
    /**
     * All twelve constants, in a different order from their declaration.
     */
    public static MessageInfoType[] getAllMsgType() {
        return new MessageInfoType[] { MaintenanceAlert, FailureAlert, TerminalException, SafetyAlert, Notification, BindApply, ApplyVerify, UnBindNotice, ServiceReply, Other, OrderNotice, Unknown };
    }
}
