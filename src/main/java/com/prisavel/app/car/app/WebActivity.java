/*
 * Hosts a WebView that shows the app's web pages and exposes a JavaScript bridge named ynwlNative,
 * through which pages ask for native login, dialogs, back navigation, payment, app version,
 * sharing and settings. Bridge methods are called off the UI thread, so they either use
 * runOnUiThread or post a Message to handler, which turns each result into a
 * javascript:callbackNative(...) URL loaded into the page. On back, a page whose URL contains
 * Const.HTML_URL_IP is told first, and the app goes back 500 ms later unless the page's own goBack
 * call cancels that. exposeBridgeTo adds or removes the bridge before navigations according to the
 * target host. The activity finishes itself when it returns after more than 25 minutes stopped.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.PayService;
import com.prisavel.app.car.service.SharingService;
import com.prisavel.app.car.util.FileUtil;
import com.prisavel.app.car.util.PictureHelpUtil;
import com.prisavel.app.car.view.CheckLoginView;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisavel.app.car.view.ScreenShotDialogBuilder;
import com.prisaren.util.JavaScriptUtils;
import com.prisaren.util.JsUtils;
import com.prisaren.util.LogUtils;
import com.solveren.enen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Expects the page to open in the WEB_URL extra; TITLE_INTRESID may hold either a String or a
 * string resource id, and CAN_ZOOM a boolean.
 */
