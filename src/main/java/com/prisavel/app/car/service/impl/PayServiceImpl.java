/*
 * Sends payment requests through the WeChat SDK and passes the payment outcome on to registered
 * listeners. The constructor creates and registers the SDK client once, and payByWechat builds a
 * PayReq from the server's prepay fields and hands it to the WeChat app. A separate
 * notifyPayResult call then passes the outcome code to every listener, and isWechat tells callers
 * whether the installed app can take the request.
 */
package com.prisavel.app.car.service.impl;

import android.content.Context;
import android.util.Log;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.WeChatData;
import com.prisavel.app.car.service.PayService;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class PayServiceImpl implements PayService {
	
	private final IWXAPI weChatApi;
	private ApiInvoker invoker;
	private List<PayService.PayResultListener> payResultListeners;

	public PayServiceImpl(Context context, ApiInvoker api) {
		
		invoker = api;
		weChatApi = WXAPIFactory.createWXAPI(context, null);
		// The result is only logged; construction goes on whether or not registration succeeds.
		if (weChatApi.registerApp("YOUR_WECHAT_APP_ID")) {
			Log.d("paydata", "register success!!!");
		}
		payResultListeners = new ArrayList<PayService.PayResultListener>();
	}
	
	@Override
	public IWXAPI getWXApi() {
		return weChatApi;
	}
	
	@Override
	public boolean payByWechat(String appId, String partnerId, String prepayId, String packageValue, String nonceStr, String timeStamp, String sign) {
		PayReq pay = new PayReq();
		WeChatData data = new WeChatData();
		data.setAppId(appId);
		data.setPartnerId(partnerId);
		data.setPrepayId(prepayId);
		data.setPackageValue(packageValue);
		data.setNonceStr(nonceStr);
		data.setTimeStamp(timeStamp);
		data.setSign(sign);
		
		pay.appId = data.getAppId();
		pay.partnerId = data.getPartnerId();
		pay.prepayId = data.getPrepayId();
		pay.packageValue = "Sign=WXPay";
		pay.nonceStr = data.getNonceStr();
		pay.timeStamp = data.getTimeStamp();
		pay.sign = data.getSign();

		// Registers again under the appId of this request before sending, so the request goes out
		// under the id the server returned.
		if (weChatApi.registerApp(pay.appId)) {
			Log.d("paydata", "register success!!!");
		}
			
		// The result only tells whether the request was handed to the WeChat app; the payment
		// outcome arrives later through notifyPayResult.
		return weChatApi.sendReq(pay);
	}
	
	private WeChatData getWeChatData(String... s) {
		WeChatData data = null;
		if (s.length == 7) {
			data = new WeChatData();
			data.setAppId(s[0]);
			data.setPartnerId(s[1]);
			data.setPrepayId(s[2]);
			data.setPackageValue(s[3]);
			data.setNonceStr(s[4]);
			data.setTimeStamp(s[5]);
			data.setSign(s[6]);
			Log.d("paydata", s[2] + " " + s[4] + " " + s[5] + " " + s[6]);
		}
		return data;
	}
	
	@Override
	public void addPayResultListener(PayService.PayResultListener listener) {
		payResultListeners.add(listener);
	}
	
	@Override
	public void removePayResultListener(PayService.PayResultListener listener) {
		payResultListeners.remove(listener);
	}
	
	@Override
	public void notifyPayResult(int resultCode, String orderkey) {
		// Iterates over a copy, so a listener may remove itself inside onPayResp without breaking
		// the loop.
		for (PayService.PayResultListener listener : new ArrayList<PayService.PayResultListener>(payResultListeners)) {
			listener.onPayResp(resultCode);
		}
	}
	
	private void paymentResultQuery(String sn) {
	}

	@Override
	public boolean isWechat() {
		// True only when the WeChat app is installed and reports a supported API level at or above
		// the fixed threshold.
		return (weChatApi.isWXAppInstalled() && weChatApi.getWXAppSupportAPI() >= 0x22000001);
	}
}
