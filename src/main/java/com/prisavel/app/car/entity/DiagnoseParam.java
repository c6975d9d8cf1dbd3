/*
 * Bundles the settings for automatic diagnosis of one device: user id, DTU id, cycle type,
 * diagnosis type and on/off switch as strings, plus the total diagnosis duration, total sampling
 * duration and sampling period as boxed Integers. It only stores these values behind getters and
 * setters.
 */
package com.prisavel.app.car.entity;

/**
 * 诊断参数
 */

public class DiagnoseParam {

    /**
     * 用户账号
     */
    private String CUserId;
    /**
     * DTUid编号
     */
    private String dtuId;
    /**
     * 诊断周期类型
     */
    private String atuoType;

    /**
     * 诊断总时长
     */
    private Integer autoDiagnum;
    /**
     * 诊断类型
     */
    private String autoDiagtype;
    /**
     *采样总时长
     */
    private Integer autoSampnum;
    /**
     * 采样周期长度
     */
    private Integer auto_samptimes;

    /**
     * 诊断开关
     */
    private String autoSwitch;

    public String getDtuId() {
        return dtuId;
    }

    public void setDtuId(String dtuId) {
        this.dtuId = dtuId;
    }

    public String getAutoSwitch() {
        return autoSwitch;
    }

    public void setAutoSwitch(String autoSwitch) {
        this.autoSwitch = autoSwitch;
    }

    public String getAtuoType() {
        return atuoType;
    }

    public void setAtuoType(String atuoType) {
        this.atuoType = atuoType;
    }

    /**
     * The three durations are Integers, so an unset one is null rather than 0, and unboxing it in
     * that state throws NullPointerException.
     */
    public Integer getAutoDiagnum() {
        return autoDiagnum;
    }

    public void setAutoDiagnum(Integer autoDiagnum) {
        this.autoDiagnum = autoDiagnum;
    }

    public String getAutoDiagtype() {
        return autoDiagtype;
    }

    public void setAutoDiagtype(String autoDiagtype) {
        this.autoDiagtype = autoDiagtype;
    }

    public Integer getAutoSampnum() {
        return autoSampnum;
    }

    public void setAutoSampnum(Integer autoSampnum) {
        this.autoSampnum = autoSampnum;
    }

    public Integer getAuto_samptimes() {
        return auto_samptimes;
    }

    public void setAuto_samptimes(Integer auto_samptimes) {
        this.auto_samptimes = auto_samptimes;
    }

    public String getCUserId() {
        return CUserId;
    }

    /**
     * The setter assigns to CUserId without this because the lower-case parameter cUserId is a
     * different identifier, so no shadowing occurs.
     */
    public void setCUserId(String cUserId) {
        CUserId = cUserId;
    }
}
