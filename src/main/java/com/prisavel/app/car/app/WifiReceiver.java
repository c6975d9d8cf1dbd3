/*
 * Turns three Wi-Fi broadcasts into Handler messages that carry only a what code: 3 for Wi-Fi
 * disabled, 4 for enabled, 2 for an authentication error, 5 for connected and 1 for disconnected.
 * No data is attached, so the Handler must know this mapping. Each action is tested separately,
 * and other states of the same broadcasts send nothing.
 */
package com.prisavel.app.car.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

public class WifiReceiver  extends BroadcastReceiver {
	
	private Handler mHandler;
	/**
	 * Holds the most recently obtained message. obtainMessage supplies a new one each time.
	 */
	private Message WifiInfoMsg;
	
	public WifiReceiver(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			// A missing extra defaults to 0, WIFI_STATE_DISABLING, which matches neither case.
			// Transitional states are ignored.
			int wifiState=intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			switch (wifiState) {
			case WifiManager.WIFI_STATE_DISABLED:
				WifiInfoMsg=mHandler.obtainMessage();
				WifiInfoMsg.what=3;
				mHandler.sendMessage(WifiInfoMsg);
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				WifiInfoMsg=mHandler.obtainMessage();
				WifiInfoMsg.what=4;
				mHandler.sendMessage(WifiInfoMsg);
				break;
			}
		}
		
		if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			// -1 means no error extra. Only 1, WifiManager's authentication error, sends what 2.
			int supl_error=intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
			String bssid=intent.getStringExtra("bssid");
			if (supl_error==1) {
				Log.i("wifi", "ERROR_AUTHENTICATING!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				Message msg=new Message();
				msg.what=2;
				Bundle bundle=new Bundle();
				bundle.putInt("conntectResult", supl_error);
				mHandler.sendMessage(msg);
			}
		}
	
		if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())){
			Parcelable parcelableExtra = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Only CONNECTED and DISCONNECTED produce messages. Intermediate states such as
			// CONNECTING are dropped.
			if (null != parcelableExtra) {
				NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
				NetworkInfo.State state = networkInfo.getState();
				if (state==NetworkInfo.State.CONNECTED) {
					Message msg=new Message();
					msg.what=5;
					mHandler.sendMessage(msg);
					Log.i("wifi", "wifi已经连接");
				}
				if (state == NetworkInfo.State.DISCONNECTED) {
					Message msg=new Message();
					msg.what=1;
					mHandler.sendMessage(msg);
					Log.i("wifi", "wifi已经断开连接");
				}
			}
		}
		
	}
}
