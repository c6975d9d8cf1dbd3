/*
 * Plain data holder for one payment method, with type id, name and code all kept as strings.
 */
package com.solveren.sepay.core.sepay.bean;

/**
 * 支付方式实体类
 */

public class PayTypeItem {
    //1 alipay
    //2 yinlian
    //3 wxpay
    public String payment_type_id;
    public String name;
    public String code;

}
