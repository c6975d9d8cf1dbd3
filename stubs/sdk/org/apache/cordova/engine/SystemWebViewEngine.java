// Stand-in for Apache Cordova's system web view engine: drives the SystemWebView, exposes the plugin
// bridge to the page as "_cordovaNative" and sends plugin results into the page as JavaScript.
package org.apache.cordova.engine;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebViewImpl;

public class SystemWebViewEngine {
    private final SystemWebView webView;
    CordovaInterface cordova;

    public SystemWebViewEngine(SystemWebView webView) {
        this.webView = webView;
    }

    /** The page's way in: cordova.js calls _cordovaNative.exec(service, action, callbackId, argsJson). */
    public static class JsBridge {
        private final CordovaWebViewImpl parent;

        JsBridge(CordovaWebViewImpl parent) {
            this.parent = parent;
        }

        /**
         * Cordova's exposed exec also takes a bridge secret that must match one given to the page;
         * this stub has none.
         */
        @JavascriptInterface
        public void exec(String service, String action, String callbackId, String rawArgs) {
            parent.exec(service, action, callbackId, rawArgs);
        }
    }

    public void init(CordovaWebViewImpl parent, CordovaInterface cordova) {
        this.cordova = cordova;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(parent), "_cordovaNative");
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public void clearCache() {
        webView.clearCache(true);
    }

    public void sendJavascript(final String js) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }
}
