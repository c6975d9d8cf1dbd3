/*
 * Connects the web page to account handling and one native screen. Login and logout go through the
 * AccountService that the application hands out, and gotoSetting opens the account center
 * activity. execute maps each action string to a private method, taking login's username and
 * password from argument positions 0 and 1. Each handled action answers through the
 * CallbackContext it was given, with either success or an error message.
 */
package com.briralix.plugin;

import android.content.Intent;

import com.prisavel.app.car.app.AccountCenterActivity2;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class CommonPlugin extends CordovaPlugin {

    private static final String ACTION_LOGIN = "login";
    private static final String ACTION_LOGOUT = "logout";
    private static final String ACTION_GOTO_SETTING = "gotoSetting";

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Unknown actions fall through to false, so Cordova answers them with an invalid-action
        // error.
        switch (action) {
            case ACTION_LOGIN: {
                // CordovaArgs.getString throws JSONException when an index is missing, and that
                // exception leaves execute before login is attempted.
                String username = args.getString(0);
                String password = args.getString(1);
                login(username, password, callbackContext);
                return true;
            }
            case ACTION_LOGOUT: {
                logout(callbackContext);
                return true;
            }
            case ACTION_GOTO_SETTING: {
                gotoSetting(callbackContext);
                return true;
            }
        }
        return false;
    }

    private void gotoSetting(final CallbackContext callbackContext) {
        // Starting an activity is posted to the UI thread because execute is not called on it.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(cordova.getActivity(), AccountCenterActivity2.class);
                    intent.putExtra("fragment_param", 1);
                    cordova.getActivity().startActivity(intent);
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    private void login(String username, String password, CallbackContext callbackContext) {
        AccountService accountService = AndroidApplication.getApplication().getService(AccountService.class);
        try {
            // The login runs synchronously on the calling thread; the session id is read only
            // after it returns without throwing.
            accountService.login(username, password, null, null, null, null);
            String sessionId = accountService.getSessionIdOfCurrentUser();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, sessionId);
            // keepCallback leaves the page's callback registered after this OK result instead of
            // releasing it.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (ApiInvocationException e) {
            // Only ApiInvocationException is caught; its invocation status supplies the error text
            // sent to the page.
            callbackContext.error(e.getInvocationStatus().getMessage());
        }
    }

    private void logout(CallbackContext callbackContext) {
        AccountService accountService = AndroidApplication.getApplication().getService(AccountService.class);
        try {
            // Logout gets the current activity and false as they are; success is reported only if
            // it returns without an ApiInvocationException.
            accountService.logout(cordova.getActivity(), false);
            callbackContext.success();
        } catch (ApiInvocationException e) {
            callbackContext.error(e.getInvocationStatus().getMessage());
        }
    }

    @Override
    public Boolean shouldAllowRequest(String url) {
        return true;
    }

    @Override
    public Boolean shouldAllowBridgeAccess(String url) {
        return true;
    }
}
