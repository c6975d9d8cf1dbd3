/*
 * Starts SystemMsgService from a broadcast and logs under that service's tag.
 */
package com.prisavel.app.car.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * on boot broadcast receiver
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    /**
     * The intent action is not checked, so any broadcast routed here starts the service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(SystemMsgService.class.getSimpleName(), "boot finish.");
        SystemMsgService.start(context);
    }
}
