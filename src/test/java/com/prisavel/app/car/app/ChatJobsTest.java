/*
 * Runs the customer-service chat end to end under Robolectric, with the app on one side and a
 * separate Smack connection playing the service seat on the other. Each test starts from the same
 * state: the backend is up, a user is freshly registered, the SEIM service is started and
 * authenticated, and the seat is signed in. Tests then either act in the app's UI and read what
 * the seat receives through a packet collector, or send from the seat and wait for the app's
 * adapters or notifications to change. Every wait polls through TestSupport.await, so a missing
 * result fails the test without hanging forever.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.adapter.ServiceChatCRMAdapter;
import com.prisavel.app.car.adapter.ServiceListAdapter;
import com.prisavel.app.car.entity.AdminListMessage;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.service.AccountService;
import com.solveren.enen.R;
import com.solveren.im.SEIMSdk;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.module.extension.CustomMessageExtension;
import com.solveren.im.module.extension.MessageExtraExtension;
import com.solveren.im.service.SEIMService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat with customer service, the service center list with its unread counts and the chat
 * notification, as the app joins them: a user logged in through AccountService, the
 * SEIM SDK on prosody, the backend's CRM; the service seat c_yc is a plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * SEAT is both the seat's XMPP user name and, prefixed with "backend-", its password.
     * SEAT_NAME goes into the JSON extras and into the notification id.
     */
    private static final String SEAT = "c_yc", SEAT_NAME = "售后服务";

    private ServiceController<SEIMService> service;
    private AccountService accountService;
    private String mobile;
    /**
     * This stays null if logIn fails before seat() returns, which is why logOut checks it.
     */
    private XMPPTCPConnection seat;

    /**
     * The order matters: the backend comes first, then the chat service and a registered user, and
     * the SDK must be authenticated before the seat connects. Otherwise an early seat message
     * could reach an app that is not yet signed in.
     */
    @Before
    public void logIn() throws Exception {
        TestSupport.backend();
        service = TestSupport.chatService();
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
        mobile = TestSupport.register(true);
        service.startCommand(0, 1);
        TestSupport.await(SEIMSdk::isAuthenticated);
        seat = seat();
    }

    @After
    public void logOut() {
        accountService.logout(null, false);
        if (seat != null) {
            seat.disconnect();
        }
    }

    @Test
    public void chatWithServiceFromWebPage() throws Exception {
        // The collector is created before the activity is built. The welcome message goes out
        // during setup() and would be missed otherwise.
        PacketCollector inbox = seat.createPacketCollector(new StanzaTypeFilter(Message.class));
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The web-call parameters are the pair "YC" and the seat name. The same pair locates the
        // seat's row in ServiceListAdapter in the next test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceChatActivity.class)
                .putStringArrayListExtra(ServiceChatActivity.EXTRA_WEB_CALL_PARAMS, new ArrayList<>(Arrays.asList("YC", SEAT_NAME)));
        ServiceChatActivity chat = Robolectric.buildActivity(ServiceChatActivity.class, intent).setup().get();

        // The first stanza the seat gets is the welcome. Its custom extension carries JSON with
        // the registered mobile, the seat name and the source.
        Message welcome = next(inbox);
        assertEquals("{\"account\":\"" + mobile + "\",\"seatName\":\"" + SEAT_NAME + "\",\"source\":\"android\"}",
                ((CustomMessageExtension) welcome.getExtension(CustomMessageExtension.ELEMENTNAME, CustomMessageExtension.NAMESPACE)).getText());
        EditText input = (EditText) chat.findViewById(R.id.msg_input);
        // The input holds "a]" with the cursor after both characters. Tapping the last cell of the
        // first emoji page must leave "a", so exactly one character before the cursor is removed.
        input.setText("a]");
        input.setSelection(2);
        chat.findViewById(R.id.emoji).performClick();
        // The looper is idled so the emoji panel's pager is populated before its first page's
        // GridView is read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView faces = (GridView) ((ViewPager) ((ViewGroup) chat.findViewById(R.id.ll_facechoose)).getChildAt(0)).getChildAt(0);
        shadowOf(faces).performItemClick(faces.getCount() - 1);
        assertEquals("a", input.getText().toString());
        input.setText("你好");
        chat.findViewById(R.id.send).performClick();
        Message text = next(inbox);
        assertEquals("你好", text.getBody());
        // An ordinary text message carries only the seat name in its extra, with no account or
        // source.
        assertEquals("{\"seatName\":\"" + SEAT_NAME + "\"}", ((MessageExtraExtension) text.getExtension(MessageExtraExtension.ELEMENTNAME,
                MessageExtraExtension.NAMESPACE)).getText());

        // a seat answers after the app has recorded its send and taken it in
        TestSupport.await(() -> recordedAsSent(text.getStanzaId()));
        // The seat answers only after the app has stored the sent message's packet id and settled.
        TestSupport.settle();
        answer("请讲");
        final ServiceChatCRMAdapter list = (ServiceChatCRMAdapter) TestSupport.adapter(chat, R.id.chat_list);
        TestSupport.await(() -> list.getLastMessage() != null && "请讲".equals(list.getLastMessage().getContent()));
        // The seat's answer is expected to be listed with direct "2".
        assertEquals("2", list.getLastMessage().getDirect());
    }

    @Test
    public void serviceCenterCountsNewMessagesAndNotifies() throws Exception {
        ServiceCenterActivity center = Robolectric.buildActivity(ServiceCenterActivity.class).setup().get();
        final ServiceListAdapter agents = (ServiceListAdapter) TestSupport.adapter(center, R.id.service_list);
        // The center shows two agents.
        TestSupport.await(() -> agents.getCount() == 2);

        answer("您的车已修好");
        final AdminListMessage yc = agents.getItem(agents.getServiceItemPosition(SEAT_NAME, "YC"));
        // A single seat answer must raise this row's unread count from 0 to 1, and records.get(0)
        // holds that answer.
        TestSupport.await(() -> yc.getNotReadCount() == 1);
        ServiceChatMessage last = yc.getRecords().get(0);
        assertEquals("您的车已修好", last.getContent());

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // one notification per sender jid and seat name
        Notification n = shadowOf(nm).getNotification((SEAT + "@suneeedev" + SEAT_NAME).hashCode());
        assertEquals("(1)", shadowOf(n).getContentTitle().toString());
        assertEquals("您的车已修好", shadowOf(n).getContentText().toString());
    }

    @Test
    public void contactListOpensChatWithContact() throws Exception {
        // With accept_all, the seat approves the app's subscription request without any handling
        // in the test.
        Roster.getInstanceFor(seat).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // A one-element array lets the callback write from the lambda. Any non-null result ends
        // the wait, whatever its value.
        Object[] subscribed = {null};
        SEIMSdk.getInstance().sendSubscribe(SEAT + "@suneeedev", "", (type, result) -> subscribed[0] = result);
        TestSupport.await(() -> subscribed[0] != null);

        ServiceCenterImActivity im = Robolectric.buildActivity(ServiceCenterImActivity.class).setup().get();
        ListView people = (ListView) im.findViewById(R.id.service_people_list);
        TestSupport.await(() -> people.getAdapter().getCount() == 1);
        shadowOf(people).performItemClick(0);
        // Tapping the only contact must start ServiceChatActivity with the seat's bare JID in
        // EXTRA_JID.
        assertEquals(SEAT + "@suneeedev", shadowOf(im).getNextStartedActivity().getStringExtra(ServiceChatActivity.EXTRA_JID));
    }

    /** The seat's next message, while the app's main looper runs. */
    private static Message next(PacketCollector inbox) {
        Message[] next = {null};
        // pollResult does not block and returns null while the inbox is empty, so await keeps
        // retrying until a message arrives.
        TestSupport.await(() -> (next[0] = inbox.pollResult()) != null);
        return next[0];
    }

    /** Whether the app's chat store has the packet id that it records once a message is sent. */
    private static boolean recordedAsSent(String stanzaId) {
        // All rows of the friends-message table are scanned, reading only cm_packetid.
        // try-with-resources closes the cursor on every return path.
        try (Cursor sent = RuntimeEnvironment.getApplication().getContentResolver().query(
                ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, new String[]{"cm_packetid"}, null, null, null)) {
            while (sent.moveToNext()) {
                if (stanzaId.equals(sent.getString(0))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The seat's answer to the logged-in user, with the seat name in the message's extra text. */
    private void answer(String body) throws Exception {
        // The message is addressed to the current user's UC user id in the suneeedev domain, as a
        // chat message.
        Message m = new Message(accountService.getUcUserIdOfCurrentUser() + "@suneeedev", Message.Type.chat);
        m.setBody(body);
        MessageExtraExtension extra = new MessageExtraExtension();
        extra.setText("{\"seatName\":\"" + SEAT_NAME + "\"}");
        m.addExtension(extra);
        seat.sendStanza(m);
    }

    /** The service seat's account, as the backend's XMPP bridge registers and signs it in. */
    private static XMPPTCPConnection seat() throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("127.0.0.1").setPort(5222)
                .setServiceName("suneeedev").setResource("test").setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        c.connect();
        AccountManager am = AccountManager.getInstance(c);
        // Without this, Smack's AccountManager refuses to create accounts over an unencrypted
        // connection.
        am.sensitiveOperationOverInsecureConnection(true);
        try {
            // On a rerun the account already exists and the server answers with an
            // XMPPErrorException. It is swallowed so that login proceeds with the same password.
            am.createAccount(SEAT, "backend-" + SEAT);
        } catch (XMPPException.XMPPErrorException registered) {
            // signed up before
        }
        c.login(SEAT, "backend-" + SEAT);
        return c;
    }
}
