/*
 * Exposes one Cordova action, getAppVersion, which reads the host activity's version name and
 * returns it to the web page as a string.
 */
package com.briralix.plugin;

import com.prisavel.app.car.util.AppInfoUtils;
import com.prisaren.util.LogUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class AppInfoPlugin extends CordovaPlugin {

    private static final String ACTION_GET_APP_VERSION = "getAppVersion";

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Any other action string returns false, which Cordova reports to the page as an invalid
        // action.
        switch (action) {
            case ACTION_GET_APP_VERSION:
                getAppVersion(callbackContext);
                return true;
        }
        return false;
    }


    private void getAppVersion(CallbackContext callbackContext) {
        try {
            String appVersion = AppInfoUtils.getAppVersionName(cordova.getActivity());
            callbackContext.success(appVersion);
        } catch (Exception e) {
            LogUtils.e("getAppVersion", e.getMessage(), e);
            callbackContext.error(e.getMessage());
        }
    }
}
