package com.prisavel.app.car.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.Main3Activity;
import com.prisavel.app.car.connection.HTTPLongConnectionUtil;
import com.prisavel.app.car.entity.HistoryMessage;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.entity.ServiceCrm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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

    private Application app;
    private ServiceLoginCRMService login;
    private ServiceChatAboutService chat;
    private ServiceController<LongConnectionService> longConnection;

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
    }

    /** The LongConnectionService start among those the app asked for (the app starts others at launch). */
    private Intent startedLongConnection() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(LongConnectionService.class.getName())) {
                return i;
            }
        }
        return null;
    }

    private static String customer() {
        return "u136" + String.valueOf(System.nanoTime()).substring(0, 8);
    }

    @Test
    public void agentLogsInSendsAndFindsMessage() {
        ServiceCrm agent = login.login("agent1", "123456");
        assertEquals("YC", agent.getEnterpriseCode());
        assertEquals(agent.getTokenid(), ((ServiceCrm) startedLongConnection().getSerializableExtra(LongConnectionService.PARAMS)).getTokenid());
        String adminId = String.valueOf(agent.getAdminid());
        String uc = customer();

        chat.sendTextMessage(uc, adminId, agent.getEnterpriseCode(), "您好，请问有什么可以帮您？", agent.getSeq(), "0");

        HistoryMessage roster = null;
        for (HistoryMessage h : chat.getHistoryRosterAndMessage(adminId, agent.getEnterpriseCode())) {
            if (uc.equals(h.getCustomer().getUserId())) {
                roster = h;
            }
        }
        assertEquals("您好，请问有什么可以帮您？", roster.getMessages().get(0).getContent());
        List<ServiceChatMessage> history = chat.queryHistoryMessageListByUserId(uc, adminId, agent.getEnterpriseCode(), "0", 0);
        assertEquals("您好，请问有什么可以帮您？", history.get(0).getContent());
        assertEquals("2", history.get(0).getDirect());
    }

    @Test
    public void wrongPasswordBecomesServerMessage() {
        try {
            login.login("agent1", "wrong");
            fail();
        } catch (ApiInvocationException e) {
            assertEquals("4003", e.getInvocationStatus().getStatus());
            assertEquals("账号或密码错误", e.getInvocationStatus().getMessage());
        }
        assertNull(login.getServiceAccount());
    }

    /** The agent signs in on another device: the next CRM call answers 4004 and the guard signs this one out. */
    @Test
    public void status4004SignsAgentOutAndStopsLongConnection() {
        ServiceCrm agent = login.login("agent2", "123456");
        Map<String, Object> otherDevice = new HashMap<String, Object>();
        otherDevice.put("account", "agent2");
        otherDevice.put("password", "123456");
        HTTPLongConnectionUtil.sendRequest("http://127.0.0.1:18080/crm/app_verify_admin", "login", null, otherDevice);

        try {
            chat.getHistoryRosterAndMessage(String.valueOf(agent.getAdminid()), agent.getEnterpriseCode());
            fail();
        } catch (ApiInvocationException e) {
            assertEquals("4004", e.getInvocationStatus().getStatus());
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(login.getServiceAccount());
        assertEquals(LongConnectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(Main3Activity.EXTRA_IS_SERVICE_KICKED_OUT, false));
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

        String[] poll = HTTPLongConnectionUtil.queryHasNewMessage(String.valueOf(agent.getAdminid()), agent.getEnterpriseCode(),
                agent.getSeq(), agent.getTokenid());
        assertEquals(HTTPLongConnectionUtil.HAS_NEW_MESSAGE, poll[1]);

        longConnection = Robolectric.buildService(LongConnectionService.class, startedLongConnection()).create().startCommand(0, 1);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.await(() -> shadowOf(nm).size() > 0);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("我的订单还没发货", shadowOf(n).getContentText().toString());
    }
}