public class WebActivity extends ShopHeaderActivity implements
        View.OnLongClickListener {
    /**
     * Result code set when the page calls goBack("myorder"), just before the activity finishes.
     */
    public static final int RESULT_CODE_MYORDER = 1;
    /**
     * Intent extra keys read in onCreate, initWebView and exposeBridgeTo; WEB_URL's host also
     * decides which pages get the bridge.
     */
    public static String TITLE_INTRESID = "title_name";
    public static String WEB_URL = "web_url";
    public static String CAN_ZOOM = "can_zoom";
    public static final int REQUEST_CODE_WEBACTIVITY = 1;
    /**
     * 选择文件的requestCode
     */
    public static final int REQUEST_CODE_FILE_CHOOSE = 2;

    /**
     * Request code for AccountCenterActivity2 started by goSetting; when it returns,
     * onActivityResult reloads the member-center URL.
     */
    public static final int REQUEST_CODE_SETTING = 3;

    /**
     * Callback of the file chooser that is waiting for an answer, held from startFileChooser to
     * onActivityResult. It is typed with a wildcard because onActivityResult first hands it a Uri
     * and, if that throws ClassCastException, a one-element String[] instead.
     */
    private ValueCallback<?> uploadMessage;

    private ProgressBar progressbar;
    private WebView webview;

    private boolean canZoom;
    private static final String LOG_TAG = "WebActivity";

    private ScreenShotDialogBuilder dialogBuilder;
    /**
     * URL of the image last long-pressed. The save dialog is built once and reused, so its
     * listeners read this field when tapped rather than capturing the URL of the first long press.
     */
    private String longPressImageUrl;

    /**
     * 返回键已通知网页，延时后再执行返回
     */
    private AtomicBoolean isBackStarted = new AtomicBoolean();

    /**
     * What codes for handler. Apart from LOADURL and GOBACK, each one wraps msg.obj into a
     * callbackNative call named after the matching bridge method.
     */
    private final int MSG_TYPE_LOADURL = 0;
    private final int MSG_TYPE_GOBACK = 1;
    private final int MSG_TYPE_ALIPAY = 2;
    private final int MSG_TYPE_WECHATPAY = 3;
    private final int MSG_TYPE_GET_APP_VERSION = 4;
    private final int MSG_TYPE_SCREEN_SHOT = 5;
    private final int MSG_TYPE_SHARE = 6;
    /**
     * Created without a Looper argument while the activity is constructed on the main thread, so
     * its messages run on the UI thread; WebView calls must run there, which is why pay threads
     * and bridge methods post to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_LOADURL:
                    String url = (String) msg.obj;
                    webview.loadUrl(url);
                    break;
                case MSG_TYPE_GOBACK:
                    // getAndSet(false) lets the delayed back run at most once, and if the page's
                    // goBack has already reset the flag, this message does nothing.
                    if (isBackStarted.getAndSet(false)) {
                        webviewGoBack();
                    }
                    break;
                case MSG_TYPE_ALIPAY:
                    // The pay result is passed through javaScriptEscape before it goes inside the
                    // single-quoted JS string literal; the same holds for the weChatPay and
                    // getAppVersion cases below.
                    webview.loadUrl("javascript:callbackNative(true, 'aliPay', '"
                            + JavaScriptUtils.javaScriptEscape((String) msg.obj) + "')");
                    break;
                case MSG_TYPE_WECHATPAY:
                    webview.loadUrl("javascript:callbackNative(true, 'weChatPay', '"
                            + JavaScriptUtils.javaScriptEscape((String) msg.obj) + "')");
                    break;
                case MSG_TYPE_GET_APP_VERSION:
                    // obj is the three-element array built by getAppVersion: versionName,
                    // versionCode as text, and "android", in that order.
                    String[] strings = (String[]) msg.obj;
                    webview.loadUrl("javascript:callbackNative(true, 'getAppVersion','"
                            + JavaScriptUtils.javaScriptEscape(strings[0]) + "','"
                            + JavaScriptUtils.javaScriptEscape(strings[1]) + "','"
                            + JavaScriptUtils.javaScriptEscape(strings[2]) +
                            "')");
                    break;
                case MSG_TYPE_SCREEN_SHOT:
                    // obj is the Boolean from saveScreenShot, so string concatenation puts 'true'
                    // or 'false' into the callback.
                    webview.loadUrl("javascript:callbackNative(true, 'screenShot', '" + msg.obj + "')");
                    break;
                case MSG_TYPE_SHARE:
                    // obj is the status string handed back by the sharing service's
                    // OnShareListener.
                    webview.loadUrl("javascript:callbackNative(true, 'shareToSocial', '" + msg.obj + "')");
                    break;
                default:
                    break;
            }
        }
    };
    private PayService payService;
    private AndroidApplication app;

    @Override
    public void onBackPressed() {
        // Without a WebView the default back handling runs; otherwise the page or the WebView
        // history decides.
        if (webview != null) {
            //If showing YC page, notify the page first and go back after a delay, if not, webview go back
            if (isShowingYC()) {
                LogUtils.d(LOG_TAG, "back url: " + webview.getOriginalUrl());
                // The flag is set before the delayed message is posted, so MSG_TYPE_GOBACK always
                // finds it true unless goBack from the page cleared it in between.
                isBackStarted.set(true);
                //通知网页返回
                webview.loadUrl("javascript:callbackNative(true, 'onBackKeyDown', [])");
                // 500 ms gives the page time to answer through ynwlNative.goBack; that call clears
                // the flag and removes this message, so only the page's choice takes effect.
                handler.sendEmptyMessageDelayed(MSG_TYPE_GOBACK, 500);
            } else {
                webviewGoBack();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Substring test on the current URL; while nothing is loaded yet getUrl() is null and the
     * result is false, so back uses webviewGoBack directly.
     */
    private boolean isShowingYC(){
        return webview.getUrl() != null && webview.getUrl().contains(Const.HTML_URL_IP);
    }

    @Override
    protected void onGoBackClicked(View v) {
        // The header's back button follows the same path as the hardware back key.
        onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        progressbar.setMax(100);
        // Read before initWebView, which uses canZoom for the zoom settings.
        canZoom = getIntent().getBooleanExtra(CAN_ZOOM, false);
        app = ((AndroidApplication) getApplication());
        initWebView();
    }

    private void initWebView() {
        showRightAddButton(false);
        if (getIntent() != null) {
            // A String extra wins. Otherwise the extra is read as an int, and a missing or
            // non-positive id falls back to app_name; with no extra at all, getIntExtra returns
            // R.string.app_name itself.
            if (getIntent().getStringExtra(TITLE_INTRESID) != null) {
                setTitle(getIntent().getStringExtra(TITLE_INTRESID));
            } else {
                int resId = getIntent().getIntExtra(TITLE_INTRESID,
                        R.string.app_name);
                resId = (resId > 0 ? resId : R.string.app_name);
                setTitle(resId);
            }

            webview = (WebView) findViewById(R.id.webView);

            final WebSettings webSettings = webview.getSettings();
            webSettings.setAllowFileAccess(true);
            // wenview启用JavaScript功能
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            // Set whether the WebView supports display zoom controls using on-screen zoom controls.
            webSettings.setSupportZoom(canZoom);
            webSettings.setBuiltInZoomControls(canZoom);
            webSettings.setDisplayZoomControls(false);
            webview.loadUrl(getIntent().getStringExtra(WEB_URL));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On API 19 and up, cached copies are used even when stale, and the network is
                // used only when nothing is cached.
                webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            // 所有连接均在webview打开
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view,
                                               SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean handled = true;
                    if (url.startsWith("weixin://wap/pay?")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(WebActivity.this, "用户还没有安装微信！", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        exposeBridgeTo(url);
                        handled = super.shouldOverrideUrlLoading(view, url);
                    }
                    return handled;
                }

                @Override
                public void onPageStarted(WebView view, String url,
                                          Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    LogUtils.d(LOG_TAG, "onPageStarted: " + url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The title is taken from the finished page; onReceivedTitle below also sets
                    // it as soon as the title arrives.
                    WebActivity.this.setTitle(view.getTitle());
                    LogUtils.d(LOG_TAG, "onPageFinished: " + url);
                }
            });
            webview.setWebChromeClient(new MyWebChromeClient());
            // The bridge is attached here for the first page; later navigations add or remove it
            // through exposeBridgeTo.
            webview.addJavascriptInterface(js, "ynwlNative");
            webview.setOnLongClickListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // stopTime stays 0 until the first onStop, so the first start never finishes. Example:
        // stopped for 26 minutes gives stopDuration 1,560,000 ms, which is over 1,500,000, so
        // finish() runs.
        if (stopTime != 0) {
            long stopDuration = System.currentTimeMillis() - stopTime;
            if (stopDuration > mostDuration) {
                finish();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Recorded on every stop; onStart and onSaveInstanceState read it.
        stopTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTime = 0;
    }

    private static final String KEY_STOP_TIME = "key_stop_time";
    private long stopTime;
    /**
     * 25 × 60 × 1000 = 1,500,000 ms, the longest stop after which the page is kept.
     */
    private long mostDuration = 25 * 60 * 1000;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated instance, whose own stopTime starts at 0, can still apply the
        // time limit in onRestoreInstanceState.
        outState.putLong(KEY_STOP_TIME, stopTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key gives 0, which skips the check; Date.getTime() uses the same clock as
        // currentTimeMillis in onStop.
        long savedStopTime = savedInstanceState.getLong(KEY_STOP_TIME, 0);
        if (savedStopTime != 0) {
            long stopDuration = new Date().getTime() - savedStopTime;
            if (stopDuration > mostDuration) {
                finish();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only a long press on an image (plain or inside a link) opens the save dialog; getExtra()
        // holds the image URL for these hit types.
        if (v instanceof WebView) {
            WebView.HitTestResult result = ((WebView) v).getHitTestResult();
            if (result != null) {
                int type = result.getType();
                if (type == WebView.HitTestResult.IMAGE_TYPE
                        || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    showScreenShotDialog(result.getExtra());
                }
            }
        }
        // Returning false leaves the long press unconsumed, so the WebView's default long-press
        // handling still runs.
        return false;
    }

    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);
            Log.d("javascript", "message" + message + " " + lineNumber + " sourceId: " + sourceID);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType) {
            startFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType, String capture) {
            startFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            startFileChooser(uploadMsg);
        }

        public void showFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, boolean capture) {
            startFileChooser(uploadMsg);
        }

        @Override
        public void onReceivedTitle(WebView webView, String s) {
            super.onReceivedTitle(webView, s);
            WebActivity.this.setTitle(s);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress runs from 0 to 100; the bar shows while loading and hides at exactly 100.
            progressbar.setProgress(newProgress);
            if (newProgress == 100) {
                progressbar.setVisibility(View.GONE);
            } else {
                progressbar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the callback, then opens the system chooser for any openable image; the answer comes
     * back in onActivityResult under REQUEST_CODE_FILE_CHOOSE. A second call before an answer
     * replaces the stored callback.
     */
    private void startFileChooser(ValueCallback<Uri> uploadMsg) {
        // 选择文件
        uploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        startActivityForResult(Intent.createChooser(i, "选择文件"),
                REQUEST_CODE_FILE_CHOOSE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // WebView.onResume and onPause are looked up by reflection; any failure, such as
            // NoSuchMethodException, is only logged, so the lifecycle carries on.
            webview.getClass().getMethod("onResume")
                    .invoke(webview, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            webview.getClass().getMethod("onPause")
                    .invoke(webview, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_FILE_CHOOSE) {
            // With no pending callback there is nothing to answer, so the result is dropped.
            if (uploadMessage == null) {
                return;
            }
            // A cancel, or no data, gives null, which is still passed on below.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

            if (result != null && "content".equals(result.getScheme())) {
                String filePath = FileUtil.getAbsoluteImagePath(result, getApplicationContext());
                if (!TextUtils.isEmpty(filePath)) {
                    result = Uri.parse("file://" + filePath);
                }
            }
            try {
                ((ValueCallback<Uri>) uploadMessage).onReceiveValue(result);
            } catch (ClassCastException e) {
                if (result != null) {
                    String[] results = new String[]{
                            result.toString().replace("file://", "")};
                    ((ValueCallback<String[]>) uploadMessage).onReceiveValue(results);
                }
            }
            // Cleared so that a later chooser result cannot reach a callback that has already been
            // answered.
            uploadMessage = null;
        }

        if (requestCode == REQUEST_CODE_SETTING) {
            // After the settings screen returns, the member-center URL, with id and type added by
            // Const.addIdAndType, is loaded.
            webview.loadUrl(Const.addIdAndType(Const.getMemberCenterUrl()));
        }
    }


    /**
     * Safe to call from any thread: the URL is posted to handler and loaded on the UI thread,
     * which is how bridge callbacks from login listeners reach the page.
     */
    private void loadUrlOnUi(final String url) {
        Message msg = new Message();
        msg.what = MSG_TYPE_LOADURL;
        msg.obj = url;
        handler.sendMessage(msg);
    }

    /**
     * Checked in order. On the listed Alipay wap pay or login pages, a two-button dialog offers to
     * leave, and confirming clears history and opens the order URL. On the async payment result
     * page, a one-button notice is shown and nothing else happens. Otherwise the WebView goes back
     * one entry, or the activity finishes when there is no history.
     */
    private void webviewGoBack() {
        String origUrl = webview.getOriginalUrl();
        String url = webview.getUrl();
        if ((origUrl != null && origUrl.contains("wappaygw.alipay.com/service/rest.htm"))
                || (url != null && url.contains("wappaygw.alipay.com/cashier/wapcashier_login.htm"))
                || (url != null && url.contains("wappaygw.alipay.com/cashier/wapcashier_confirm_login.htm"))) {
            final CustomerDialogBuilder alert = new CustomerDialogBuilder(this);
            alert.setMessage(R.string.back_from_alipay);
            alert.setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    webview.clearHistory();
                    webview.loadUrl(Const.getMyOrderUrlWithSession());
                }
            });
            alert.setRightButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        } else if (origUrl != null && origUrl.contains("wapcashier.alipay.com/cashier/asyn_payment_result.htm")) {
            final CustomerDialogBuilder alert = new CustomerDialogBuilder(this);
            alert.setMessage(R.string.back_from_alipay_complete);
            alert.setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.disableRightButton();
            alert.show();
        } else if (webview.canGoBack()) {
            // canGoBack guarantees a current index of at least 1, so index−1 is the entry goBack
            // will show; the bridge is set for its host before going there.
            WebBackForwardList history = webview.copyBackForwardList();
            exposeBridgeTo(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
            webview.goBack();
        } else {
            finish();
        }
    }

    /**
     * Gives the "ynwlNative" bridge to a page of the app's own hosts (the page it opened, and the
     * shop's) and takes it from a page of any other host. A change takes effect with the next page
     * loaded, so it is made before the page is loaded.
     */
    private void exposeBridgeTo(String url) {
        // Exact, case-sensitive host equality with the start URL's host or Const.HTML_URL_IP's
        // host; a subdomain does not match. URLs without a host, such as javascript: or
        // about:blank, lose the bridge.
        String host = Uri.parse(url).getHost();
        if (host != null && (host.equals(Uri.parse(getIntent().getStringExtra(WEB_URL)).getHost())
                || host.equals(Uri.parse(Const.HTML_URL_IP).getHost()))) {
            webview.addJavascriptInterface(js, "ynwlNative");
        } else {
            webview.removeJavascriptInterface("ynwlNative");
        }
    }

    private JsUtils js = new JsUtils() {
        @JavascriptInterface
        @Override
        public void getLoginInfo() {
            // Answers callbackNative(true, 'getLoginInfo', escapedSessionId) on login success and
            // (false, ..., []) when the user backs out; loginFail and ResetPwdCall send nothing,
            // so the page gets no callback in those cases.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //登录
                    CheckLoginView.checkLogin(WebActivity.this, new CheckLoginView.OnLoginListener() {

                        @Override
                        public void onBack() {
                            loadUrlOnUi("javascript:callbackNative(false, 'getLoginInfo', [])");
                        }

                        @Override
                        public void loginSuccess() {
                            String sessionId = app.getService(AccountService.class)
                                    .getSessionIdOfCurrentUser();
                            loadUrlOnUi("javascript:callbackNative(true, 'getLoginInfo', '"
                                    + JavaScriptUtils.javaScriptEscape(sessionId) + "')");
                        }

                        @Override
                        public void loginFail(String err_msg) {
                        }

                        @Override
                        public void ResetPwdCall() {
                        }
                    }, false);
                }
            });
        }

        @JavascriptInterface
        @Override
        public void alertDialog(final String title, final String content, final String leftButton, final String rightButton) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
            CustomerDialogBuilder alert = new CustomerDialogBuilder(WebActivity.this);
            if (!TextUtils.isEmpty(title)) {
                alert.setTitle(title);
            }
            alert.setMessage(content);
            if (!TextUtils.isEmpty(leftButton)) {
                alert.setLeftButton(leftButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loadUrlOnUi("javascript:callbackNative(true, 'alertDialog', [])");
                    }
                });
            } else {
                alert.disableLeftButton();
            }
            if (!TextUtils.isEmpty(rightButton)) {
                alert.setRightButton(rightButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loadUrlOnUi("javascript:callbackNative(false, 'alertDialog', [])");
                    }
                });
            } else {
                alert.disableRightButton();
            }
            alert.show();
                }
            });
        }

        @JavascriptInterface
        @Override
        public void goBack(final String url) {
            // Clears the flag and any pending delayed back first, so the page's answer to
            // onBackKeyDown replaces the default back. Then "-1" finishes, "myorder" finishes with
            // RESULT_CODE_MYORDER, any other non-empty string is loaded as a URL after the bridge
            // is set for its host, and null or empty runs webviewGoBack.
            isBackStarted.set(false);
                handler.removeMessages(MSG_TYPE_GOBACK);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if ("-1".equals(url)) {
                            finish();
                        } else if ("myorder".equals(url)) {//前往订单
                            setResult(RESULT_CODE_MYORDER);
                            finish();
                        } else {
                            if (!TextUtils.isEmpty(url)) {
                                exposeBridgeTo(url);
                                webview.loadUrl(url);
                            } else {
                                webviewGoBack();
                            }
                        }
                    }
                });
        }

        @JavascriptInterface
        @Override
        public void toast(final String message) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(WebActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        @Override
        public void aliPay(final String payInfo) {
            // PayTask.pay blocks until the payment flow ends, so it runs on a new thread; its
            // result string reaches the page through MSG_TYPE_ALIPAY.
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    PayTask alipay = new PayTask(WebActivity.this);
                    // 调用支付接口
                    String result = alipay.pay(payInfo, true);
                    Message msg = new Message();
                    msg.what = MSG_TYPE_ALIPAY;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }

        @JavascriptInterface
        @Override
        public void weChatPay(final String appId, final String partnerId, final String prepayId,
                              final String packageValue, final String nonceStr, final String timeStamp, final String sign) {
            Log.d(LOG_TAG, "weChatPay call " + appId + " " + partnerId + " " + prepayId + " " +
                    packageValue + " " + nonceStr + " " + timeStamp + " " + sign);
            // The listener is registered before payByWechat is called, so a quick response is not
            // missed; it removes itself after the first result, so later responses are not
            // forwarded twice. The int result code is sent as text.
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    payService = app.getService(PayService.class);
                    payService.addPayResultListener(new PayService.PayResultListener() {
                        @Override
                        public void onPayResp(int resultCode) {
                            String result = String.valueOf(resultCode);
                            Message msg = new Message();
                            msg.what = MSG_TYPE_WECHATPAY;
                            msg.obj = result;
                            handler.sendMessage(msg);
                            //防止多次回调
                            payService.removePayResultListener(this);
                        }
                    });
                    boolean isSend = payService.payByWechat(appId, partnerId, prepayId, packageValue,
                            nonceStr, timeStamp, sign);
                    // isSend is only logged; if sending fails, nothing from this method reaches
                    // the page.
                    Log.d(LOG_TAG, "weChatPay isSend: " + isSend);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }

        @JavascriptInterface
        @Override
        public void logout() {
            // Delegated to AccountService with the activity as context and false as its second
            // argument.
            app.getService(AccountService.class).logout(WebActivity.this, false);
        }

        @Override
        public void hideSoftInput() {
            // Uses the WebView's window token, so nothing happens before the WebView exists.
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (webview != null) {
                inputmanger.hideSoftInputFromInputMethod(
                        webview.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        @JavascriptInterface
        @Override
        public void talkWithIMService(String toServiceId, String userId, String password) {
            // This older entry point only shows a toast; the page gets no callback.
            Toast.makeText(WebActivity.this, "不支持老版本的接口调用", Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        @Override
        public void talkWithIMServiceNew(final String enterpriseCode, final String seatName,
                                         final String biztype, final String bizid) {
            // Opens ServiceChatActivity only after login succeeds; WEB_CALL_PARAMS is a list in
            // fixed order: enterpriseCode, seatName, biztype, bizid, then the current page URL.
            // Other login outcomes do nothing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
            CheckLoginView.checkLogin(WebActivity.this, new CheckLoginView.OnLoginListener() {

                @Override
                public void loginSuccess() {
                    Intent intent = new Intent(WebActivity.this, ServiceChatActivity.class);
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(enterpriseCode);
                    list.add(seatName);
                    list.add(biztype);
                    list.add(bizid);
                    list.add(webview.getUrl());
                    intent.putExtra("WEB_CALL_PARAMS", list);
                    startActivity(intent);
                }

                @Override
                public void loginFail(String err_msg) {
                }

                @Override
                public void onBack() {
                }

                @Override
                public void ResetPwdCall() {
                }
            });
                }
            });
        }

        @JavascriptInterface
        @Override
        public void getAppVersion() {
            // "0.1" and 0 are the values sent if the package lookup fails. Otherwise the page
            // gets, for example, ('2.3', '45', 'android') when versionName is 2.3 and versionCode
            // is 45.
            String version = "0.1";
            int code = 0;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = packageInfo.versionName;
                code = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String[] result = new String[]{version, String.valueOf(code), "android"};
            Message message = new Message();
            message.what = MSG_TYPE_GET_APP_VERSION;
            message.obj = result;
            handler.sendMessage(message);
        }

        @JavascriptInterface
        @Override
        public void screenShot() {
        }

        @JavascriptInterface
        @Override
        public void shareToSocial(final String type, final String platform, final String title,
                                  final String content, final String imageUrl, final String targetUrl) {
            // The thumbnail is downloaded before sharing; see shareHaveThumb.
            shareHaveThumb(type, platform, title, content, imageUrl, targetUrl);
        }

        @JavascriptInterface
        @Override
        public void goSetting() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // fragment_param 1 is passed to AccountCenterActivity2, and it is started for
                    // a result so the member-center page reloads on return.
                    Intent intent = new Intent(WebActivity.this, AccountCenterActivity2.class);
                    intent.putExtra("fragment_param", 1);
                    startActivityForResult(intent, REQUEST_CODE_SETTING);
                }
            });
        }
    };

    /**
     * Shares without downloading a thumbnail first; the sharing service's status is posted as
     * MSG_TYPE_SHARE and reaches the page as the shareToSocial callback.
     */
    private void share(final String type, final String platform, final String title,
                       final String content, final String imageUrl, final String targetUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AndroidApplication.getApplication().getService(SharingService.class)
                        .shareByUmeng(WebActivity.this, new SharingService.OnShareListener() {
                            @Override
                            public void onShare(String status) {
                                Message message = new Message();
                                message.obj = status;
                                message.what = MSG_TYPE_SHARE;
                                handler.sendMessage(message);
                            }
                        }, platform, type, title, content, imageUrl, targetUrl);
            }
        });
    }

    /**
     * 长按图片时显示保存图片的对话框
     */
    private void showScreenShotDialog(final String imageUrl) {
        // Updated on every long press before the dialog is shown, so the reused listeners act on
        // the newest image.
        longPressImageUrl = imageUrl;
        if (dialogBuilder == null) {
            dialogBuilder = new ScreenShotDialogBuilder(WebActivity.this);
            dialogBuilder.setSaveListener(new DialogInterface.OnClickListener() { //长按保存图片
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveImage(true, longPressImageUrl);
                    dialog.dismiss();
                }
            }).setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { //取消
                    // saveImage with false takes no action, so cancelling only dismisses the
                    // dialog.
                    saveImage(false, longPressImageUrl);
                    dialog.dismiss();
                }
            });
        }
        // Repeated long presses while the dialog is open do not show it a second time.
        if (!dialogBuilder.isShowing()) {
            dialogBuilder.show();
        }
    }

    /**
     * 将网路上图片保存到本地
     */
    private void saveImage(boolean saveImage, String imageUrl) {

        if (saveImage) {
            // Only URLs starting with "http" (http and https) are downloaded; a data: image, for
            // example, gets the invalid-link toast. The file is named image<millis>.jpg inside
            // <base path>/image.
            if (!TextUtils.isEmpty(imageUrl) && imageUrl.startsWith("http")) {
                String dirPath = PictureHelpUtil.getBasePath(this) + "/" + "image";
                String fileName = "image" + System.currentTimeMillis() + ".jpg";
                PictureHelpUtil.saveImageFromServer(this, imageUrl, fileName, dirPath,
                        new PictureHelpUtil.OnImageSaveListener() {
                            @Override
                            public void onImageSaveListener(String status, String savePath) {
                                if ("success".equals(status)) {  //保存成功
                                    Toast.makeText(WebActivity.this, "图片已经成功保存至"
                                            + savePath, Toast.LENGTH_SHORT).show();
                                    // The media-scanner broadcast makes the saved file visible to
                                    // gallery apps; statuses other than "success" and "fail" show
                                    // nothing.
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            Uri.fromFile(new File(savePath))));
                                } else if ("fail".equals(status)) { //保存失败
                                    Toast.makeText(WebActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            } else {
                Toast.makeText(this, "无效的图片链接！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 先将分享的缩略图下载到本地，再进行分享
     */
    private void shareHaveThumb(final String type, final String platform, final String title,
                                final String content, final String imageUrl, final String targetUrl) {
        //这里先下载
        if (!TextUtils.isEmpty(imageUrl) && imageUrl.startsWith("http")) {
            String dirPath = PictureHelpUtil.getBasePath(this) + "/" + "image";
            String fileName = "image" + System.currentTimeMillis() + ".jpg";
            // Sharing goes ahead whatever the download result: an empty savePath is only logged
            // and still passed to shareByUmeng, and the share call is posted with runOnUiThread.
            PictureHelpUtil.saveImageFromServer(this, imageUrl, fileName, dirPath,
                    new PictureHelpUtil.OnImageSaveListener() {
                        @Override
                        public void onImageSaveListener(String status, final String savePath) {
                            if (TextUtils.isEmpty(savePath)) {
                                Log.d(LOG_TAG, "分享的图片下载失败");
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AndroidApplication.getApplication()
                                            .getService(SharingService.class)
                                            .shareByUmeng(WebActivity.this, new SharingService.OnShareListener() {
                                                @Override
                                                public void onShare(String status) {
                                                    Message message = new Message();
                                                    message.obj = status;
                                                    message.what = MSG_TYPE_SHARE;
                                                    handler.sendMessage(message);
                                                }
                                            }, platform, type, title, content, imageUrl, targetUrl, savePath);
                                }
                            });
                        }
                    });
        } else {
            // A missing or non-http thumbnail URL means no share at all, only the toast, and the
            // page gets no callback.
            Toast.makeText(this, "无效的图片链接！", Toast.LENGTH_SHORT).show();
        }
    }

    //view截屏操作
    private void saveScreenShot(boolean isShot) {
        // isShot is reused to hold the save result, so the page receives false when saving was
        // declined or failed, and true only after savePicture succeeded. The file is saved as
        // image<millis>.jpg inside <base path>/image.
        Message message = new Message();
        message.what = MSG_TYPE_SCREEN_SHOT;
        if (isShot) { //保存到本地
            Bitmap bitmap = PictureHelpUtil.screenShot(this, true);
            final String dirPath = PictureHelpUtil.getBasePath(this) + "/" + "image";
            final String fileName = "image" + System.currentTimeMillis() + ".jpg";
            isShot = PictureHelpUtil.savePicture(bitmap, dirPath, fileName);
            if (isShot) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WebActivity.this, "图片已经成功保存至"
                                + dirPath + "/" + fileName, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        // Sent in every case, so the page always gets a screenShot callback with true or false.
        message.obj = isShot;
        handler.sendMessage(message);
    }
}
