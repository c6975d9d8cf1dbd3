/*
 * Describes one vehicle health abnormality: a code and name, how many times it occurred, the
 * parameter and condition used to judge it, and handling advice. All of these sit in plain fields
 * behind getters and setters.
 */
package com.prisavel.app.car.entity;

/**
 * 车辆健康信息
 */

public class CarHealthInfomation {

    private String abn_code;
    private String abn_name;
    private Integer abn_num;
    private String judge_param;
    private String judge_cond;
    private String deal_advice;


    public String getAbn_code() {
        return abn_code;
    }

    public void setAbn_code(String abn_code) {
        this.abn_code = abn_code;
    }

    public String getAbn_name() {
        return abn_name;
    }

    public void setAbn_name(String abn_name) {
        this.abn_name = abn_name;
    }

    /**
     * The count is a boxed Integer, so it stays null until set, and unboxing it to int in that
     * state throws NullPointerException.
     */
    public Integer getAbn_num() {
        return abn_num;
    }

    public void setAbn_num(Integer abn_num) {
        this.abn_num = abn_num;
    }


    public String getJudge_param() {
        return judge_param;
    }

    public void setJudge_param(String judge_param) {
        this.judge_param = judge_param;
    }

    public String getJudge_cond() {
        return judge_cond;
    }

    public void setJudge_cond(String judge_cond) {
        this.judge_cond = judge_cond;
    }

    public String getDeal_advice() {
        return deal_advice;
    }

    public void setDeal_advice(String deal_advice) {
        this.deal_advice = deal_advice;
    }
}
