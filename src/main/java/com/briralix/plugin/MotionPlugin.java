/*
 * Carries out the page's navigation requests: phone calls, map routes, native screens, a new web
 * window, and back or close on the host activity. execute decodes positional arguments and
 * dispatches, and most actions start an Intent without answering the callback. callTel is the only
 * asynchronous path. It stores the number and callback in fields and asks PermissionHelper for
 * CALL_PHONE. The call is placed later from onPermissionsSuccess, so the fields hold whatever the
 * most recent callTel stored.
 */
package com.briralix.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.prisavel.app.car.app.BaseActivity;
import com.prisavel.app.car.app.CarObdLinkActivity;
import com.prisavel.app.car.app.CordovaWebActivity;
import com.prisavel.app.car.app.ServiceSearchingBaiduActivity;
import com.prisavel.app.car.util.OpenLocalMapUtils;
import com.prisavel.app.car.util.PermissionHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class MotionPlugin extends CordovaPlugin
        implements PermissionHelper.PermissionInterface {
    private static final String ACTION_BACK_PRESS = "backPress";
    private static final String ACTION_CLOSE_PAGE = "closePage";
    private static final String ACTION_TERMINAL_TOOL = "terminalTool";
    private static final String ACTION_CALL_TEL = "callTel";
    private static final String ACTION_NAVIGATION = "navigation";
    private static final String ACTION_SERVICE_OUTLETS = "serviceOutlets";
    private static final String ACTION_CUSTOMER_SERVICE = "customerService";
    private static final String ACTION_NEW_WINDOW = "newWindow";
    /**
     * Callback of the latest callTel, answered from onPermissionsSuccess or onPermissionsFail.
     */
    private CallbackContext callbackContext;
    /**
     * Created on the first permission request and reused for later ones.
     */
    private PermissionHelper mPermissionHelper;
    /**
     * Number to dial once permission is granted, set by callTel just before the request.
     */
    private String tel;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case ACTION_CALL_TEL: {
                // This local tel shadows the field; callTel copies it into the field.
                String tel = args.getString(0);
                callTel(tel, callbackContext);
                return true;
            }
            case ACTION_NAVIGATION: {
                String appName = args.getString(0);
                // The start point is optional and the route still opens with the terminal point
                // alone. For args ["x", "", 0, 30.5, 120.1, "A"], Double.valueOf("") throws
                // NumberFormatException, so both start values stay null. If argument 1 parses but
                // argument 2 fails, only the longitude stays null.
                Double startLatitude = null;
                Double startLongitude = null;
                try {
                    startLatitude = Double.valueOf(args.getString(1));
                    startLongitude = args.getDouble(2);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The terminal values have no such guard: a missing or non-numeric one throws
                // JSONException out of execute.
                double terminalLatitude = args.getDouble(3);
                double terminalLongitude = args.getDouble(4);
                String terminalName = args.getString(5);

                navagation(appName, startLatitude, startLongitude, terminalLatitude, terminalLongitude, terminalName);
                return true;
            }
            case ACTION_TERMINAL_TOOL: {
                gotoTerminalTool();
                return true;
            }
            case ACTION_SERVICE_OUTLETS: {
                gotoServiceOutlets();
                return true;
            }
            case ACTION_CUSTOMER_SERVICE: {
                gotoCustomerService();
                return true;
            }
            case ACTION_NEW_WINDOW: {
                String url = args.getString(0);
                openNewWindow(url, callbackContext);
                return true;
            }
            case ACTION_BACK_PRESS: {
                // Activity methods like onBackPressed and finish must run on the UI thread, so
                // both actions are posted there.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cordova.getActivity().onBackPressed();
                    }
                });
                return true;
            }
            case ACTION_CLOSE_PAGE: {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cordova.getActivity().finish();
                    }
                });
                return true;
            }
        }
        return false;
    }

    private void openNewWindow(String url, CallbackContext callbackContext) {
        // TextUtils.isEmpty is true for both null and "", so either one gets the error callback.
        if (!TextUtils.isEmpty(url)) {
            CordovaWebActivity.openWeb(cordova.getActivity(), url);
            callbackContext.success();
        } else {
            callbackContext.error("url为空");
        }
    }

    private void gotoCustomerService() {
        BaseActivity.gotoWeixinSercice(cordova.getActivity());
    }

    private void gotoServiceOutlets() {
        cordova.getActivity().startActivity(new Intent(cordova.getActivity(), ServiceSearchingBaiduActivity.class));
    }

    private void gotoTerminalTool() {
        Intent intent = new Intent(cordova.getActivity(), CarObdLinkActivity.class);
        intent.putExtra("type", "location");
        cordova.getActivity().startActivity(intent);
    }

    private void navagation(String appType, Double startLatitude, Double startLongitude, double terminalLatitude, double terminalLongitude, String terminalName) {
        OpenLocalMapUtils.openLocalMapRoute(cordova.getActivity(), startLatitude, startLongitude, terminalLatitude, terminalLongitude, null, terminalName);
    }

    private void callTel(String tel, CallbackContext callbackContext) {
        this.tel = tel;
        this.callbackContext = callbackContext;
        // No call is placed here; the outcome arrives through onPermissionsSuccess or
        // onPermissionsFail.
        requestPermissions(Manifest.permission.CALL_PHONE);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Results go to PermissionHelper first. Cordova's default handling runs only when no
        // helper exists yet or the helper reports the result as not handled.
        if (mPermissionHelper == null || !mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    private void requestPermissions(String... permissions) {
        if (mPermissionHelper == null) {
            mPermissionHelper = new PermissionHelper(cordova.getActivity(), this);
        }
        mPermissionHelper.requestPermissions(permissions);
    }

    @Override
    public int getPermissionsRequestCode() {
        // Constant code 1, the same for every permission set this plugin asks for.
        return 1;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onPermissionsSuccess(int requestCode) {
        // ACTION_CALL dials at once instead of opening the dialer, hence the MissingPermission
        // suppression; a tel of "12345" becomes the URI tel:12345.
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + tel);
        intent.setData(data);
        cordova.getActivity().startActivity(intent);
        // Guards against answering when no callTel has stored a callback.
        if (callbackContext != null) {
            callbackContext.success();
        }
    }

    @Override
    public void onPermissionsFail() {
        if (callbackContext != null) {
            callbackContext.error("没有权限");
        }
    }
}
