/*
 * Bridges the page's pay call to the native cashier: execute keeps the caller's callback, points
 * the sepay config at the shop host and starts the cashier. The cashier later reports back through
 * onSuccess or onFaile on this same plugin, and those answer the saved callback.
 */
package com.briralix.plugin;

import com.prisavel.app.car.Const;
import com.solveren.sepay.PayResultCallback;
import com.solveren.sepay.SEPayMainActivity;
import com.solveren.sepay.core.sepay.config.SEPayConfig;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * Pays a shop order through the sepay cashier. Action "pay", args [orderNo, orderMoney]: success
 * when the payment completed, else an error carrying the reason (PayResultCallback.ERROR_RETURN
 * when the user left the cashier).
 */
public class SEPayPlugin extends CordovaPlugin implements PayResultCallback {

    private static final String ACTION_PAY = "pay";

    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if (ACTION_PAY.equals(action)) {
            // Only one callback is kept, so a second pay call made before the first result arrives
            // takes over the reply.
            this.callbackContext = callbackContext;
            // The pay server lives on the shop host.
            SEPayConfig.getInstance().setBaseUrl(Const.HTML_URL_IP + "/sepay");
            // Returning true right away leaves the callback open; the reply comes later through
            // the PayResultCallback methods.
            SEPayMainActivity.pay(cordova.getActivity(), args.getString(0), args.getString(1), this);
            return true;
        }
        return false;
    }

    @Override
    public void onSuccess() {
        callbackContext.success();
    }

    @Override
    public void onFaile(String msg) {
        callbackContext.error(msg);
    }
}
