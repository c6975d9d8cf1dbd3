/*
 * Drives the app's broadcast receivers and system-started services by sending broadcasts to the
 * application and then idling the main looper. What they did is read from the shadow application's
 * queues of started services and activities, and from the notification manager. logIn prepares the
 * backend, chat service and a logged-in account, and keeps the chat controller so the @After can
 * log out. startedServices drains the started-service queue, so each call discards earlier entries
 * and the next call sees only new starts.
 */
package com.prisavel.app.car.service;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.CarMaintenanceActivity;
import com.prisavel.app.car.app.FailureAlertActivity;
import com.prisavel.app.car.app.Main3Activity;
import com.prisavel.app.car.app.NotificationListActivity;
import com.prisavel.app.car.app.SettingActivity;
import com.prisavel.app.car.entity.MessageInfoType;
import com.solveren.enen.R;
import com.solveren.im.SEIMSdk;
import com.solveren.im.service.SEIMService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receivers and services the system starts: update check, boot and network events, ECU data upload, car pushes. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ServiceController<SEIMService> chat;

    /** A new account logged in, also to the chat server (its service bound and started as Android does). */
    private String logIn() {
        TestSupport.backend();
        chat = TestSupport.chatService();
        String mobile = TestSupport.register(true);
        // The chat service gets its start command after registration, as Android would deliver it.
        // The chat SDK logs in asynchronously, hence the wait that follows.
        chat.startCommand(0, 1);
        TestSupport.await(() -> !SEIMSdk.getInstance().isLogout());
        return mobile;
    }

    @After
    public void stopChat() {
        if (chat != null) {
            AndroidApplication.getApplication().getService(AccountService.class).logout(null, false);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The services started since the last call, as "class action". */
    private List<String> startedServices() {
        List<String> started = new ArrayList<String>();
        // getNextStartedService removes each intent it returns and gives null once the queue is
        // empty, which ends the loop.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            // A start without an action is recorded as "<class> null", which the boot check below
            // relies on.
            started.add(i.getComponent().getClassName() + " " + i.getAction());
        }
        return started;
    }

    @Test
    public void updateCheckAfterStartPostsANotificationThatOpensSettings() {
        TestSupport.backend();
        // Setting the installed version name to "0.9" makes the backend's 1.0 count as a newer
        // version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        // Skips the app's other start-up service intents until it reaches the one for
        // SystemMsgService.
        Intent start = shadowOf(app).getNextStartedService();
        while (!SystemMsgService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(SystemMsgService.class, start).create().startCommand(0, 1);
        // The looper is advanced five seconds of clock time, so delayed main-thread work in the
        // update check gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 2 may be posted from another thread, so it is polled for until it
        // appears.
        TestSupport.await(() -> shadowOf(nm).getNotification(2) != null);
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("发现新版本：车主助手1.0", shadowOf(n).getContentText().toString());

        // The saved intent is what the notification's PendingIntent wraps. Launching
        // SettingActivity with it shows the update dialog.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        Robolectric.buildActivity(SettingActivity.class, open).setup();
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("发现更新版本(1.0)", ((TextView) update.findViewById(R.id.download_title)).getText().toString());
    }

    @Test
    public void bootAndNetworkChangesStartTheUpdateAndChatServices_notOnceLoggedOut() throws Exception {
        // before any login the chat receivers find the chat SDK the app started
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        logIn();
        // Drains the starts caused by login, so the checks below see only what the boot broadcast
        // starts.
        startedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(SystemMsgService.class.getName() + " null"));
        assertTrue(started.toString(), started.contains(SEIMService.class.getName() + " " + Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // On a connectivity change, the first service started is the chat service, with that
        // action.
        assertEquals(SEIMService.class.getName() + " " + ConnectivityManager.CONNECTIVITY_ACTION, startedServices().get(0));

        AndroidApplication.getApplication().getService(AccountService.class).logout(null, false);
        // Drains anything logout started, so the emptiness check sees only the broadcast's effect.
        startedServices();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(startedServices().isEmpty());
    }

    private void wifiConnected(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The SSID is set on the WifiManager's connection info, and a connected Wi-Fi NetworkInfo
        // is attached to the broadcast, so the receiver sees both.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        idle();
    }

    @Test
    public void ecuDataIsUploadedWhenAWifiOtherThanTheBoxConnects() throws Exception {
        logIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final File data = new File(Environment.getExternalStorageDirectory(), "ecu_data.txt");
        final File gz = new File(data.getPath() + ".gz");
        try (FileOutputStream out = new FileOutputStream(data)) {
            // A single CRLF-terminated record is written in GBK as the ECU data file.
            out.write("2024-05-01 09:00:00,1450,88,97\r\n".getBytes("GBK"));
        }

        // the box's own Wi-Fi
        wifiConnected("yn860001");
        // Gives any background work from the broadcast time to run. The file still existing, with
        // no .gz, shows the box's Wi-Fi triggered no upload.
        Thread.sleep(500);
        idle();
        assertTrue(data.exists());
        assertFalse(gz.exists());

        wifiConnected("home");
        // both files go once the backend has taken the archive
        TestSupport.await(() -> !data.exists() && !gz.exists());
    }

    private Intent push(String action, String type) {
        // The payload nests the message under jsonNews.message. CType carries the type that
        // chooses the screen to open.
        String extra = "{\"jsonNews\":{\"message\":{\"CMessageId\":\"9001\",\"CType\":\"" + type + "\",\"CDevCde\":\"860002\","
                + "\"CLcnNo\":\"桂A12345\",\"CTitle\":\"提醒\",\"CCnt\":\"内容\",\"TCrtTm\":\"2024-05-01 09:00\"}}}";
        // The category is the app's package name, so the app's JPush receiver matches the
        // broadcast.
        return new Intent(action).addCategory(app.getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extra);
    }

    private Intent openedScreen() {
        // The receiver's activity start goes through the main looper, so it is idled before the
        // queue is read.
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void carPushRefreshesNotifications_tapOpensItsScreenOrTheMainScreenWhenLoggedOut() throws Exception {
        final String mobile = logIn();
        final NotificationService notifications = AndroidApplication.getApplication().getService(NotificationService.class);
        app.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "12"));
        // The local notification list is refreshed asynchronously, so the test waits until it
        // holds two entries.
        TestSupport.await(() -> notifications.getLocalNotification(mobile, MessageInfoType.Notification).size() == 2);

        app.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED, "12"));
        Intent alert = openedScreen();
        // Type "12" opens FailureAlertActivity, with the device code from the payload passed as
        // the CDevCde extra.
        assertEquals(FailureAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("860002", alert.getStringExtra("CDevCde"));
        app.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED, "11"));
        assertEquals(CarMaintenanceActivity.class.getName(), openedScreen().getComponent().getClassName());
        app.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED, "31"));
        Intent orders = openedScreen();
        assertEquals(NotificationListActivity.class.getName(), orders.getComponent().getClassName());
        // Type "31" opens NotificationListActivity with a type extra of 4.
        assertEquals(4, orders.getIntExtra("type", 0));

        AndroidApplication.getApplication().getService(AccountService.class).logout(null, false);
        app.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED, "12"));
        // Once the user has logged out, opening any push goes to Main3Activity instead of the
        // message's screen.
        assertEquals(Main3Activity.class.getName(), openedScreen().getComponent().getClassName());
    }
}
