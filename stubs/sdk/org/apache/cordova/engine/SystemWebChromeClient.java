// Stand-in for Apache Cordova's chrome client base: its default file choosers open the system content
// picker through the Cordova host and hand the picked file back to the page.
package org.apache.cordova.engine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.apache.cordova.CordovaPlugin;

public class SystemWebChromeClient extends WebChromeClient {
    private static final int FILECHOOSER_RESULTCODE = 5173;
    protected final SystemWebViewEngine parentEngine;

    public SystemWebChromeClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }

    public void openFileChooser(final ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType);
        parentEngine.cordova.startActivityForResult(new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                uploadMsg.onReceiveValue(data == null || resultCode != Activity.RESULT_OK ? null : data.getData());
            }
        }, intent, FILECHOOSER_RESULTCODE);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathsCallback,
                                     final FileChooserParams fileChooserParams) {
        // Cordova catches ActivityNotFoundException here and passes null to the callback; a
        // missing picker app is not handled in this stub.
        parentEngine.cordova.startActivityForResult(new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                filePathsCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
            }
        }, fileChooserParams.createIntent(), FILECHOOSER_RESULTCODE);
        return true;
    }
}
