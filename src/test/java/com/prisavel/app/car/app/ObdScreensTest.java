/*
 * Exercises the OBD screens over a real local socket, with a MINA client playing the terminal box.
 * serverAndBox takes the service intent the app queued and starts ObdServerService from it, the
 * way Android would. It then waits for the DtuServer singleton to listen, connects a Box to its
 * port and waits until the server holds the session. The status screens then send their requests
 * through the server, and the box's replies are what the rows show. tearDown closes the box and
 * stops the server, since the singleton outlives each test and the next one must start it afresh.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.obd.ObdServerService;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.solveren.enen.R;
import com.torvodor.dtu.DtuCodecFactory;
import com.torvodor.dtu.DtuServer;
import com.torvodor.dtu.message.DtuMessageRoot;
import com.torvodor.dtu.message.DtuReportDeviceInfo;
import com.torvodor.dtu.message.DtuSuperPassWord;
import com.torvodor.dtu.message.DtuSuperPassWordResp;
import com.torvodor.dtu.message.DtuUploadLockStatus;
import com.torvodor.dtu.message.DtuUploadLockStatusResp;
import com.torvodor.dtu.message.DtuUploadTerminalStatusInfo;
import com.torvodor.dtu.message.DtuUploadTerminalStatusInfoResp;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import static com.prisavel.app.car.app.AccountScreensTest.awaitToast;
import static com.prisavel.app.car.app.AccountScreensTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The OBD box's Wi-Fi link screen, its location status and its lock status. The box is the demo device
 * 860002 (bind code 123456): a MINA client with the project's codec that joins the server the app starts, reports its
 * device info and answers the app's requests.
 */
@RunWith(RobolectricTestRunner.class)
public class ObdScreensTest {

    /**
     * DEVICE is also the hotspot name the link screen lists and, in quotes, the terminal_name the
     * status screens receive; CODE is the bind code used to bind it.
     */
    static final String DEVICE = "860002", CODE = "123456";

