/*
 * Opens backend pages in CordovaWebActivity and in WebActivity under Robolectric and calls the
 * Javascript objects those screens register, as page scripts would. It then checks the intents,
 * account changes and Javascript callbacks that come back. cordova() starts a page through
 * CordovaWebActivity.openWeb from a throwaway host, and exec() drives Cordova's "_cordovaNative"
 * bridge and returns the last script evaluated, whose expected start ok() builds. ynwlNative()
 * stores the opened WebActivity in a field that webView() and awaitCallback() read. It must
 * therefore run before them, and each call replaces the screen under test. setUp prepares the
 * backend and chat service and looks up AccountService for session and logout checks.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.service.AccountService;
import com.prisaren.util.JsUtils;
import com.solveren.enen.R;
import com.prisavel.app.car.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Backend pages in the Cordova container and in WebActivity,
 * and the calls those pages make to the app through Cordova's "_cordovaNative" bridge and WebActivity's "ynwlNative".
 */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {

    private Application app;
    private AccountService accounts;

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.chatService();
        app = RuntimeEnvironment.getApplication();
        accounts = AndroidApplication.getApplication().getService(AccountService.class);
    }

    /**
     * Fetches a whole response body: the "\\A" delimiter makes the Scanner return the entire
     * stream as one token, and next() throws if the body is empty.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    private static WebView web(Activity page) {
        // The screen's WebView is the first child of the fl_web_view container.
        return (WebView) ((ViewGroup) page.findViewById(R.id.fl_web_view)).getChildAt(0);
    }

    /** A page of the backend opened in the Cordova container as the app opens it. */
    private CordovaWebActivity cordova(String url) {
        // The host activity is only created, to catch the intent openWeb starts; that intent then
        // starts the page, so the URL reaches it through the same path the app uses.
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        CordovaWebActivity.openWeb(host, url);
        return Robolectric.buildActivity(CordovaWebActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** What cordova.exec in the page does: the bridge call, then the plugin's answer as the page gets it. */
    private static String exec(Activity page, String service, String action, Object... args) {
        SystemWebViewEngine.JsBridge bridge = (SystemWebViewEngine.JsBridge) shadowOf(web(page)).getJavascriptInterface("_cordovaNative");
        // The callback id is the service name plus "1", and the arguments go as one JSON array
        // string, as cordova.exec sends them.
        bridge.exec(service, action, service + "1", new JSONArray(Arrays.asList(args)).toString());
        // The plugin's answer is delivered through the main looper, so it is idled before the
        // evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(page)).getLastEvaluatedJavascript();
    }

    private static String ok(String service, String message) {
        // Expected start of a successful callback: the id, true, status 1 and the message wrapped
        // in an array. ok("CommonPlugin", "") gives
        // cordova.callbackFromNative("CommonPlugin1",true,1,[], and the text after the last comma
        // is left unchecked.
        return "cordova.callbackFromNative(\"" + service + "1\",true,1,[" + message + "],";
    }

    @Test
    public void backendPagesOpenInTheCordovaContainerWithTheSession() throws Exception {
        TestSupport.register(true);
        String sid = accounts.getSessionIdOfCurrentUser();
        // The H5 booking page of a station
        String book = Const.getBookMaintenanceWithServiceId("S1");
        String loaded = shadowOf(web(cordova(book))).getLastLoadedUrl();
        // The loaded URL is the booking URL with sessionId appended first and apptype "0" second,
        // in that order.
        assertEquals(Const.addUrlParam(Const.addUrlParam(book, "sessionId", sid), "apptype", "0"), loaded);
        assertTrue(loaded.startsWith("http://127.0.0.1:18080/static/YN/H5/index.html?serviceId=S1&sessionId=" + sid));
        // The page is fetched from the backend, and its content must include the quoted
        // 'wbxfWorkOrder' marker.
        assertTrue(get(loaded).contains("'wbxfWorkOrder'"));
        // The user agreement and the privacy policy
        for (String url : new String[]{Const.getUserSchemaUrl(), Const.getSecretPolicyUrl()}) {
            // Each of these pages must be loaded with the session id as its first query parameter.
            assertTrue(shadowOf(web(cordova(url))).getLastLoadedUrl().startsWith(url + "?sessionId=" + sid));
        }
        // The floating bar's home button leads back to the tabs
        CordovaWebActivity page = cordova(Const.getShopUrl());
        page.findViewById(R.id.iv_home).performClick();
        Intent home = shadowOf(page).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), home.getComponent().getClassName());
        // The home button starts the tab screen with goHomeFragment set, so it opens on the home
        // tab.
        assertTrue(home.getBooleanExtra("goHomeFragment", false));
    }

    @Test
    public void commonPluginLogsInAndOutAndOpensThePersonalCentre() throws Exception {
        String mobile = TestSupport.register(false);
        CordovaWebActivity page = cordova(Const.getShopUrl());
        String answer = exec(page, "CommonPlugin", "login", mobile, "secret1");
        String sid = accounts.getSessionIdOfCurrentUser();
        // The login answer's message is the session id the account service holds after the call,
        // quoted as a JSON string.
        assertTrue(answer, answer.startsWith(ok("CommonPlugin", JSONObject.quote(sid))));
        // The personal centre shows the account and its settings
        assertTrue(exec(page, "CommonPlugin", "gotoSetting").startsWith(ok("CommonPlugin", "")));
        Intent setting = shadowOf(page).getNextStartedActivity();
        AccountCenterActivity2 centre = Robolectric.buildActivity(AccountCenterActivity2.class, setting).setup().get();
        assertEquals(mobile, ((TextView) centre.findViewById(R.id.account_name)).getText().toString());
        centre.findViewById(R.id.account_icon).performClick();
        // Tapping the account icon opens the account home page in the Cordova container.
        assertEquals(Const.getAccountHomeUrl(), shadowOf(centre).getNextStartedActivity().getStringExtra(CordovaWebActivity.WEB_URL));
        // About, natively from the personal centre, as a page from the settings screen
        centre.findViewById(R.id.about).performClick();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(centre).getNextStartedActivity()).setup().get();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The native About screen shows the installed versionName, while the settings screen's
        // About row opens the backend about page instead.
        assertTrue(((TextView) about.findViewById(R.id.about)).getText().toString().contains(version));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_about).performClick();
        assertEquals(Const.getAboutUrl(), shadowOf(settings).getNextStartedActivity().getStringExtra(CordovaWebActivity.WEB_URL));
        assertTrue(exec(page, "CommonPlugin", "logout").startsWith(ok("CommonPlugin", "")));
        // After the logout call there is no current user.
        assertNull(accounts.currentUser());
    }

    @Test
    public void shareScanAndAppInfoPlugins() throws Exception {
        CordovaWebActivity page = cordova(Const.getShopUrl());
        // Two empty arguments, then the share content as a JSON object whose imageurl is an
        // explicit JSON null.
        String shared = exec(page, "SharePlugin", "start", "", "", new JSONObject().put("title", "t").put("content", "c")
                .put("url", Const.getShopUrl()).put("imageurl", JSONObject.NULL));
        assertTrue(shared, shared.startsWith(ok("SharePlugin", "\"分享成功\"")));
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(exec(page, "AppInfo", "getAppVersion").startsWith(ok("AppInfo", JSONObject.quote(version))));
        // The scanner's answer comes back to the page
        exec(page, "QCodePlugin", "start");
        Intent scan = shadowOf(page).getNextStartedActivity();
        assertEquals(CustomScanActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's result is fed back as if the scan screen returned, then the looper is
        // idled so the callback reaches the page.
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "QR-123"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web(page)).getLastEvaluatedJavascript().startsWith(ok("QCodePlugin", "\"QR-123\"")));
    }

    @Test
    public void motionPluginCallsNavigatesAndOpensScreens() throws Exception {
        CordovaWebActivity page = cordova(Const.getShopUrl());
        // With the permission granted beforehand, callTel places a direct ACTION_CALL for the
        // number.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(exec(page, "MotionPlugin", "callTel", "10086").startsWith(ok("MotionPlugin", "")));
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:10086"), call.getData());
        // The Gaode app is installed
        PackageInfo gaode = new PackageInfo();
        gaode.packageName = "com.autonavi.minimap";
        shadowOf(app.getPackageManager()).installPackage(gaode);
        // The third and fourth coordinates are the destination, which appear in the map app's URI
        // as dlat=22.9 and dlon=108.4.
        exec(page, "MotionPlugin", "navigation", "gaode", "22.8", 108.3, 22.9, 108.4, "服务站");
        Intent nav = shadowOf(page).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", nav.getPackage());
        assertTrue(nav.getDataString(), nav.getDataString().contains("dlat=22.9&dlon=108.4"));
        exec(page, "MotionPlugin", "terminalTool");
        Intent tool = shadowOf(page).getNextStartedActivity();
        assertEquals(CarObdLinkActivity.class.getName(), tool.getComponent().getClassName());
        // The terminal tool opens with the "location" type.
        assertEquals("location", tool.getStringExtra("type"));
        exec(page, "MotionPlugin", "serviceOutlets");
        assertEquals(ServiceSearchingBaiduActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        exec(page, "MotionPlugin", "newWindow", Const.getFeedbackUrl());
        Intent window = shadowOf(page).getNextStartedActivity();
        assertEquals(Const.getFeedbackUrl(), window.getStringExtra(CordovaWebActivity.WEB_URL));
        // Back on the new page (no history: it closes), close on the first
        CordovaWebActivity second = Robolectric.buildActivity(CordovaWebActivity.class, window).setup().get();
        exec(second, "MotionPlugin", "backPress");
        assertTrue(second.isFinishing());
        exec(page, "MotionPlugin", "closePage");
        assertTrue(page.isFinishing());
    }

    /** A backend page in WebActivity and its "ynwlNative" object, called as the page calls it. */
    private WebActivity webActivity;

    private JsUtils ynwlNative(String url) {
        Intent intent = new Intent(app, WebActivity.class).putExtra(WebActivity.WEB_URL, url);
        webActivity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The page object that the page scripts see as "ynwlNative".
        return (JsUtils) shadowOf(webView()).getJavascriptInterface("ynwlNative");
    }

    private WebView webView() {
        return (WebView) webActivity.findViewById(R.id.webView);
    }

    private String awaitCallback(final String prefix) {
        // String.valueOf turns a null last URL into "null", so the wait keeps polling instead of
        // throwing before anything is loaded.
        TestSupport.await(() -> String.valueOf(shadowOf(webView()).getLastLoadedUrl()).startsWith(prefix));
        return shadowOf(webView()).getLastLoadedUrl();
    }

    @Test
    public void webPageAsksForLoginVersionSettingsChatAndLogsOut() throws Exception {
        String mobile = TestSupport.register(true);
        String sid = accounts.getSessionIdOfCurrentUser();
        JsUtils js = ynwlNative(Const.getShopUrl());
        assertEquals(Const.getShopUrl(), shadowOf(webView()).getLastLoadedUrl());
        // This comes first: Robolectric's WebView takes the javascript: callbacks below for the page's URL
        js.talkWithIMServiceNew("201709270000001", "售后", "order", "42");
        // Starting the chat may not happen at once, so the test waits with peek, which leaves the
        // intent for getNextStartedActivity to take.
        TestSupport.await(() -> shadowOf(webActivity).peekNextStartedActivity() != null);
        Intent chat = shadowOf(webActivity).getNextStartedActivity();
        assertEquals(ServiceChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat receives the four call arguments followed by the URL of the page that made the
        // call.
        assertEquals(Arrays.asList("201709270000001", "售后", "order", "42", Const.getShopUrl()),
                chat.getStringArrayListExtra(ServiceChatActivity.EXTRA_WEB_CALL_PARAMS));
        js.getLoginInfo();
        // The login callback passes the current session id.
        awaitCallback("javascript:callbackNative(true, 'getLoginInfo', '" + sid + "')");
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        js.getAppVersion();
        awaitCallback("javascript:callbackNative(true, 'getAppVersion','" + version + "','");
        js.goSetting();
        shadowOf(Looper.getMainLooper()).idle();
        Intent setting = shadowOf(webActivity).getNextStartedActivity();
        assertEquals(AccountCenterActivity2.class.getName(), setting.getComponent().getClassName());
        // The personal centre opens on its settings fragment.
        assertEquals(AccountCenterActivity2.FRAGMENT_SET, setting.getIntExtra(AccountCenterActivity2.FRAGMENT_PARAM, 0));
        js.logout();
        // logout clears the current user at once, with no looper idle.
        assertNull(accounts.currentUser());
    }

    /** A followed link to another site's page leaves "ynwlNative" behind; going back to the shop page brings it back. */
    @Test
    public void linkedPageOfAnotherSiteGetsNoNativeBridge() {
        ynwlNative(Const.getShopUrl());
        // A history entry for the shop page is pushed first so onBackPressed below has a page to
        // return to.
        shadowOf(webView()).pushEntryToHistory(Const.getShopUrl());
        String other = "https://news.example.org/a.html";
        // false means the WebView loads the other site's link itself, and the screen then removes
        // "ynwlNative" for it.
        assertFalse(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), other));
        webView().loadUrl(other);
        shadowOf(webView()).pushEntryToHistory(other);
        assertNull(shadowOf(webView()).getJavascriptInterface("ynwlNative"));
        webActivity.onBackPressed();
        assertNotNull(shadowOf(webView()).getJavascriptInterface("ynwlNative"));
    }

    @Test
    public void webPageDialogsToastsGoesBackAndShares() throws Exception {
        JsUtils js = ynwlNative(Const.getShopUrl());
        js.alertDialog("提示", "确定吗", "确定", "取消");
        // The dialog's left button answers the page with an empty result array.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_button).performClick();
        awaitCallback("javascript:callbackNative(true, 'alertDialog', [])");
        js.toast("已保存");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // With "-1", goBack closes the screen once the looper runs.
        js.goBack("-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webActivity.isFinishing());
        js = ynwlNative(Const.getShopUrl());
        webActivity.onBackPressed();
        js.goBack("myorder");
        // The looper is run one second ahead, so posted work delayed by up to a second has run
        // before the result code and finish are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(WebActivity.RESULT_CODE_MYORDER, shadowOf(webActivity).getResultCode());
        assertTrue(webActivity.isFinishing());
        // The picture is fetched first, then shared
        js = ynwlNative(Const.getShopUrl());
        // The picture URL points at the test backend; the success callback comes only after the
        // picture is fetched and shared.
        js.shareToSocial("LINKS", "WEIXIN", "标题", "内容", Const.HTML_URL_IP + "/img/thumb.png", Const.getShopUrl());
        awaitCallback("javascript:callbackNative(true, 'shareToSocial', 'success')");
    }

    @Test
    public void webPagePaymentsNeverSucceed() throws Exception {
        JsUtils js = ynwlNative(Const.getShopUrl());
        // WeChat answers that the user cancelled
        js.weChatPay("wxappid", "partner", "wx-prepay-9", "Sign=WXPay", "nonce", "1700000000", "sign");
        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        cancelled.prepayId = "wx-prepay-9";
        final WXPayEntryActivity weChat = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        // '-2' is the cancelled answer's errCode, passed back to the page unchanged.
        final String unpaid = "javascript:callbackNative(true, 'weChatPay', '-2')";
        TestSupport.await(() -> {
            weChat.onResp(cancelled); // until the page's pay call has started listening
            return unpaid.equals(shadowOf(webView()).getLastLoadedUrl());
        });
        // Alipay answers unpaid
        js.aliPay("app_id=1&biz_content=%7B%22out_trade_no%22%3A%221%22%7D&sign=x");
        String answer = awaitCallback("javascript:callbackNative(true, 'aliPay', '");
        // The Alipay answer must not carry the resultStatus value checked here, so the payment
        // does not come back as completed.
        assertFalse(answer, answer.contains("resultStatus={9000}"));
    }
}
