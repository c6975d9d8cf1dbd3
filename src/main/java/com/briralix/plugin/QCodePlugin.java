/*
 * Starts a barcode scan from the web page and returns the decoded text. execute saves the
 * CallbackContext in a field and launches the scanner through ZXing's IntentIntegrator, with
 * CustomScanActivity as the capture screen. Cordova sends the activity result back to
 * onActivityResult, which answers the saved callback. A second start before the first scan ends
 * replaces the stored callback.
 */
package com.briralix.plugin;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.prisavel.app.car.app.CustomScanActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class QCodePlugin extends CordovaPlugin {

    private static final String TAG = "QCodePlugin";
    /**
     * Callback of the most recent start call; it is answered only in onActivityResult.
     */
    private CallbackContext callbackContext;


    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("start")) {
            Log.d("qCodeStart", "???");
            this.callbackContext = callbackContext;
            startQrActivity();

            return true;
        }
        return false;
    }

    private void startQrActivity() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(cordova.getActivity()).setOrientationLocked(false);
        intentIntegrator.setCaptureActivity(CustomScanActivity.class);
        //开启相机扫码
        Intent intent = intentIntegrator.createScanIntent();
        // Registers this plugin so Cordova delivers the scanner's activity result to it.
        cordova.setActivityResultCallback(this);
        // IntentIntegrator.REQUEST_CODE is what parseActivityResult checks for when it recognises
        // the scan result.
        cordova.startActivityForResult(this, intent, IntentIntegrator.REQUEST_CODE);
    }

    @Override
    public Boolean shouldAllowRequest(String url) {
        return true;
    }

    @Override
    public Boolean shouldAllowBridgeAccess(String url) {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for other request codes, so those results are ignored
        // here.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            // Null contents, as on a cancelled scan, only shows a toast and leaves the page's
            // callback unanswered.
            if (result.getContents() == null) {
                Toast.makeText(cordova.getActivity(), "内容为空", Toast.LENGTH_LONG).show();
            } else {
                String str = result.getContents();
                this.callbackContext.success(str);
            }
        }
    }

}
