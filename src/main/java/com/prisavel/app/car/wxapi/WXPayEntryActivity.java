/*
 * Receives the WeChat SDK's callback intent. onCreate hands the intent to the SDK, which calls
 * back into onReq or onResp, and the activity finishes at once without showing anything. Only
 * payment responses are handled. Their result code and prepay id go out two ways: directly to
 * PayService, and as a broadcast carrying the same two values.
 */
package com.prisavel.app.car.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.service.PayService;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat's answer to a payment the app started (WeChat opens <applicationId>.wxapi.WXPayEntryActivity):
 * it is handed to the pay service's listeners and broadcast to the cashier.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Other response types are ignored; only a pay response is cast to PayResp.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String prepayId = ((PayResp) resp).prepayId;
            AndroidApplication.getApplication().getService(PayService.class).notifyPayResult(resp.errCode, prepayId);
            sendBroadcast(new Intent(PayService.ACTION_WECHAT_PAY_RESULT)
                    .putExtra(PayService.EXTRA_WECHAT_PAY_RESULT, resp.errCode)
                    .putExtra(PayService.EXTRA_WECHAT_PREPAY_ID, prepayId));
        }
    }
}
