/*
 * Robolectric tests for work started from host screens or from push broadcasts: the background
 * message poll, the account centre and car-health entries, the message tab, news pushes, common
 * questions, locating, navigation and the WeChat service. Small helpers read the shadow start
 * queue. next pops one started activity, drain empties the queue so later checks see only new
 * starts, and icon reads the resource behind a TextView's left drawable. Tests either log in first
 * or start the backend or chat service directly. Anything they change that later tests would see,
 * such as the poll service, an extra bound car or a system property, is undone in a finally block.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.SupportMapFragment;
import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.service.CarManageService;
import com.solveren.enen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs the host or a push reaches: background poll, account centre and car health, message tab,
 * news push with official accounts and service network, common questions, locate, navigation, WeChat service.
 */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {

    /**
     * The application's shadow records every service, activity and popup started from the
     * application context, and push and install both work through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs the tasks queued on the main looper, such as fragment transactions posted by a tab
        // click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class of the next screen the activity started. */
    private static String next(Activity a) {
        // Popping consumes the start, so two calls in a row see two different starts. Returns null
        // when nothing is queued.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * The body is empty on purpose. Each condition check removes one queued intent, so the loop
     * stops once the queue is empty.
     */
    private static void drain(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the screens the start opened
        }
    }

    private static int icon(TextView v) {
        // Index 0 is the left drawable. Its source resource id lets the test compare against
        // R.drawable constants directly.
        return shadowOf(v.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void backgroundPollTurnsTheMessageBadgeRed() throws Exception {
        ScreenUser.login();
        AccountCenterActivity2 centre = Robolectric.buildActivity(AccountCenterActivity2.class).setup().get();
        final TextView msg = centre.findViewById(R.id.main_msg);
        assertEquals(R.drawable.msg_icon, icon(msg));
        // the poll service the app started at launch
        Intent started = shadowOf(app).getNextStartedService();
        // Started services come out in start order, so earlier ones are skipped until the poll
        // task appears.
        while (!LinkBackgroundTask.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // Only create() runs, so the test relies on polling starting there.
        Robolectric.buildService(LinkBackgroundTask.class, started).create();
        try {
            TestSupport.await(() -> icon(msg) == R.drawable.msg_icon_red);
        } finally {
            // Sent synchronously in finally, so the poll stops before the next test even when the
            // await fails.
            LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(LinkBackgroundTask.ACTION_STOP_QUERY));
        }
    }

    @Test
    public void accountCentreOpensItsEntries_carHealthLockCheckNeedsTheOpenedService() throws Exception {
        ScreenUser.login();
        AccountCenterActivity2 centre = Robolectric.buildActivity(AccountCenterActivity2.class).setup().get();
        // entries and screens are paired by index, so both arrays must keep the same order and
        // length.
        int[] entries = {R.id.bind_device, R.id.bind_manage, R.id.vehicle_monitor, R.id.message_center};
        Class<?>[] screens = {BindDeviceActivity.class, BindManageActivity.class, WorriesFreeActivity.class, NotificationCenterActivity2.class};
        for (int i = 0; i < entries.length; i++) {
            centre.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), next(centre));
        }

        centre.findViewById(R.id.my_car_health).performClick();
        // The car-health view must finish showing before its status entries are clicked.
        idle();
        centre.findViewById(R.id.dia_location_status).performClick();
        Intent location = shadowOf(centre).getNextStartedActivity();
        assertEquals(CarObdLinkActivity.class.getName(), location.getComponent().getClassName());
        assertEquals("location", location.getStringExtra("type"));
        // the owner's box 860003 has not opened the service
        centre.findViewById(R.id.dia_lock_status).performClick();
        assertEquals("用户未开启财产无忧业务!", ShadowToast.getTextOfLatestToast());
        // A refused lock check shows only a toast; nothing is started.
        assertNull(next(centre));

        // an owner of 860001, which has
        String mobile = TestSupport.register(true);
        CarManageService cars = AndroidApplication.getApplication().getService(CarManageService.class);
        // The second user binds 860001 and getBindCar refreshes the current user's cars, so the
        // same centre now checks that car. The unbind in finally keeps the binding from reaching
        // other tests.
        cars.bindDevice(mobile, "860001", "123456");
        try {
            cars.getBindCar(mobile);
            centre.findViewById(R.id.dia_lock_status).performClick();
            assertEquals("lock", shadowOf(centre).getNextStartedActivity().getStringExtra("type"));
        } finally {
            cars.unbindCar(mobile, "860001");
        }
    }

    @Test
    public void messageTabOpensEachCategory() throws Exception {
        ScreenUser.login();
        Main3Activity main = Robolectric.buildActivity(Main3Activity.class).setup().get();
        main.findViewById(R.id.rl_tab_xy).performClick();
        idle();
        // Clears the starts left over from launching the main screen, so each click below is
        // matched to its own start.
        drain(main);
        int[] entries = {R.id.repair_notify, R.id.maintain_notify, R.id.device_exception, R.id.security_notify, R.id.other};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            // Index 0 opens failure alerts and index 1 opens maintenance. The rest open the
            // notification list with type i - 1: device_exception gets 1, security_notify 2 and
            // other 3.
            String screen = i == 0 ? FailureAlertActivity.class.getName() : i == 1 ? CarMaintenanceActivity.class.getName()
                    : NotificationListActivity.class.getName();
            assertEquals(screen, open.getComponent().getClassName());
            if (i > 1) {
                assertEquals(i - 1, open.getIntExtra("type", 0));
            }
        }
    }

    private Intent push(String action, String extra) {
        // The app's package is added as the category, and the payload goes in JPush's EXTRA_EXTRA,
        // as the receivers read it.
        return new Intent(action).addCategory(app.getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extra);
    }

    private static String news(String id, String title) {
        // Two news items share the given id prefix, suffixed "a" and "b". Only the first carries
        // the given title, which is the one the list check looks for.
        return "{\"jsonNews\":{\"news\":[{\"Nid\":\"" + id + "a\",\"NTitle\":\"" + title + "\",\"NUrl\":\"static/YN/H5/index.html#/main/home\","
                + "\"TUpdTm\":\"2024-05-01 09:00:00\"},{\"Nid\":\"" + id + "b\",\"NTitle\":\"服务站预约上线\",\"NUrl\":\"static/YN/H5/index.html#/main/home\","
                + "\"TUpdTm\":\"2024-05-01 09:00:00\"}]}}";
    }

    @Test
    public void newsPushOpensOfficialAccounts_whoseMenuOpensServiceNetworkAndAccountCentre() {
        TestSupport.backend();
        app.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, news("N1", "夏季保养季开启")));
        // The received push is sent before the opened one with the same payload. The opened push
        // starts the screen from the application context, so the start appears on the app's
        // shadow.
        app.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED, news("N1", "夏季保养季开启")));
        idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(OfficialAccountsActivity.class.getName(), open.getComponent().getClassName());
        OfficialAccountsActivity accounts = Robolectric.buildActivity(OfficialAccountsActivity.class, open).setup().get();
        final ListView list = accounts.findViewById(R.id.list);
        TestSupport.await(() -> list.getChildCount() == 1);
        assertEquals("夏季保养季开启", ((TextView) list.getChildAt(0).findViewById(R.id.title_1)).getText().toString());

        // a news push while the screen is in front is stored and brings the screen up again
        app.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, news("N2", "滤清器专场")));
        idle();
        assertEquals(OfficialAccountsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        final TextView mine = accounts.findViewById(R.id.menu_title_3);
        // The menu titles load asynchronously; menu_3 is clicked only after its title has arrived.
        TestSupport.await(() -> "我的".equals(mine.getText().toString()));
        accounts.findViewById(R.id.menu_3).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals("服务网络", ((TextView) popup.getContentView().findViewById(R.id.item_1)).getText().toString());
        popup.getContentView().findViewById(R.id.item_content_1).performClick();
        Intent netIntent = shadowOf(accounts).getNextStartedActivity();
        ServiceNetActivity net = Robolectric.buildActivity(ServiceNetActivity.class, netIntent).setup().get();
        net.findViewById(R.id.btn_nearby).performClick();
        assertEquals(ServiceSearchingBaiduActivity.class.getName(), next(net));
        net.findViewById(R.id.btn_list).performClick();
        assertEquals(ServiceListActivity.class.getName(), next(net));

        // The menu is opened again and the same PopupWindow reference is reused, so that window
        // must be the one shown again.
        accounts.findViewById(R.id.menu_3).performClick();
        popup.getContentView().findViewById(R.id.item_content_2).performClick();
        assertEquals(AccountCenterActivity2.class.getName(), next(accounts));
    }

    @Test
    public void commonQuestionsFromTheServiceCentreExpandToTheirAnswers() throws Exception {
        ScreenUser.login();
        ServiceCenterActivity centre = Robolectric.buildActivity(ServiceCenterActivity.class).setup().get();
        centre.findViewById(R.id.iv_ask).performClick();
        QuestionsActivity questions = Robolectric.buildActivity(QuestionsActivity.class, shadowOf(centre).getNextStartedActivity()).setup().get();
        final ListView list = questions.findViewById(R.id.question_list);
        // Waits until the adapter is set and four rows are laid out, because row 2 is read below.
        TestSupport.await(() -> list.getAdapter() != null && list.getChildCount() == 4);
        View row = list.getChildAt(2);
        assertEquals("保养提醒是如何计算的？", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        // The answer stays collapsed until the row itself is clicked.
        assertEquals(View.GONE, row.findViewById(R.id.item_content_layout).getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_content_layout).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.item_content)).getText().toString().startsWith("按上次保养里程"));
    }

    /**
     * Returns the map of the first SupportMapFragment, or null when the screen holds none.
     */
    private static BaiduMap homeMap(Main3Activity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SupportMapFragment) {
                return ((SupportMapFragment) f).getMapView().getMap();
            }
        }
        return null;
    }

    @Test
    public void locateCentresTheHomeMapOnMyFix() {
        // The test supplies the location fix as "latitude,longitude" through this property and
        // clears it in finally.
        System.setProperty("sdk.location", "22.8170,108.3669");
        TestSupport.chatService();
        try {
            Main3Activity main = Robolectric.buildActivity(Main3Activity.class).setup().get();
            BaiduMap map = homeMap(main);
            main.findViewById(R.id.iv_locate).performClick();
            // Gives delayed location callbacks one second of main-looper time before the map is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            MyLocationData fix = map.getLocationData();
            // the fix in Baidu's coordinates, a few hundred metres off the GPS one
            assertEquals(22.817, fix.latitude, 0.02);
            assertEquals(108.3669, fix.longitude, 0.02);
            MapStatus status = map.getMapStatus();
            // The camera must be centred exactly on the fix (1e-9 tolerance) at zoom 15, unlike
            // the loose 0.02-degree check on the fix itself.
            assertEquals(fix.latitude, status.target.latitude, 1e-9);
            assertEquals(fix.longitude, status.target.longitude, 1e-9);
            assertEquals(15f, status.zoom, 0);
        } finally {
            System.clearProperty("sdk.location");
        }
    }

    private void install(String packageName) {
        // Registering a package with the shadow package manager makes later installed-app checks
        // see it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void navigationOpensGaodeElseBaiduElseSaysNoMapApp() {
        TestSupport.chatService();
        Main3Activity main = Robolectric.buildActivity(Main3Activity.class).setup().get();
        drain(main);
        View navigate = main.findViewById(R.id.tv_navigation);
        navigate.performClick();
        assertEquals("应用未安装地图APP，暂无法启动导航", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Installs build up during the test, so the third click sees both map apps. Gaode winning
        // that click shows that Gaode is preferred over Baidu.
        install("com.baidu.BaiduMap");
        navigate.performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("baidumap://map/direction?mode=driving"));

        install("com.autonavi.minimap");
        navigate.performClick();
        Intent gaode = shadowOf(main).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", gaode.getPackage());
        assertTrue(gaode.getDataString().startsWith("amapuri://route/plan/"));
    }

    @Test
    public void weChatServiceWithoutWeChatOnlyTellsTheUser() {
        TestSupport.chatService();
        Main3Activity main = Robolectric.buildActivity(Main3Activity.class).setup().get();
        drain(main);
        main.findViewById(R.id.iv_servis_weixin).performClick();
        assertEquals("正在跳转客服…", ShadowToast.getTextOfLatestToast());
        // The toast is the only effect: no activity is started from the main screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        DriveHelperActivity helper = Robolectric.buildActivity(DriveHelperActivity.class).setup().get();
        helper.findViewById(R.id.btnRight).performClick();
        // The helper's right button must start nothing, either from the activity or from the
        // application context.
        assertNull(shadowOf(helper).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
