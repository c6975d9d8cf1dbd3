/*
 * Runs the agent-side CRM services against the local test backend that TestSupport.backend()
 * brings up: login, sending and reading back text, the 4004 sign-out path, long-poll
 * notifications, and picture exchange with the customer's chat. setUp takes both services from the
 * application's service registry before each test. A test that starts the long connection or the
 * customer chat service keeps its controller in a field, so tearDown can destroy the service or
 * log the customer out. The static block sets the bridge address once, when the class loads,
 * before any setUp runs.
 */
package com.prisavel.app.car.service;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.adapter.ServiceChatCRMAdapter;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.Main3Activity;
import com.prisavel.app.car.app.ServiceChatActivity;
import com.prisavel.app.car.connection.HTTPLongConnectionUtil;
import com.prisavel.app.car.entity.HistoryMessage;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.util.StreamUtil;
import com.solveren.enen.R;
import com.solveren.im.SEIMSdk;
import com.solveren.im.service.SEIMService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The CRM (agent) side: ServiceLoginCRMService and ServiceChatAboutService on the CRM invoker, and the long connection. */
@RunWith(RobolectricTestRunner.class)
public class CrmServiceTest {

    /**
     * Its shadow is read for the services and activities the code under test asked to start or
     * stop.
     */
    private Application app;
    private ServiceLoginCRMService login;
    private ServiceChatAboutService chat;
    /**
     * Stays null unless the long-poll test builds the service; tearDown checks it before
     * destroying.
     */
    private ServiceController<LongConnectionService> longConnection;
    /**
     * Set only by the picture test, which also registers and signs in a customer; tearDown uses it
     * as the sign that a customer is logged in.
     */
    private ServiceController<SEIMService> customerChat;

    static {
        // the backend's XMPP bridge joins the customers' chat (the SEIM SDK on prosody) to the CRM
        System.setProperty("backend.xmpp", "127.0.0.1:5222");
    }

    @Before
    public void setUp() {
        TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        login = AndroidApplication.getApplication().getService(ServiceLoginCRMService.class);
        chat = AndroidApplication.getApplication().getService(ServiceChatAboutService.class);
    }

    @After
    public void tearDown() {
        if (longConnection != null) {
            longConnection.destroy();
        }
        if (customerChat != null) {
            // Logs the registered customer out through AccountService, so the next test does not
            // start with that customer signed in.
            AndroidApplication.getApplication().getService(AccountService.class).logout(null, false);
        }
    }

