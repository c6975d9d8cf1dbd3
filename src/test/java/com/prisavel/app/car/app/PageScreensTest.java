/*
 * Checks screens that load their content from the local test backend. They are the notification
 * list, the Cordova pages opened from the main tabs, and the payment path from a Cordova page
 * through the pay plugin to the cashier and back. get fetches backend URLs directly, so a test can
 * drive the shop API and compare what a page loads with what the server serves. The last test
 * hands a WeChat pay answer to its entry activity and checks both the listener and the broadcast.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.PayService;
import com.prisavel.app.car.wxapi.WXPayEntryActivity;
import com.solveren.enen.R;
import com.solveren.sepay.SEPayMainActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification list, the Cordova pages and the pay plugin. */
@RunWith(RobolectricTestRunner.class)
public class PageScreensTest {

    @Test
    public void notificationCentreOpensTheOtherListWhichDeletesAndCountsAgain() throws Exception {
        ScreenUser.login();
        // The centre is used only to produce the list's intent; under Robolectric the click
        // records it without launching anything.
        NotificationCenterActivity2 centre = Robolectric.buildActivity(NotificationCenterActivity2.class).setup().get();
        centre.findViewById(R.id.other).performClick();
        Intent listIntent = shadowOf(centre).getNextStartedActivity();
        assertEquals(NotificationListActivity.TYPE_OTHER, listIntent.getIntExtra(NotificationListActivity.TYPE, 0));

        NotificationListActivity activity = Robolectric.buildActivity(NotificationListActivity.class, listIntent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list_view_result);
        // Texts can be read only once both adapter rows and their child views exist.
        TestSupport.await(() -> list.getAdapter().getCount() >= 2 && list.getChildCount() >= 2);
        int count = list.getAdapter().getCount();
        List<String> texts = new ArrayList<String>();
        // Only rows that have views are searched, so the expected notice must be among the rows
        // laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.info)).getText().toString());
        }
        assertTrue(texts.toString(), texts.contains("5月1日至5月7日各服务站保养工时费八折。"));
        list.getChildAt(0).findViewById(R.id.bt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_button).performClick();
        // Confirming with the dialog's left button must remove exactly one row.
        assertEquals(count - 1, list.getAdapter().getCount());

