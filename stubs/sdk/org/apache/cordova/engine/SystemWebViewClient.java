// Stand-in for Apache Cordova's web view client base (the app's client overrides what it needs).
package org.apache.cordova.engine;

import android.webkit.WebViewClient;

/**
 * Cordova's client asks plugins before navigating or loading; this one adds nothing to
 * WebViewClient.
 */
public class SystemWebViewClient extends WebViewClient {
    protected final SystemWebViewEngine parentEngine;

    public SystemWebViewClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }
}