    private Application app;
    /**
     * Null until serverAndBox runs, so tearDown checks it before stopping anything.
     */
    private ServiceController<ObdServerService> server;
    private Box box;

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.chatService();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The box is closed before the server, and the wait after destroy keeps the next test from
        // finding DtuServer still running from this one.
        if (box != null) {
            box.connector.dispose();
        }
        if (server != null) {
            server.destroy();
            TestSupport.await(() -> !DtuServer.getInstance().isStarted());
        }
    }

    /** The box: answers the terminal status and lock status requests, and unlocks on the super password 123456. */
    static class Box extends IoHandlerAdapter {
        /**
         * The codec filter is added before connecting, so the very first write, the device info,
         * is already encoded with the project's protocol.
         */
        final NioSocketConnector connector = new NioSocketConnector();
        IoSession session;
        /**
         * The reported lock value starts at 2 and is set to 1 by a correct super password. It is
         * volatile because MINA's I/O threads write it and read it again for later lock status
         * replies.
         */
        volatile byte lock = 2;

        Box(int port) {
            connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new DtuCodecFactory()));
            connector.setHandler(this);
            ConnectFuture future = connector.connect(new InetSocketAddress("127.0.0.1", port));
            // Blocks until the connect attempt ends, so the session can be taken and written to
            // straight away.
            future.awaitUninterruptibly();
            session = future.getSession();
            DtuReportDeviceInfo info = new DtuReportDeviceInfo();
            info.setEcuId(new byte[15]);
            info.setEcuVersion(2);
            info.setDeviceId(DEVICE);
            info.setVersionString("V2.1");
            info.setVersionName("");
            // Sent right after connecting and before any request; everything after this is driven
            // by messageReceived.
            send(info);
        }

        /**
         * Every outgoing message gets the same terminal number and sequence id 1; the box never
         * counts sequence ids.
         */
        void send(DtuMessageRoot message) {
            message.getHeader().setDtuNum("013800010002");
            message.getHeader().setSeqID(1);
            session.write(message);
        }

        @Override
        public void messageReceived(IoSession s, Object message) {
            if (message instanceof DtuUploadTerminalStatusInfoResp) {
                DtuUploadTerminalStatusInfo status = new DtuUploadTerminalStatusInfo();
                status.setCanStatus((byte) 1);
                status.setkStatus((byte) 0);
                status.setGpsStatus((byte) 1);
                status.setGsmStatus((byte) 1);
                status.setPlatformLinkStatus((byte) 1);
                status.setDeviceId(DEVICE);
                status.setEcuVersion(2);
                status.setVersionString("V2.1");
                // These fields are what the location status screen renders; its test reads the
                // device id and version string back from the rows.
                status.setSize(4);
                status.setLastLocateTime("240102030405");
                status.setLastOnlineTime("240102030405");
                status.setLastUploadTime("240102030405");
                send(status);
            } else if (message instanceof DtuUploadLockStatusResp) {
                DtuUploadLockStatus status = new DtuUploadLockStatus();
                status.setDeviceId(DEVICE);
                // Reads the current lock value, so once an unlock has succeeded every later status
                // reply reports 1.
                status.setLockStatus(lock);
                send(status);
            } else if (message instanceof DtuSuperPassWord) {
                // The password must arrive as exactly these six bytes. The lock test types 123456
                // and expects it to be accepted, while any other bytes, including a shorter array,
                // leave the lock as it was.
                boolean right = Arrays.equals(new byte[]{1, 2, 3, 4, 5, 6}, ((DtuSuperPassWord) message).getSuperPassWord());
                if (right) {
                    lock = 1;
                }
                DtuSuperPassWordResp resp = new DtuSuperPassWordResp();
                // A correct password is answered with 0 and a wrong one with 1; a reply is sent
                // either way.
                resp.setUnlockRequest((byte) (right ? 0 : 1));
                send(resp);
            }
        }
    }

    /** What Android does with the app's startService of the OBD server; then the box joins it. */
    private void serverAndBox() {
        // Started services are queued in order and may include others the app started first, so
        // the queue is drained until the OBD server's intent comes up. If it never does, the queue
        // runs dry and the test stops on a null intent.
        Intent intent = shadowOf(app).getNextStartedService();
        while (!ObdServerService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        // The intent must ask the service to start the server, not stop it.
        assertEquals(ObdServerService.EXTRA_SERVER_START, intent.getIntExtra(ObdServerService.EXTRA_SERVER_ACTION, 0));
        // startCommand hands the intent to the service with flags 0 and start id 1, which is what
        // makes the server begin listening.
        server = Robolectric.buildService(ObdServerService.class, intent).create().startCommand(0, 1);
        TestSupport.await(() -> DtuServer.getInstance().isStarted());
        // The port is read from the running server, so the box joins whatever port it chose.
        box = new Box(DtuServer.getInstance().getPort());
        // Requests sent before the session exists would reach no box, so callers get control back
        // only once the server holds a connected session.
        TestSupport.await(() -> DtuServer.getInstance().getSession() != null && DtuServer.getInstance().getSession().isConnected());
    }

    private static ListView rows(Activity a, final int count) {
        // The link screen keeps its list under a different id from the status screens.
        final ListView list = (ListView) a.findViewById(a instanceof CarObdLinkActivity ? R.id.listView : R.id.list_view_result);
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        // Robolectric performs no layout pass on its own, so the list is measured and laid out to
        // create its row views. A height of 4000 pixels keeps every row of these short lists on
        // screen.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static String cell(ListView list, int row, int id) {
        // Laid out again on every read because the adapter may have changed since the last pass,
        // leaving rows missing or stale.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static boolean dialogSays(String text) {
        // Looks through every dialog shown so far in the test, skipping dismissed ones and those
        // without a message view.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) d.findViewById(R.id.dialog_message);
            if (d.isShowing() && message != null && text.equals(message.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    private static Intent statusScreen(Class<?> type) {
        // The name is wrapped in double quotes the same way the link screen passes it, as the link
        // test asserts.
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("terminal_name", "\"" + DEVICE + "\"");
    }

    @Test
    public void linkScreenListsTerminalHotspotsConnectsAndStartsTheServer() throws Exception {
        AccountService accounts = AndroidApplication.getApplication().getService(AccountService.class);
        String owner = TestSupport.register(true);
        AndroidApplication.getApplication().getService(CarManageService.class).bindDevice(owner, DEVICE, CODE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Three hotspots are offered: the box, an ordinary network and a second terminal id. The
        // list is expected to show only the two terminal hotspots, in this order.
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(ShadowScanResult.newInstance(DEVICE, "02:00:00:00:00:02", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("HomeWifi", "02:00:00:00:00:09", "[WPA2-PSK]", -50, 2437),
                ShadowScanResult.newInstance("860009", "02:00:00:00:00:03", "[ESS]", -70, 2462))));

        CarObdLinkActivity a = Robolectric.buildActivity(CarObdLinkActivity.class).setup().get();
        // Robolectric shows no permission dialog, so every permission the screen asked for is
        // granted by calling its callback directly.
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        int[] granted = new int[ask.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
        ListView list = rows(a, 2);
        assertEquals(DEVICE, cell(list, 0, R.id.textView));
        assertEquals("860009", cell(list, 1, R.id.textView));
        a.findViewById(R.id.bt_link).performClick();
        // Linking with no terminal connected must be refused with a toast.
        assertEquals("请选择需要连接的终端热点", ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).findViewById(R.id.connetion_btn).performClick();
        Dialog password = shown(R.id.input_box);
        // Confirming the password dialog does not join any network here. The join is simulated by
        // setting the Wi-Fi connection info to the box's SSID in the COMPLETED state, and the test
        // waits for the row's button label to change.
        password.findViewById(R.id.dialog_left_button).performClick();
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID(DEVICE);
        shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(joined);
        TestSupport.await(() -> "断开连接".equals(cell(list, 0, R.id.connetion_btn)));

        // With the lock tab chosen and the box's hotspot joined, linking must open the lock status
        // screen and queue the OBD server's start, which serverAndBox then carries out.
        a.findViewById(R.id.tab_lock).performClick();
        a.findViewById(R.id.bt_link).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ObdLockStatusActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("\"" + DEVICE + "\"", next.getStringExtra("terminal_name"));
        serverAndBox();

        // A connection info in the DISCONNECTED state simulates leaving the hotspot; the tab is
        // clicked again before the row is read, and the button must be back to its first label.
        WifiInfo left = ShadowWifiInfo.newInstance();
        shadowOf(left).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(left);
        a.findViewById(R.id.tab_lock).performClick();
        assertEquals("立即连接", cell(list, 0, R.id.connetion_btn));
        // The same toast text was already shown earlier in this test, so the record is cleared to
        // make the assertion see a new toast.
        ShadowToast.reset();
        a.findViewById(R.id.bt_link).performClick();
        assertEquals("请选择需要连接的终端热点", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationStatusShowsWhatTheBoxReportsAndUploadsAScreenshot() {
        // This time the server is started through ObdService rather than from the link screen, and
        // serverAndBox picks its intent from the queue.
        AndroidApplication.getApplication().getService(ObdService.class).startObdServerService();
        serverAndBox();
        ObdLocationStatusActivity a = Robolectric.buildActivity(ObdLocationStatusActivity.class,
                statusScreen(ObdLocationStatusActivity.class)).setup().get();
        // Waits until the screen has all ten rows before any cell is read.
        ListView list = rows(a, 10);
        assertEquals(DEVICE, cell(list, 0, R.id.tv_left));
        assertEquals("V2.1", cell(list, 1, R.id.tv_right));
        assertEquals("EDC7_V72", cell(list, 2, R.id.tv_right));
        assertEquals("异常", cell(list, 4, R.id.tv_right));
        // The time row first shows only its label, and it counts as filled once text follows the
        // label.
        TestSupport.await(() -> cell(list, 5, R.id.tv_time).length() > "最近定位时间：".length());

        // The upload finishes asynchronously, so the toast is awaited rather than read at once.
        a.findViewById(R.id.btn_report).performClick();
        awaitToast("截图上传成功");
    }

    @Test
    public void lockStatusUnlocksWithTheSuperPassword() {
        AndroidApplication.getApplication().getService(ObdService.class).startObdServerService();
        serverAndBox();
        ObdLockStatusActivity a = Robolectric.buildActivity(ObdLockStatusActivity.class,
                statusScreen(ObdLockStatusActivity.class)).setup().get();
        // Row 1 shows the box's starting lock value 2 before any unlock.
        ListView list = rows(a, 3);
        assertEquals("一级锁车", cell(list, 1, R.id.tv_right));

        // Clicking row 2 must open the super password input.
        shadowOf(list).performItemClick(2);
        Dialog dialog = shown(R.id.input_box);
        ((TextView) dialog.findViewById(R.id.input_box)).setText("123");
        dialog.findViewById(R.id.dialog_left_button).performClick();
        // A three-digit entry must be refused with a toast.
        assertEquals("请输入6位超级密码", ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.input_box)).setText("123456");
        dialog.findViewById(R.id.dialog_left_button).performClick();
        // The box answers the correct password with 0, and success is shown in a dialog. The list
        // is re-fetched inside the second wait so each check lays it out afresh until row 1 shows
        // the unlocked state.
        TestSupport.await(() -> dialogSays("解锁成功"));
        TestSupport.await(() -> "解锁".equals(cell(rows(a, 3), 1, R.id.tv_right)));
    }
}