        // A fresh centre must still show text for the other category after the delete.
        NotificationCenterActivity2 again = Robolectric.buildActivity(NotificationCenterActivity2.class).setup().get();
        assertTrue(((TextView) again.findViewById(R.id.other_content)).getText().length() > 0);
    }

    @Test
    public void violationQueryAndPrivacyPolicyLoadTheirPagesFromTheBackendAsTheTabsOpenThem() throws Exception {
        ScreenUser.login();
        Main3Activity main = Robolectric.buildActivity(Main3Activity.class).setup().get();
        main.findViewById(R.id.rl_tab_category).performClick();
        // Idling the main looper lets the tab switch finish before the tab's entry is looked up
        // and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.fl_violation_query).performClick();
        // Each page is checked twice: the URL it loads must point at the backend page, and the
        // page fetched from that URL must contain its title.
        assertTrue(page(main, "weizhang.htm").contains("违章查询"));
        main.findViewById(R.id.rl_tab_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl_policy).performClick();
        assertTrue(page(main, "PrivacyStatement.htm").contains("隐私政策"));
    }

    /** The page the Cordova container opened by the last click loads: its URL on the backend and its text. */
    private static String page(Main3Activity main, String name) throws Exception {
        CordovaWebActivity page = Robolectric.buildActivity(CordovaWebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The Cordova web view is the container's first child, and its shadow records the last URL
        // it was told to load.
        String loaded = shadowOf((WebView) ((ViewGroup) page.findViewById(R.id.fl_web_view)).getChildAt(0)).getLastLoadedUrl();
        // A prefix match leaves room for a query string after the page name.
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:18080/views/about/" + name));
        return get(loaded);
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next returns the whole body;
            // an empty body makes next throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void payPluginOpensTheCashierWhichListsPayTypesAndNeverCompletesAPayment() throws Exception {
        ScreenUser.login();
        // what the shop's cart page does: add a part, then submit the order
        String shop = Const.HTML_URL_IP + "/shop/newapi/index.php?sessionID="
                + AndroidApplication.getApplication().getService(AccountService.class).getSessionIdOfCurrentUser() + "&method=";
        get(shop + "item.cart.add&quantity=1&bl_id=0&item_id=101");
        // The cart must hold an item before an order can be created; creating it yields the order
        // number the plugin needs.
        String orderNo = new JSONObject(get(shop + "order.create&name=wang&phone=13800000000&address=nanning")).getJSONObject("data").getString("orderSn");

        // a page in the Cordova container calls the plugin through the bridge, as cordova.exec does (the bridge serves
        // local pages only: Cordova refuses it to remote pages that no plugin allows)
        CordovaWebActivity page = Robolectric.buildActivity(CordovaWebActivity.class,
                CordovaWebActivity.getStartIntent(RuntimeEnvironment.getApplication(), "file:///android_asset/www/pay.html")).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.fl_web_view)).getChildAt(0);
        SystemWebViewEngine.JsBridge bridge = (SystemWebViewEngine.JsBridge) shadowOf(web).getJavascriptInterface("_cordovaNative");
        // The arguments follow cordova.exec: service, action, callback id, and a JSON array
        // holding the order number and amount.
        bridge.exec("SEPayPlugin", "pay", "SEPayPlugin1", new JSONArray().put(orderNo).put("58.00").toString());

        Intent cashierIntent = shadowOf(page).getNextStartedActivity();
        SEPayMainActivity cashier = Robolectric.buildActivity(SEPayMainActivity.class, cashierIntent).setup().get();
        // The cashier must show the amount passed to the plugin, with the yuan sign in front.
        assertEquals("¥58.00", ((TextView) cashier.findViewById(R.id.tv_orderMoney)).getText().toString());
        final RecyclerView types = (RecyclerView) cashier.findViewById(R.id.rv_payType);
        // Waits until both pay types have row views before one is clicked.
        TestSupport.await(() -> types.getChildCount() == 2);
        assertEquals("微信支付", ((TextView) types.getChildAt(1).findViewById(R.id.tv_typename)).getText().toString());
        // Choosing the second type, WeChat, must finish the cashier without completing a payment.
        types.getChildAt(1).performClick();
        TestSupport.await(cashier::isFinishing);
        // The reply to the page runs on the main looper, so the looper is drained before the web
        // view's last script is read. false marks an error callback for the same id the call used.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript()
                .startsWith("cordova.callbackFromNative(\"SEPayPlugin1\",false,"));
        // The order must still be listed with its unpaid status, showing the attempt changed
        // nothing on the server.
        assertTrue(get(shop + "order.list").contains("待付款"));
    }

    @Test
    public void weChatsPayAnswerReachesThePayListenersAndTheCashier() {
        // Starts at 1, which differs from the cancel code, so the check passes only if the
        // listener overwrote it.
        final int[] heard = {1};
        AndroidApplication.getApplication().getService(PayService.class).addPayResultListener(new PayService.PayResultListener() {
            @Override
            public void onPayResp(int resultCode) {
                heard[0] = resultCode;
            }
        });
        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        cancelled.prepayId = "wx-prepay-1";
        // onResp is called directly with a cancelled response, in place of WeChat delivering one.
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(cancelled);
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, heard[0]);
        // The result must be the first broadcast sent in the test, and it must carry the same
        // error code as an extra.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(PayService.ACTION_WECHAT_PAY_RESULT, broadcast.getAction());
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, broadcast.getIntExtra(PayService.EXTRA_WECHAT_PAY_RESULT, 0));
    }
}
