/*
 * Payment channel identifiers kept as the strings "1" to "4", numbered the same way as
 * PayTypeItem's comments.
 */
package com.solveren.sepay.core.sepay.bean;

public class PayType {

    public static final String ALI = "1";
    public static final String YL = "2";
    public static final String WX = "3";
    //公司支付
    public static final String GS = "4";
}