    /** The LongConnectionService start among those the app asked for (the app starts others at launch). */
    private Intent startedLongConnection() {
        // Each getNextStartedService call removes one intent from the shadow's queue. Non-matching
        // starts from launch are consumed on the way, and a given start can be found only once per
        // test. Returns null when the queue runs dry. Callers dereference the result directly, so
        // a missing start fails as a NullPointerException.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(LongConnectionService.class.getName())) {
                return i;
            }
        }
        return null;
    }

    private static String customer() {
        // Gives a customer id fresh for each run: a nanoTime of 123456789012345 yields
        // "u13612345678" (prefix plus its first eight digits).
        return "u136" + String.valueOf(System.nanoTime()).substring(0, 8);
    }

    @Test
    public void agentLogsInSendsAndFindsMessage() {
        // Besides returning the agent, login asks the app to start LongConnectionService with the
        // ServiceCrm under PARAMS; the next line checks that its token is the login's.
        ServiceCrm agent = login.login("agent1", "123456");
        assertEquals("YC", agent.getEnterpriseCode());
        assertEquals(agent.getTokenid(), ((ServiceCrm) startedLongConnection().getSerializableExtra(LongConnectionService.PARAMS)).getTokenid());
        String adminId = String.valueOf(agent.getAdminid());
        String uc = customer();

        chat.sendTextMessage(uc, adminId, agent.getEnterpriseCode(), "您好，请问有什么可以帮您？", agent.getSeq(), "0");

        // The loop keeps the last entry for this customer; if none matches, roster stays null and
        // the assertion below fails with a NullPointerException.
        HistoryMessage roster = null;
        for (HistoryMessage h : chat.getHistoryRosterAndMessage(adminId, agent.getEnterpriseCode())) {
            if (uc.equals(h.getCustomer().getUserId())) {
                roster = h;
            }
        }
        assertEquals("您好，请问有什么可以帮您？", roster.getMessages().get(0).getContent());
        List<ServiceChatMessage> history = chat.queryHistoryMessageListByUserId(uc, adminId, agent.getEnterpriseCode(), "0", 0);
        assertEquals("您好，请问有什么可以帮您？", history.get(0).getContent());
        // The history marks agent-sent messages "2"; the picture test expects "1" for what the
        // customer sent.
        assertEquals("2", history.get(0).getDirect());
    }

    @Test
    public void wrongPasswordBecomesServerMessage() {
        try {
            // A rejected login must surface as ApiInvocationException carrying the server's status
            // and text; reaching fail() means the call returned.
            login.login("agent1", "wrong");
            fail();
        } catch (ApiInvocationException e) {
            assertEquals("4003", e.getInvocationStatus().getStatus());
            assertEquals("账号或密码错误", e.getInvocationStatus().getMessage());
        }
        // A failed login leaves no stored agent account.
        assertNull(login.getServiceAccount());
    }

    /** The agent signs in on another device: the next CRM call answers 4004 and the guard signs this one out. */
    @Test
    public void status4004SignsAgentOutAndStopsLongConnection() {
        ServiceCrm agent = login.login("agent2", "123456");
        Map<String, Object> otherDevice = new HashMap<String, Object>();
        otherDevice.put("account", "agent2");
        otherDevice.put("password", "123456");
        // Logs the same account in a second time straight against the backend, bypassing the
        // service, so the token the service holds is superseded.
        HTTPLongConnectionUtil.sendRequest("http://127.0.0.1:18080/crm/app_verify_admin", "login", null, otherDevice);

        try {
            chat.getHistoryRosterAndMessage(String.valueOf(agent.getAdminid()), agent.getEnterpriseCode());
            fail();
        } catch (ApiInvocationException e) {
            assertEquals("4004", e.getInvocationStatus().getStatus());
        }
        // The sign-out runs as main-looper work after the exception is thrown; idling the looper
        // runs it before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(login.getServiceAccount());
        assertEquals(LongConnectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(Main3Activity.EXTRA_IS_SERVICE_KICKED_OUT, false));
        // The default here is true, so this passes only if the extra is present and set to false.
        assertFalse(main.getBooleanExtra(Main3Activity.EXTRA_IS_USER_KICKED_OUT, true));
    }

    /** The long poll answers 2001 for a waiting customer message; the service fetches it and shows a notification. */
    @Test
    public void longPollNotifiesCustomerMessage() throws Exception {
        System.setProperty("backend.hold", "500");
        ServiceCrm agent = login.login("agent3", "123456");
        String uc = customer();
        chat.sendTextMessage(uc, String.valueOf(agent.getAdminid()), agent.getEnterpriseCode(), "您好", agent.getSeq(), "0");
        TestSupport.backend().customerMessage(uc, agent.getEnterpriseCode(), "我的订单还没发货");

        // Calls the poll directly to confirm the backend reports a waiting message before the
        // service starts; element 1 holds the poll's status.
        String[] poll = HTTPLongConnectionUtil.queryHasNewMessage(String.valueOf(agent.getAdminid()), agent.getEnterpriseCode(),
                agent.getSeq(), agent.getTokenid());
        assertEquals(HTTPLongConnectionUtil.HAS_NEW_MESSAGE, poll[1]);

        // Builds the service from the intent captured at login, so it receives the same PARAMS;
        // startCommand(0, 1) passes flags 0 and start id 1.
        longConnection = Robolectric.buildService(LongConnectionService.class, startedLongConnection()).create().startCommand(0, 1);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service fetches the message and posts the notification asynchronously, so the test
        // waits for the first notification instead of checking at once.
        TestSupport.await(() -> shadowOf(nm).size() > 0);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("我的订单还没发货", shadowOf(n).getContentText().toString());
    }

    /** Pictures through the XMPP bridge: one the customer sends in the app's chat is a picture in the agent's history, and
     * one the agent sends (uploaded, then sent as ServiceChatCRMActivity does) reaches the app's chat as a picture. */
    @Test
    public void picturesCrossBetweenCustomerChatAndAgent() throws Exception {
        // The customer side is started, registered and authenticated on the chat server before the
        // agent logs in.
        customerChat = TestSupport.chatService();
        TestSupport.register(true);
        customerChat.startCommand(0, 1);
        TestSupport.await(SEIMSdk::isAuthenticated);
        ServiceCrm agent = login.login("agent1", "123456");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Opens the customer chat with enterprise code "YC", matching the agent's, so the two
        // conversations meet.
        Intent web = new Intent(app, ServiceChatActivity.class)
                .putStringArrayListExtra(ServiceChatActivity.EXTRA_WEB_CALL_PARAMS, new ArrayList<>(Arrays.asList("YC", "售后服务")));
        ServiceChatActivity customer = Robolectric.buildActivity(ServiceChatActivity.class, web).setup().get();
        // A 64x48 PNG in the app's files directory serves as both the customer's chosen picture
        // and the file the agent uploads later.
        File photo = new File(app.getFilesDir(), "engine.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The two clicks open the picture chooser; receiveResult then answers that request with
        // the file's URI, as if a photo had been picked.
        customer.findViewById(R.id.pic_upload).performClick();
        customer.findViewById(R.id.photo).performClick();
        shadowOf(customer).receiveResult(shadowOf(customer).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));

        // This customer id is the key the agent's history is queried by.
        String uc = AndroidApplication.getApplication().getService(AccountService.class).getUcUserIdOfCurrentUser();
        String adminId = String.valueOf(agent.getAdminid());
        // A one-element array lets the lambda hand the found message out of the wait.
        ServiceChatMessage[] img = {null};
        // The match is a picture sent by the customer ("1") whose content is already a URL, i.e.
        // the upload has finished.
        TestSupport.await(() -> (img[0] = chat.queryHistoryMessageListByUserId(uc, adminId, "YC", "0", 0).stream()
                .filter(m -> "img".equals(m.getType()) && "1".equals(m.getDirect()) && m.getContent().startsWith("http"))
                .findFirst().orElse(null)) != null);
        // the app's compressed copy of the photo, a JPEG, as the customer's phone uploaded it
        try (InputStream in = new URL(img[0].getContent()).openStream()) {
            byte[] jpeg = StreamUtil.streamToByteArray(in);
            // Combines the first two bytes, masking each with 0xFF to undo byte sign extension:
            // 0xFF and 0xD8 give (0xFF << 8) | 0xD8 = 0xFFD8.
            assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        }

        TestSupport.settle();
        // The three upload results go into sendImgMessage; element 0 is also the content the
        // customer's chat must show.
        String[] upload = chat.uploadFile(agent.getSeq(), photo.getPath());
        chat.sendImgMessage(uc, adminId, "YC", upload[0], agent.getSeq(), upload[1], upload[2], "0");
        ServiceChatCRMAdapter list = (ServiceChatCRMAdapter) TestSupport.adapter(customer, R.id.chat_list);
        // Waits until the adapter's newest entry is that picture, with the agent's direction "2".
        TestSupport.await(() -> list.getLastMessage() != null && "img".equals(list.getLastMessage().getType())
                && upload[0].equals(list.getLastMessage().getContent()) && "2".equals(list.getLastMessage().getDirect()));
    }
}
