/*
 * Checks the notification list as the app handles it: fetch from the server into local storage,
 * then read and delete each message locally before telling the server. serverList asks the backend
 * directly, so each step can be checked on both sides.
 */
package com.prisavel.app.car.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoState;
import com.prisavel.app.car.entity.MessageInfoType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private NotificationService notifications;

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.chatService();
        notifications = AndroidApplication.getApplication().getService(NotificationService.class);
    }

    /** The server's list for this user from the start, as a fresh install asks for it. */
    private static JsonNode serverList(String mobile) {
        // Passes message id "0" and type "1", so the whole history of that type comes back.
        return AndroidApplication.getApplication().getService(ApiInvoker.class).invoke("messageBizAction.getHistoryMessageList",
                "CUserId", mobile, "CType", new String[]{"1"}, "CMessageId", "0");
    }

    /** As NotificationListActivity loads and NotificationListAdapter reads and deletes: locally first, then on the server. */
    @Test
    public void messagesFetchedReadAndDeleted() throws Exception {
        String mobile = TestSupport.register(true);
        // A newly registered user has two notifications waiting; queryNotification fetches them
        // and stores them locally, and the local reads below depend on that.
        assertEquals(2, notifications.queryNotification(mobile).size());
        List<MessageInfo> local = notifications.getLocalNotification(mobile, MessageInfoType.Notification);
        assertEquals(2, notifications.getUnReadCount(mobile, MessageInfoType.Notification));
        MessageInfo info = local.get(0);

        // Marks the message read locally by its database id, then on the server by its message id;
        // both are needed for the local count and the server flag to agree.
        assertTrue(notifications.readNotification(info.getDbId()));
        notifications.requestReadNotification(info.getCMessageId());
        assertEquals(1, notifications.getUnReadCount(mobile, MessageInfoType.Notification));
        for (JsonNode m : serverList(mobile)) {
            // For each server entry, BRead must be true exactly when it is the message just read.
            assertEquals(m.get("CMessageId").asText().equals(info.getCMessageId()), m.get("BRead").asBoolean());
        }

        // Same two-step order for deleting; the message left over must still be unread on both
        // sides.
        assertTrue(notifications.deleteNotification(info.getDbId()));
        notifications.requestDeleteNotification(info.getCMessageId());
        local = notifications.getLocalNotification(mobile, MessageInfoType.Notification);
        assertEquals(1, local.size());
        assertEquals(MessageInfoState.UnRead, local.get(0).getMessageState());
        JsonNode server = serverList(mobile);
        assertEquals(1, server.size());
        assertEquals(local.get(0).getCMessageId(), server.get(0).get("CMessageId").asText());
    }
}
