/*
 * Relays a received broadcast to SEIMService, carrying over its action or "other" when none is
 * set. The service is started only when SEIMSdk is not in the logged-out state, so after a logout
 * these events no longer start it.
 */
package com.solveren.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.service.SEIMService;

public class SEIMEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent mIntentForService = new Intent(context, SEIMService.class);

		if (intent.getAction() != null) {
			mIntentForService.setAction(intent.getAction());
		} else {
			mIntentForService.setAction("other");
		}

		Log4j.debug("~~~~~~~~~~ SEIMEventReceiver action="
				+ mIntentForService.getAction() + ", isLogout="
				+ SEIMSdk.getInstance().isLogout());

		if (!SEIMSdk.getInstance().isLogout()) {
			context.startService(mIntentForService);
		}

	}

}
