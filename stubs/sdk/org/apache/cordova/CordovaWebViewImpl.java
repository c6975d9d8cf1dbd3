// Stand-in for Apache Cordova's web view: loads pages through its engine, initialises the plugins and
// runs the page's plugin calls (exec, reached from the page through the engine's "_cordovaNative"
// JavaScript bridge) when the page's URL is a file:// URL or a plugin allows bridge access to it.
package org.apache.cordova;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CordovaWebViewImpl implements CordovaWebView {
    private final SystemWebViewEngine engine;
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<>();
    private CordovaInterface cordova;

    public CordovaWebViewImpl(SystemWebViewEngine engine) {
        this.engine = engine;
    }

    @Override
    public boolean isInitialized() {
        return cordova != null;
    }

    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        this.cordova = cordova;
        engine.init(this, cordova);
        for (PluginEntry e : pluginEntries) {
            plugins.put(e.service, e.plugin);
            e.plugin.privateInitialize(cordova, this, preferences);
        }
    }

    @Override
    public void loadUrl(String url) {
        engine.loadUrl(url);
    }

    @Override
    public void clearCache() {
        engine.clearCache();
    }

    /**
     * Cordova also catches any other exception from execute and sends an error result; here such
     * an exception propagates to the bridge call.
     */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CallbackContext callback = new CallbackContext(callbackId, this);
        if (!bridgeAllowed(engine.getUrl())) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION));
            return;
        }
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return;
        }
        try {
            if (!plugin.execute(action, new CordovaArgs(new JSONArray(rawArgs)), callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    private boolean bridgeAllowed(String url) {
        if (url != null && url.startsWith("file://")) return true;
        for (CordovaPlugin p : plugins.values()) {
            if (Boolean.TRUE.equals(p.shouldAllowBridgeAccess(url))) return true;
        }
        return false;
    }

    @Override
    public void sendPluginResult(PluginResult result, String callbackId) {
        engine.sendJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
                + (result.getStatus() == PluginResult.Status.OK || result.getStatus() == PluginResult.Status.NO_RESULT)
                + "," + result.getStatus().ordinal() + ",[" + (result.getMessage() == null ? "" : result.getMessage())
                + "]," + result.getKeepCallback() + ");");
    }
}
