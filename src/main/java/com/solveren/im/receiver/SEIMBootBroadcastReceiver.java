/*
 * Forwards every broadcast it receives to SEIMService, copying the broadcast's action onto an
 * explicit service intent or using "other" when the action is null. The service is started only
 * while SEIMSdk reports that the user is not logged out. The log line is written in both cases.
 */
package com.solveren.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.service.SEIMService;

@Deprecated
public class SEIMBootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent mIntentForService = new Intent(context, SEIMService.class);

		if (intent.getAction() != null) {
			mIntentForService.setAction(intent.getAction());
		} else {
			mIntentForService.setAction("other");
		}

		Log4j.debug("~~~~~~~~~~ SEIMBootBroadcastReceiver action="
				+ mIntentForService.getAction() + ", isLogout="
				+ SEIMSdk.getInstance().isLogout());

		if (!SEIMSdk.getInstance().isLogout()) {
			context.startService(mIntentForService);
		}

	}

}
