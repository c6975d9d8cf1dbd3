// Stand-in for Apache Cordova's web view interface.
package org.apache.cordova;

import java.util.List;

/**
 * Declares far fewer methods than Cordova's.
 */
public interface CordovaWebView {
    boolean isInitialized();

    void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences);

    void loadUrl(String url);

    void clearCache();

    void sendPluginResult(PluginResult result, String callbackId);
}
