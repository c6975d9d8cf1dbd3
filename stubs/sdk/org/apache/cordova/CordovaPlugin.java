// Stand-in for Apache Cordova's plugin base: the hooks the app's plugins override, with do-nothing defaults.
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONException;

public class CordovaPlugin {
    public CordovaWebView webView;
    public CordovaInterface cordova;
    protected CordovaPreferences preferences;

    /**
     * Cordova's version also takes the service name and calls pluginInitialize after initialize;
     * here only initialize runs.
     */
    public final void privateInitialize(CordovaInterface cordova, CordovaWebView webView, CordovaPreferences preferences) {
        this.cordova = cordova;
        this.webView = webView;
        this.preferences = preferences;
        initialize(cordova, webView);
    }

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    }

    /** Runs a call from the page; false means the action is unknown. */
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public Boolean shouldAllowRequest(String url) {
        return null;
    }

    /** TRUE lets pages at url call plugins. */
    public Boolean shouldAllowBridgeAccess(String url) {
        return null;
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }
}
