/*
 * Declares the payment integration for WeChat Pay and Alipay: result codes, broadcast action and
 * extra names, result-listener registration and a WeChat payment call that takes the signed order
 * fields.
 */
package com.prisavel.app.car.service;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public interface PayService {

    /**
     * Integer codes passed as errorCode through notifyPayResult and PayResultListener.onPayResp: 0
     * success, -2 cancel, -1 error.
     */
    int RESULT_SUCCESS = 0;
    int RESULT_CANCEL = -2;
    int RESULT_ERROR = -1;

    String ACTION_WECHAT_PAY_RESULT = "WECHAT_PAY_RESULT";
    String EXTRA_WECHAT_PAY_RESULT = "extra_pay_result";
    String EXTRA_WECHAT_PREPAY_ID = "extra_pay_prepay_id";

    String ACTION_ALIPAY_RESULT = "ALIPAY_RESULT";
    String EXTRA_ALIPAY_RESULT = "extra_alipay_result";
    String EXTRA_ALIPAY_OUT_TRADE_NO = "extra_alipay_out_trade_no";

    IWXAPI getWXApi();

    boolean isWechat();

    void addPayResultListener(PayResultListener listener);

    void removePayResultListener(PayResultListener listener);

    void notifyPayResult(int errorCode, String transaction);

    boolean payByWechat(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign);

    interface PayResultListener {
        void onPayResp(int errorCode);
    }
}
