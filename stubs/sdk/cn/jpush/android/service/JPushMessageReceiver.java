// Stand-in for the JPush message receiver base: the stand-in push service sends it nothing to handle.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ignores every intent, unlike JPush's receiver, which dispatches to callbacks.
 */
public class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
