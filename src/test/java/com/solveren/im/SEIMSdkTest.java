/*
 * Drives the chat SDK against the local XMPP server. Before each test, startSdk starts the chat
 * service, initialises the SDK and waits until the init callback has answered and the SDK is
 * connected. Listeners collect incoming messages and roster changes into the instance lists that
 * the tests read. The helpers turn the SDK's callbacks into blocking calls by waiting on a
 * one-element array until the callback fills it. The peer is a separate Smack connection logged in
 * as the second user, and stopSdk logs out, destroys the service and disconnects it.
 */
package com.solveren.im;

import android.app.Application;

import com.prisavel.app.car.TestSupport;
import com.solveren.im.SEIMSdk.SEIMLoginStatusListener;
import com.solveren.im.SEIMSdk.SEIMMessageListener;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMResponse;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.service.SEIMService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static com.prisavel.app.car.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The chat SDK as the app drives it (SEIMSdk, SEIMService, the chat-message provider), against the
 * prosody that prosody/start runs on 127.0.0.1:5222. Accounts are registered in-band under new names
 * each run; the other party is a plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class SEIMSdkTest {

    private static final String DOMAIN = "suneeedev";
    private static final String PASSWORD = "secret";

    private ServiceController<SEIMService> service;
    /**
     * Filled by the SDK's message listener; tests clear it before the event they check.
     */
    private final List<SEIMMessageListener.MessageResponse> messages = new ArrayList<>();
    /**
     * Records each roster action code the SDK reports.
     */
    private final List<SEIMSdk.SEIMRosterListener.ActionCode> rosterChanges = new ArrayList<>();
    private XMPPTCPConnection peer;

    @Before
    public void startSdk() {
        Application app = RuntimeEnvironment.getApplication();
        service = TestSupport.chatService();
        SEIMSdkConfig config = new SEIMSdkConfig(app);
        config.setServerIp("127.0.0.1");
        config.setServerPort(5222);
        config.setServerHostName(DOMAIN);
        SEIMSdk.SEIMInitCallback.ErrorCode[] init = {null};
        SEIMSdk.init(app, config, code -> init[0] = code);
        SEIMSdk.getInstance().setSEIMMessageListener(messages::add);
        SEIMSdk.getInstance().setRosterListener(new SEIMSdk.SEIMRosterListener() {
            @Override
            public void presenceChanged() {
            }

            @Override
            public void onChanged(ActionCode actionCode, java.util.Collection<String> userJids) {
                rosterChanges.add(actionCode);
            }
        });
        service.startCommand(0, 1);
        // Both conditions are needed: the callback's code is asserted below, and the tests need a
        // live connection.
        await(() -> init[0] != null && SEIMSdk.isConnected());
        assertEquals(SEIMSdk.SEIMInitCallback.ErrorCode.SUCCESS, init[0]);
    }

    @After
    public void stopSdk() {
        SEIMSdk.getInstance().logout();
        service.destroy();
        if (peer != null) {
            peer.disconnect();
        }
    }

    @Test
    public void textMessagesGoBothWaysAndAreStored() throws Exception {
        String me = register("me");
        String other = register("other");
        assertEquals(SEIMLoginStatusListener.ErrorCode.SUCCESS, login(me, PASSWORD));
        peer = peer(other);
        PacketCollector inbox = peer.createPacketCollector(new StanzaTypeFilter(Message.class));

        SEIMMessage ping = new SEIMMessage();
        ping.to = other + "@" + DOMAIN;
        ping.cmBody = "ping";
        assertTrue(SEIMSdk.getInstance().sendMessage(ping));
        assertEquals("ping", ((Message) inbox.nextResultOrThrow(10000)).getBody());

        // Cleared so that index 0 is the event for the incoming pong, not one from the outgoing
        // ping.
        messages.clear();
        Message pong = new Message(me + "@" + DOMAIN, Message.Type.chat);
        pong.setBody("pong");
        peer.sendStanza(pong);
        // the sent message's own store notice may come late: wait for the received one to be stored
        await(() -> queryChat(other + "@" + DOMAIN).size() == 2);
        assertEquals(SEIMMessageListener.TYPE_MESSAGE_CHAT, messages.get(0).messageType);

        List<SEIMMessage> stored = queryChat(other + "@" + DOMAIN);
        // The two stored messages come back in no fixed order, so they are told apart by
        // direction.
        SEIMMessage received = stored.get(0).cmDirection == SEIMMessage.MSG_DIRECTION_RECEIVE ? stored.get(0) : stored.get(1);
        SEIMMessage sent = stored.get(0) == received ? stored.get(1) : stored.get(0);
        assertEquals("pong", received.cmBody);
        assertEquals(SEIMMessage.MSG_STATUS_UNREAD, received.cmStatus);
        assertEquals("ping", sent.cmBody);
        assertEquals(me + "@" + DOMAIN, sent.cmUserJid);
        assertEquals(SEIMMessage.MSG_SEND_STATUS_SEND, sent.cmSentStatus);
    }

    @Test
    public void wrongPasswordReportsLoginFailure() {
        String me = register("me");
        assertEquals(SEIMLoginStatusListener.ErrorCode.USERNAME_PWD_INCORRECT, login(me, "wrong"));
        assertFalse(SEIMSdk.isAuthenticated());
    }

    @Test
    public void rosterShowsSubscribedContactAndItsPresence() throws Exception {
        String me = register("me");
        String other = register("other");
        assertEquals(SEIMLoginStatusListener.ErrorCode.SUCCESS, login(me, PASSWORD));
        peer = peer(other);
        String otherJid = other + "@" + DOMAIN;

        Object[] subscribed = {null};
        // Subscribes to the peer; its accept_all mode approves the request, and the callback's
        // result must be true.
        SEIMSdk.getInstance().sendSubscribe(otherJid, "hello", (type, result) -> subscribed[0] = result);
        await(() -> subscribed[0] != null);
        assertEquals(true, subscribed[0]);
        await(() -> "available".equals(presenceOf(otherJid)));
        assertTrue(rosterChanges.contains(SEIMSdk.SEIMRosterListener.ActionCode.ADD));

        peer.disconnect();
        // Disconnecting the peer must change its listed presence to unavailable.
        await(() -> "unavailable".equals(presenceOf(otherJid)));
    }

    private static String register(String role) {
        // A name unique per run (role plus current millis), so in-band registration never meets an
        // existing account.
        String user = role + System.currentTimeMillis();
        Object[] result = {null};
        SEIMSdk.getInstance().register(user, PASSWORD, (type, response) -> result[0] = response);
        await(() -> result[0] != null);
        // Result code 0 means success; the response message is shown if it fails.
        assertEquals(((SEIMResponse) result[0]).message, 0, ((SEIMResponse) result[0]).resultCode);
        return user;
    }

    private static SEIMLoginStatusListener.ErrorCode login(String user, String password) {
        SEIMLoginStatusListener.ErrorCode[] result = {null};
        SEIMSdk.getInstance().login(user, password, code -> result[0] = code);
        await(() -> result[0] != null);
        return result[0];
    }

    @SuppressWarnings("unchecked")
    private static List<SEIMMessage> queryChat(String jid) {
        Object[] result = {null};
        // A null list becomes an empty one, so "answered with nothing" is told apart from "not
        // answered yet".
        SEIMSdk.getInstance().queryChatMessageByLimit(jid, 0, 10, (type, list) -> result[0] = list == null ? new ArrayList<>() : list);
        await(() -> result[0] != null);
        return (List<SEIMMessage>) result[0];
    }

    /**
     * The contact's presence as the SDK's contact list reports it, or null when it is not listed.
     */
    @SuppressWarnings("unchecked")
    private static String presenceOf(String jid) {
        Object[] result = {null};
        SEIMSdk.getInstance().queryAllContactList((type, list) -> result[0] = list == null ? new ArrayList<>() : list);
        await(() -> result[0] != null);
        for (SEIMUserInfo user : (List<SEIMUserInfo>) result[0]) {
            if (jid.equals(user.userJid)) {
                return user.presence;
            }
        }
        return null;
    }

    private static XMPPTCPConnection peer(String user) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("127.0.0.1").setPort(5222).setServiceName(DOMAIN)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        // Set on the roster before connecting and logging in, so subscription requests from the
        // SDK user are accepted without any action from the test.
        Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        connection.connect();
        connection.login(user, PASSWORD);
        return connection;
    }

}
