/*
 * Runs the XMPP multi-user-chat side of the SDK and keeps the local discussion, message and member
 * tables in step with it. Server calls go through async, which runs each Work on a new thread and
 * posts either its result or the operation's fail value through one Handler. Incoming room
 * messages and presences arrive through the SEIMMucUserListener callbacks and are stored and
 * forwarded the same way. Every stored row is tagged with owner(), and room ids and message text
 * are passed through AESUtil.encryptPassword, so lookups must encrypt their values the same way.
 * getInstance must first run on a thread with a Looper, because the Handler is built in a field
 * initializer.
 */
package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.SEIMSdk.SEIMDiscussionListener;
import com.solveren.im.SEIMSdk.SEIMMessageListener;
import com.solveren.im.SEIMSdk.SEIMOperationCallback;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.SEIMDiscussionMemberInfo;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMMUCUser;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMRoomInfo;
import com.solveren.im.module.config.DiscussionConfiguration;
import com.solveren.im.module.extension.MessageExtraExtension;
import com.solveren.im.module.extension.PresenceExtension;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.AESUtil;
import com.solveren.im.utils.DateUtil;
import com.solveren.im.utils.SEIMSdkHelper;
import com.solveren.im.utils.XmppMessageUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * 群聊（讨论组）的管理：XEP-0045 的房间（room@conference.&lt;host&gt;，昵称为登录用户名），群消息存于群消息表，
 * 群信息存于群信息表。结果在创建本对象的线程上回调，失败时回调 SEIMSdk 对该操作约定的失败值。
 */
public class SEIMDiscussionManager implements SEIMChatManager.SEIMMucUserListener {

    /**
     * Singleton reference; release() clears it, so the next getInstance builds a new manager with
     * the service given then.
     */
    private static SEIMDiscussionManager discussionManager;

    private final SEIMService seIMService;

    private final ContentResolver mContentResolver;

    /**
     * Bound to the creating thread's Looper; every listener and callback call is posted through
     * it.
     */
    private final Handler handler = new Handler();

    /**
     * Listeners are plain fields set from outside and read on the handler's thread; a null
     * listener just drops the event.
     */
    private SEIMMessageListener messageListener;

    private SEIMDiscussionListener discussionListener;

    private SEIMDiscussionManager(SEIMService seIMService) {
        this.seIMService = seIMService;
        this.mContentResolver = seIMService.getContentResolver();
    }

    /**
     * The service argument is used only on the first call; later calls return the existing
     * instance and ignore it.
     */
    public static synchronized SEIMDiscussionManager getInstance(SEIMService seIMService) {
        if (discussionManager == null) {
            discussionManager = new SEIMDiscussionManager(seIMService);
        }
        return discussionManager;
    }

    /**
     * Drops the reference only; threads already started keep running against the old instance.
     */
    public static synchronized void release() {
        discussionManager = null;
    }

    public void setMessageListener(SEIMMessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public void setDiscussionListener(SEIMDiscussionListener discussionListener) {
        this.discussionListener = discussionListener;
    }

    /**
     * One unit of background work. Whatever it returns becomes the callback result, and any
     * exception replaces the result with the fail value.
     */
    private interface Work {
        Object run() throws Exception;
    }

    /**
     * Runs the work on a new thread and answers callback(type, result) on this manager's thread; a
     * failure is logged and answered with failValue.
     */
    private void async(final int type, final Object failValue, final SEIMOperationCallback callback, final Work work) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    // Only Exceptions are caught here; an Error ends the thread without any
                    // callback.
                    result = work.run();
                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                    result = failValue;
                }
                final Object answer = result;
                // Success and failure both post exactly one answer; with a null callback the
                // answer is simply discarded.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.response(type, answer);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Looks the room up on the current XMPP connection; every server operation below reaches its
     * room through this method or joinedMuc.
     */
    private MultiUserChat muc(String roomId) {
        return MultiUserChatManager.getInstanceFor(seIMService.getXmppConnection()).getMultiUserChat(roomId);
    }

    /**
     * The room, joined under the login nickname when not joined yet.
     */
    private MultiUserChat joinedMuc(String roomId) throws Exception {
        // The join check lets every operation call this method freely; a join is sent only when
        // the room is not joined yet.
        MultiUserChat muc = muc(roomId);
        if (!muc.isJoined()) {
            muc.join(nickname());
        }
        return muc;
    }

    /**
     * The login user's bare jid.
     */
    private String loginUserName() {
        // Read from the SDK's property store. Every owner value and room nickname is derived from
        // it, so they change when another user logs in.
        return SEIMSdk.getInstance().getProperty("loginUserName");
    }

    /**
     * The nickname in rooms: the local part of the login jid.
     */
    private String nickname() {
        return SEIMSdkHelper.getUserNameByJid(loginUserName());
    }

    /**
     * Owner key written into and matched against every local row. It is derived on each call, so
     * rows stored under one login are invisible to another.
     */
    private String owner() {
        return AESUtil.encryptPassword(loginUserName());
    }

    // ---------------------------------------------------------------- messages

    public boolean safetySendMucMessage(final SEIMMessage message) {
        // The row is stored before sending, with cm_sent_status 1, so the message shows locally at
        // once; sendAndMark later rewrites that status to 0 or 2. A cmType of 0 or below falls
        // back to 1. Without doSave the id is -1 and no row is touched.
        final long messageId = message.doSave ? insertSentMessage(message.to, message.cmBody, message.text, message.cmType > 0 ? message.cmType : 1, null) : -1;
        // Sending runs off the calling thread, so this method returns true before the send result
        // is known.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message muc = new Message(message.to, Message.Type.groupchat);
                muc.setBody(message.cmBody);
                // The extra text travels in a MessageExtraExtension only when it is non-empty; the
                // body is sent as given.
                if (!TextUtils.isEmpty(message.text)) {
                    MessageExtraExtension extra = new MessageExtraExtension();
                    extra.setText(message.text);
                    muc.addExtension(extra);
                }
                sendAndMark(message.to, muc, messageId);
            }
        }).start();
        return true;
    }

    public void sendFileTransferMessage(final SEIMFileTransferInfo fileInfo) {
        // File messages are stored with an empty body; insertSentMessage derives cm_type from the
        // file's mime type.
        final long messageId = fileInfo.doSave ? insertSentMessage(fileInfo.to, "", fileInfo.text, 0, fileInfo) : -1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message muc = new Message(fileInfo.to, Message.Type.groupchat);
                // The body is a fixed placeholder; the file details travel in the extension below.
                muc.setBody("file transfer default content");
                // Anonymous extension whose XML is exactly fileInfo.toXML(), so that string must
                // itself be a complete element.
                muc.addExtension(new ExtensionElement() {
                    @Override
                    public CharSequence toXML() {
                        return fileInfo.toXML();
                    }

                    @Override
                    public String getNamespace() {
                        return "http://wwww.solveren.com/file-transfer";
                    }

                    @Override
                    public String getElementName() {
                        return "file";
                    }
                });
                sendAndMark(fileInfo.to, muc, messageId);
            }
        }).start();
    }

    /**
     * Sends to the room (joining it first) and records the send status of the stored row: 0 sent, 2
     * failed.
     */
    private void sendAndMark(String roomId, Message message, long messageId) {
        // Starts as sent; any exception from joining or sending marks the row failed.
        int sentStatus = 0;
        try {
            joinedMuc(roomId).sendMessage(message);
        } catch (Exception e) {
            Log4j.printStackTrace(e);
            sentStatus = 2;
        }
        // Stored rows have positive provider row ids, so the -1 of an unsaved message skips the
        // update.
        if (messageId > 0) {
            ContentValues values = new ContentValues();
            values.put("cm_sent_status", sentStatus);
            // The stanza id is stored even when sending failed, so later lookups by cm_packetid
            // can find this row.
            values.put("cm_packetid", message.getStanzaId());
            mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(messageId)});
        }
    }

    /**
     * Common columns of every message row: the owner, plus the room, sender and body passed
     * through AESUtil.encryptPassword, category 32, and sendtime set to now in DateUtil's format.
     * Callers add the type, status and extras.
     */
    private ContentValues messageValues(String roomId, String userJid, String body, int direction) {
        ContentValues values = new ContentValues();
        values.put("cm_owner", owner());
        values.put("cm_jid", AESUtil.encryptPassword(roomId));
        values.put("cm_user_jid", AESUtil.encryptPassword(userJid));
        values.put("cm_body", AESUtil.encryptPassword(body));
        values.put("cm_category", 32);
        values.put("cm_direction", direction);
        values.put("sendtime", DateUtil.date2Str(Calendar.getInstance()));
        return values;
    }

    /**
     * Copies the file fields as they are; file_status holds the status's toString() or null.
     */
    private void putFile(ContentValues values, SEIMFileTransferInfo info) {
        values.put("file_name", info.name);
        values.put("file_mimeType", info.mimeType);
        values.put("file_fileSize", info.fileSize);
        values.put("file_thumbnailSize", info.thumbnailSize);
        values.put("file_path", info.path);
        values.put("file_fileLocalPath", info.fileLocalPath);
        values.put("file_key", info.key);
        values.put("file_uploadURL", info.uploadURL);
        values.put("file_downloadURLL", info.downloadURL);
        values.put("file_status", info.status != null ? info.status.toString() : null);
    }

    /**
     * Direction 1 with the login user as sender marks the row outgoing. cm_status 0 keeps one's
     * own message out of the session list's unread count, which counts cm_status 1.
     */
    private long insertSentMessage(String roomId, String body, String text, int cmType, SEIMFileTransferInfo file) {
        ContentValues values = messageValues(roomId, loginUserName(), body, 1);
        values.put("cm_type", file != null ? com.solveren.im.utils.MimeTypeUtil.convertToCmType(file.mimeType) : cmType);
        values.put("cm_status", 0);
        values.put("cm_sent_status", 1);
        values.put("extra_text", AESUtil.encryptPassword(text));
        if (file != null) {
            putFile(values, file);
        }
        // The provider returns the table URI with the new row id appended, so its last segment
        // parses to the id.
        long id = Long.parseLong(mContentResolver.insert(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, values).getLastPathSegment());
        if (file != null) {
            // The id is written back into the file info so later updates, such as
            // setMessageFileLocalPath, can address the row.
            file.messageId = String.valueOf(id);
        }
        return id;
    }

    /**
     * A message of a joined room: stored unread (unless it is the echo of one's own message, or a
     * room history message already stored) and passed to the message listener.
     */
    @Override
    public void messageProcessPacket(Message message, SEIMFileTransferInfo info) {
        // The room id and the sender's nickname are both taken from the from address.
        String roomId = SEIMSdkHelper.getFirstFromJid(message.getFrom());
        String nick = SEIMSdkHelper.getLastFromJid(message.getFrom());
        // Messages with no body and no file info are ignored. So is anything sent under one's own
        // nickname (compared ignoring case), because the room reflects the user's own messages and
        // those rows were already stored on send.
        if ((TextUtils.isEmpty(message.getBody()) && info == null) || nick.equalsIgnoreCase(nickname())) {
            return;
        }
        // A delay timestamp marks replayed room history. Such a message is skipped only when a row
        // with the same owner and stanza id already exists, so history is stored at most once,
        // while live messages are never looked up.
        if (!TextUtils.isEmpty(XmppMessageUtil.parseXDelayTimestamp(message))
                && SEIMMessageManager.getCursorCount(mContentResolver.query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_CONDITION, null,
                "cm_owner=? AND cm_packetid=?", new String[]{owner(), message.getStanzaId()}, null)) > 0) {
            return;
        }
        // The sender column is built from the nickname through getFullJid; direction 0 marks the
        // row incoming.
        ContentValues values = messageValues(roomId, SEIMSdkHelper.getFullJid(nick), message.getBody(), 0);
        values.put("cm_type", info != null ? com.solveren.im.utils.MimeTypeUtil.convertToCmType(info.mimeType) : 1);
        // cm_status 1 is what the session list counts as unread.
        values.put("cm_status", 1);
        values.put("cm_packetid", message.getStanzaId());
        values.put("extra_text", AESUtil.encryptPassword(XmppMessageUtil.parseExtraText(XmppMessageUtil.parseExtraInfo(message))));
        if (info != null) {
            putFile(values, info);
        }
        mContentResolver.insert(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, values);
        // The listener gets the file info for file messages and the plain body text otherwise.
        final Object object = info != null ? info : message.getBody();
        final int messageType = info != null ? SEIMMessageListener.TYPE_MESSAGE_FILETRANSFER : SEIMMessageListener.TYPE_MESSAGE_CHAT;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (messageListener != null) {
                    messageListener.messageNotify(new SEIMMessageListener.MessageResponse(SEIMMessageListener.TYPE_CHAT_DISCUSSION, messageType, object));
                }
            }
        });
    }

    /**
     * Room presences: a member joins or leaves, the room is destroyed, or the server's destroy tip.
     */
    @Override
    public void presenceProcessPacket(Presence presence) {
        // The event kind is chosen in order: no muc#user extension means the server's tip
        // presence, a destroy element means the room is gone, type unavailable means a member
        // left, and anything else is a join.
        String roomId = SEIMSdkHelper.getFirstFromJid(presence.getFrom());
        MUCUser mucUser = (MUCUser) presence.getExtension("http://jabber.org/protocol/muc#user");
        int type;
        Object event;
        if (mucUser == null) {
            PresenceExtension extension = (PresenceExtension) presence.getExtension(PresenceExtension.ELEMENTNAME, PresenceExtension.NAMESPACE);
            SEIMMUCUser.SEIMRoomTips tips = new SEIMMUCUser.SEIMRoomTips();
            tips.roomId = roomId;
            tips.fromUserJid = presence.getFrom();
            // A tip without the SDK's presence extension still fires, with an empty description.
            tips.desc = extension != null ? extension.getDesc() : "";
            type = SEIMDiscussionListener.TYPE_DICSUSSION_TIPS;
            event = tips;
        } else if (mucUser.getDestroy() != null) {
            type = SEIMDiscussionListener.TYPE_DICSUSSION_DESTROY;
            event = new SEIMMUCUser.SEIMDestroy(roomId, mucUser.getDestroy().getReason());
        } else if (presence.getType() == Presence.Type.unavailable) {
            SEIMMUCUser.SEIMLeave leave = new SEIMMUCUser.SEIMLeave();
            leave.roomId = roomId;
            leave.fromUserJid = presence.getFrom();
            // Without an item, both the jid and the affiliation stay null.
            leave.leaveUserJid = mucUser.getItem() != null ? mucUser.getItem().getJid() : null;
            leave.affiliation = mucUser.getItem() != null ? String.valueOf(mucUser.getItem().getAffiliation()) : null;
            type = SEIMDiscussionListener.TYPE_MEMBER_LEAVE;
            event = leave;
        } else {
            SEIMMUCUser.SEIMJoin join = new SEIMMUCUser.SEIMJoin();
            join.roomId = roomId;
            join.joinedUserJid = mucUser.getItem() != null ? mucUser.getItem().getJid() : null;
            join.affiliation = mucUser.getItem() != null ? String.valueOf(mucUser.getItem().getAffiliation()) : null;
            type = SEIMDiscussionListener.TYPE_MEMBER_JOIN;
            event = join;
        }
        notifyDiscussion(type, event);
    }

    /**
     * All discussion events reach the listener on the handler's thread; events that arrive while
     * no listener is set are dropped, not queued.
     */
    private void notifyDiscussion(final int type, final Object event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (discussionListener != null) {
                    discussionListener.response(type, event);
                }
            }
        });
    }

    /**
     * Invitations are passed to the discussion listener; the room is joined at once when the config
     * says so (isAutoJoinDiscussion).
     */
    public void registerInvitationListener() {
        // Each call adds another listener, so calling this twice delivers every invitation twice.
        MultiUserChatManager.getInstanceFor(seIMService.getXmppConnection()).addInvitationListener(new InvitationListener() {
            @Override
            public void invitationReceived(org.jivesoftware.smack.XMPPConnection conn, MultiUserChat room, String inviter,
                                           String reason, String password, Message message) {
                // The listener hears of the invitation whether or not the automatic join
                // succeeded; a failed join is only logged.
                if (SEIMSdk.getConfigInstance().isAutoJoinDiscussion()) {
                    try {
                        room.join(nickname(), password);
                    } catch (Exception e) {
                        Log4j.printStackTrace(e);
                    }
                }
                notifyDiscussion(SEIMDiscussionListener.TYPE_DICSUSSION_INVITE, new SEIMMUCUser.SEIMInvite(inviter, room.getRoom(), reason));
            }
        });
    }

    public void queryChatMessageByLimit(final String roomId, final int index, final int loadSize, SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_QUERY_CHAT_MESSAGELIST, null, callback, new Work() {
            @Override
            public Object run() {
                // The last two arguments are the row offset and the page size; for example, index
                // 20 with loadSize 20 asks for the 21st to 40th rows.
                List<SEIMMessage> messages = SEIMMessageManager.parseCursor(mContentResolver.query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_OFFSET,
                        null, "cm_owner=? AND cm_jid=?", new String[]{owner(), AESUtil.encryptPassword(roomId), index + "", loadSize + ""}, "_id"));
                // An empty page is answered as null, the same value a failure gives.
                return messages.size() > 0 ? messages : null;
            }
        });
    }

    public void saveMessageToDB(final SEIMMessage message) {
        // The message's own sendtime and a positive category replace the defaults that
        // messageValues sets.
        ContentValues values = messageValues(message.cmJid, message.cmUserJid, message.cmBody, message.cmDirection);
        if (!TextUtils.isEmpty(message.sendtime)) {
            values.put("sendtime", message.sendtime);
        }
        if (message.cmCategory > 0) {
            values.put("cm_category", message.cmCategory);
        }
        values.put("cm_type", message.cmType);
        values.put("cm_status", message.cmStatus);
        values.put("cm_sent_status", message.cmSentStatus);
        values.put("cm_packetid", message.cmPacketid);
        // Room name and text are encrypted like the other text columns; isPersistent is kept as
        // the string true or false.
        values.put("roomName", AESUtil.encryptPassword(message.roomName));
        values.put("isPersistent", String.valueOf(message.isPersistent));
        values.put("extra_text", AESUtil.encryptPassword(message.text));
        mContentResolver.insert(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, values);
    }

    private boolean updateMessages(ContentValues values, String selection, String... args) {
        // True when at least one row changed; a false result can also mean no row matched the
        // owner.
        return mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_STATUS, values, selection, args) > 0;
    }

    /**
     * Builds a one-column update; non-null values are stored in their string form, so 0 becomes
     * "0".
     */
    private static ContentValues values(String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, value == null ? null : String.valueOf(value));
        return values;
    }

    public boolean setMessageStatusRead(int category) {
        // Marks read every message of this owner whose category is in the list
        // SEIMMessage.parseCategory gives; that list is pasted into the clause text rather than
        // bound as an argument.
        return updateMessages(values("cm_status", 0), "cm_owner=? AND cm_category in (" + SEIMMessage.parseCategory(category) + ")", owner());
    }

    public boolean setMessageStatusRead(String roomId, int category) {
        // The room id is encrypted before matching because cm_jid holds the encrypted form.
        return updateMessages(values("cm_status", 0), "cm_owner=? AND cm_jid=? AND cm_category=?", owner(), AESUtil.encryptPassword(roomId), String.valueOf(category));
    }

    public boolean setMessageSendStatusByMsgId(String messageId, int chatType, int sendStatus) {
        // The row is found by owner and row id, the id returned when the message was stored.
        return updateMessages(values("cm_sent_status", sendStatus), "cm_owner=? AND _id=?", owner(), messageId);
    }

    public boolean setMessageFileLocalPath(String messageId, String localPath) {
        return updateMessages(values("file_fileLocalPath", localPath), "cm_owner=? AND _id=?", owner(), messageId);
    }

    public boolean setMessageDeliveryStatusByMsgId(String messageId, int deliveryStatus) {
        return updateMessages(values("cm_delivery_status", deliveryStatus), "cm_owner=? AND _id=?", owner(), messageId);
    }

    // ---------------------------------------------------------------- rooms on the server

    public void getJoinedRoomsList(SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_QUERY_JOINED_ROOMS_LIST, null, callback, new Work() {
            @Override
            public Object run() throws Exception {
                // Asks the server which rooms the connected user's jid is in; a failure answers
                // null.
                return MultiUserChatManager.getInstanceFor(seIMService.getXmppConnection()).getJoinedRooms(seIMService.getXmppConnection().getUser());
            }
        });
    }

    /**
     * Creates the room (its identity, or a new one, on conference.&lt;host&gt;), configures it, invites
     * the listed users and answers the room's info, which is also stored locally.
     */
    public void createDiscussion(final DiscussionConfiguration params, SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_CREATE_DISCUSSION, null, callback, new Work() {
            @Override
            public Object run() throws Exception {
                // A blank roomIdentity gets a generated one, and the room jid is built from the
                // identity.
                String identity = TextUtils.isEmpty(params.getRoomIdentity()) ? SEIMSdkHelper.generateRoomIdentity() : params.getRoomIdentity();
                MultiUserChat muc = muc(SEIMSdkHelper.getConferenceFromIdentity(identity));
                // create uses the given nickname, or the login nickname when none is set; the
                // configuration form is submitted right after.
                muc.create(TextUtils.isEmpty(params.getNickName()) ? nickname() : params.getNickName());
                muc.sendConfigurationForm(configurationForm(muc, params));
                // Invitations are sent one by one; a failure part way leaves the earlier ones sent
                // and answers null.
                for (String userJid : params.getInviteUserJidList()) {
                    muc.invite(SEIMSdkHelper.getFullJid(userJid), params.getInviteReason());
                }
                // The answer is the server's disco view after configuration, which is also stored
                // in the local table.
                return syncRoomInfo(muc.getRoom());
            }
        });
    }

    public void modifyDiscussionConfigration(final DiscussionConfiguration params, SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_MODIFY_DISCUSSION_CONFIGRATION, false, callback, new Work() {
            @Override
            public Object run() throws Exception {
                MultiUserChat muc = joinedMuc(SEIMSdkHelper.getConferenceFromIdentity(params.getRoomIdentity()));
                muc.sendConfigurationForm(configurationForm(muc, params));
                // The room info is read again so the local row matches the new configuration.
                syncRoomInfo(muc.getRoom());
                return true;
            }
        });
    }

    private Form configurationForm(MultiUserChat muc, DiscussionConfiguration params) throws Exception {
        // Starts from the server's current form as an answer form, so only fields the server
        // offers can be set.
        Form form = muc.getConfigurationForm().createAnswerForm();
        answer(form, "muc#roomconfig_roomname", params.getRoomName());
        answer(form, "muc#roomconfig_roomdesc", params.getRoomDesc());
        answer(form, "muc#roomconfig_persistentroom", params.isPersistentroom());
        answer(form, "muc#roomconfig_membersonly", params.isMembersonly());
        answer(form, "muc#roomconfig_moderatedroom", params.isModeratedroom());
        answer(form, "muc#roomconfig_allowinvites", params.isAllowinvites());
        answer(form, "muc#roomconfig_changesubject", params.isChangesubject());
        answer(form, "muc#roomconfig_enablelogging", params.isEnablelogging());
        answer(form, "muc#roomconfig_publicroom", params.isPublicRoom());
        answer(form, "muc#roomconfig_passwordprotectedroom", params.isPasswordprotectedroom());
        answer(form, "muc#roomconfig_roomsecret", params.getRoomPassword());
        answer(form, "muc#roomconfig_groupportrait", params.getRoomAvatar());
        // A max-users value of 0 or less leaves the server's setting unchanged.
        if (params.getMaxusers() > 0) {
            answer(form, "muc#roomconfig_maxusers", String.valueOf(params.getMaxusers()));
        }
        return form;
    }

    /**
     * Sets a field only when the server's form has it.
     */
    private static void answer(Form form, String variable, Object value) {
        FormField field = form.getField(variable);
        // A null value also leaves the field untouched, so unset options keep the server's current
        // answer.
        if (field == null || value == null) {
            return;
        }
        // Booleans use the boolean setter. List fields need a one-element list, so maxusers 50
        // becomes ["50"]. Anything else is set in its string form.
        if (value instanceof Boolean) {
            form.setAnswer(variable, (Boolean) value);
        } else if (field.getType() == FormField.Type.list_single || field.getType() == FormField.Type.list_multi) {
            List<String> values = new ArrayList<String>();
            values.add(String.valueOf(value));
            form.setAnswer(variable, values);
        } else {
            form.setAnswer(variable, String.valueOf(value));
        }
    }

    public void joinDiscussion(final String roomId, SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_JOIN_DISCUSSION, false, callback, new Work() {
            @Override
            public Object run() throws Exception {
                // True once joined; a join error answers false through async.
                return joinedMuc(roomId).isJoined();
            }
        });
    }

    public void inviteUserJoinDiscussion(final String roomId, final List<String> userJids, final String reason, SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_INVITE_JOIN_DISCUSSION, null, callback, new Work() {
            @Override
            public Object run() throws Exception {
                MultiUserChat muc = joinedMuc(roomId);
                for (String userJid : userJids) {
                    muc.invite(SEIMSdkHelper.getFullJid(userJid), reason);
                }
                // Answers the same list that was passed in; a failure part way answers null even
                // though earlier invitations went out.
                return userJids;
            }
        });
    }

    /**
     * Runs on the calling thread and reports only whether the decline went out without an
     * exception.
     */
    public boolean decline(String roomId, String inviter, String reason) {
        try {
            MultiUserChatManager.getInstanceFor(seIMService.getXmppConnection()).decline(roomId, inviter, reason);
            return true;
        } catch (Exception e) {
            Log4j.printStackTrace(e);
            return false;
        }
    }

    /**
     * Reads the room's owners, admins and members from the server into the local member table.
     */
    public void syncDiscussionMembers(final String roomId, SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_SYNC_DISCUSSION_MEMBERS_BY_ROOMID, false, callback, new Work() {
            @Override
            public Object run() throws Exception {
                MultiUserChat muc = joinedMuc(roomId);
                // Owners, admins and members are read in that order into one list.
                List<Affiliate> affiliates = new ArrayList<Affiliate>(muc.getOwners());
                affiliates.addAll(muc.getAdmins());
                affiliates.addAll(muc.getMembers());
                List<SEIMDiscussionMemberInfo> members = new ArrayList<SEIMDiscussionMemberInfo>();
                for (Affiliate affiliate : affiliates) {
                    SEIMDiscussionMemberInfo member = new SEIMDiscussionMemberInfo();
                    member.roomId = roomId;
                    member.userJid = affiliate.getJid();
                    // A blank nick falls back to the name taken from the jid.
                    member.userName = TextUtils.isEmpty(affiliate.getNick()) ? SEIMSdkHelper.getUserNameByJid(affiliate.getJid()) : affiliate.getNick();
                    member.affiliation = String.valueOf(affiliate.getAffiliation());
                    members.add(member);
                }
                SEIMDiscussionMembersManager membersManager = SEIMDiscussionMembersManager.getInstance(seIMService);
                // Old member rows are cleared before the new ones go in, and the stored count
                // becomes the list size; for example, 2 owners, 1 admin and 5 members give 8.
                membersManager.clearDiscussionMembers(roomId);
                membersManager.bulkInsert(members, null);
                updateDiscussionMembersCount(roomId, members.size());
                return true;
            }
        });
    }

    public void syncDiscussionInfoByRoomId(final String roomJid, SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_SYNC_DISCUSSION_INFO_BY_ROOMID, null, callback, new Work() {
            @Override
            public Object run() throws Exception {
                return syncRoomInfo(roomJid);
            }
        });
    }

    /**
     * The room's disco#info, stored in place of the local row.
     */
    private SEIMRoomInfo syncRoomInfo(String roomJid) throws Exception {
        // disco#info is read first. Only when that succeeds is the old row deleted and the new one
        // inserted, so a failed lookup leaves the local row in place.
        SEIMRoomInfo info = new SEIMRoomInfo(ServiceDiscoveryManager.getInstanceFor(seIMService.getXmppConnection()).discoverInfo(roomJid));
        deleteDiscussionByRoomId(roomJid);
        List<SEIMRoomInfo> infos = new ArrayList<SEIMRoomInfo>();
        infos.add(info);
        bulkInsert(infos);
        return info;
    }

    public void changeNickname(final String roomId, final String nickname, SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_CHANGE_NICKNAME, false, callback, new Work() {
            @Override
            public Object run() throws Exception {
                // Changes the nickname in the joined room only; nickname() and the local rows are
                // not touched.
                joinedMuc(roomId).changeNickname(nickname);
                return true;
            }
        });
    }

    public void changeRoomAvatar(final String roomId, final String avatarUrl, SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_CHANGE_ROOM_AVATAR, false, callback, new Work() {
            @Override
            public Object run() throws Exception {
                MultiUserChat muc = joinedMuc(roomId);
                Form form = muc.getConfigurationForm().createAnswerForm();
                // Answers false without sending anything when the server's configuration form has
                // no group-portrait field.
                if (form.getField("muc#roomconfig_groupportrait") == null) {
                    return false;
                }
                answer(form, "muc#roomconfig_groupportrait", avatarUrl);
                muc.sendConfigurationForm(form);
                ContentValues values = values("roomAvatar", avatarUrl);
                // The local row is updated only after the server accepted the form.
                mContentResolver.update(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, values, "roomOwner=? AND roomId=?", new String[]{owner(), roomId});
                return true;
            }
        });
    }

    /**
     * Tells the room's occupants that its configuration changed: a groupchat message carrying the
     * MUC status code.
     */
    public void sendNotificationOfConfigrationChange(final String roomId, final String statusCode, SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_SEND_NOTIFICATION_OF_CONFIGRATION_CHANGEED, false, callback, new Work() {
            @Override
            public Object run() throws Exception {
                MultiUserChat muc = joinedMuc(roomId);
                // createMessage addresses a groupchat message to the room; no body is set, only
                // the status-code extension.
                Message message = muc.createMessage();
                MUCUser mucUser = new MUCUser();
                mucUser.addStatusCode(MUCUser.Status.create(statusCode));
                message.addExtension(mucUser);
                muc.sendMessage(message);
                return true;
            }
        });
    }

    public void kickParticipant(final String roomId, final String nickname, final String reason, SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_KICK_PARTICIPANT, false, callback, new Work() {
            @Override
            public Object run() throws Exception {
                // Kicks by room nickname, not by jid.
                joinedMuc(roomId).kickParticipant(nickname, reason);
                return true;
            }
        });
    }

    public void destroy(final String roomId, final String reason, final String alternateJID, SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_DESTROY_DISCUSSION, false, callback, new Work() {
            @Override
            public Object run() throws Exception {
                // A blank alternate jid is passed as null, so no alternate room is named. The
                // local row is removed only after the server has destroyed the room.
                joinedMuc(roomId).destroy(reason, TextUtils.isEmpty(alternateJID) ? null : alternateJID);
                deleteDiscussionByRoomId(roomId);
                return true;
            }
        });
    }

    // ---------------------------------------------------------------- the local discussion table

    public void bulkInsert(List<SEIMRoomInfo> infos) {
        // One row per room, each tagged with the current owner and sent in a single bulkInsert
        // call. Booleans are stored as the strings true or false, which is what
        // parseDiscussionCursor expects.
        ContentValues[] rows = new ContentValues[infos.size()];
        for (int i = 0; i < rows.length; i++) {
            SEIMRoomInfo info = infos.get(i);
            ContentValues values = new ContentValues();
            values.put("roomId", info.room);
            values.put("roomOwner", owner());
            values.put("roomName", info.roomName);
            values.put("description", info.description);
            values.put("subject", info.subject);
            values.put("roomType", info.roomType);
            values.put("roomTime", info.createDate);
            values.put("isNonanonymous", String.valueOf(info.nonanonymous));
            values.put("isMembersOnly", String.valueOf(info.membersOnly));
            values.put("isPasswordProtected", String.valueOf(info.passwordProtected));
            values.put("isPersistent", String.valueOf(info.persistent));
            values.put("roomAvatar", info.roomAvatar);
            values.put("occupantsCount", info.occupantsCount);
            values.put("membersCount", info.roomMemberCount);
            rows[i] = values;
        }
        mContentResolver.bulkInsert(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, rows);
    }

    public void queryDiscussionList(SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_QUERY_DISCUSSION_LIST, null, callback, new Work() {
            @Override
            public Object run() {
                // Answers an empty list, not null, when the owner has no rooms; null comes only
                // from a failure.
                return parseDiscussionCursor(mContentResolver.query(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, null, "roomOwner=?", new String[]{owner()}, null));
            }
        });
    }

    public void queryDiscussionInfoByRoomId(final String roomId, SEIMOperationCallback callback) {
        async(SEIMOperationCallback.TYPE_QUERY_DISCUSSION_BY_ROOMID, null, callback, new Work() {
            @Override
            public Object run() {
                return parseDiscussionCursor(mContentResolver.query(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, null, "roomOwner=? AND roomId=?", new String[]{owner(), roomId}, null));
            }
        });
    }

    public void deleteDiscussionById(int discussionId) {
        // Deletes by local row id, still limited to the current owner's rows.
        mContentResolver.delete(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, "roomOwner=? AND _id=?", new String[]{owner(), String.valueOf(discussionId)});
    }

    public boolean deleteDiscussionByRoomId(String roomId) {
        return mContentResolver.delete(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, "roomOwner=? AND roomId=?", new String[]{owner(), roomId}) > 0;
    }

    public void clearDiscussionData() {
        // Removes only the current owner's rooms; message and member rows are not touched.
        mContentResolver.delete(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, "roomOwner=?", new String[]{owner()});
    }

    public void updateDiscussionMembersCount(String roomId, int membersCount) {
        // Changes the count on the owner's row for that room; nothing happens when the room was
        // never stored.
        mContentResolver.update(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, values("membersCount", membersCount), "roomOwner=? AND roomId=?", new String[]{owner(), roomId});
    }

    /**
     * The cursor is read to the end and closed; a null cursor gives an empty list.
     */
    public static List<SEIMRoomInfo> parseDiscussionCursor(Cursor cursor) {
        List<SEIMRoomInfo> infos = new ArrayList<SEIMRoomInfo>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                SEIMRoomInfo info = new SEIMRoomInfo();
                // getColumnIndex gives -1 for an absent column and reading that index throws, so
                // the cursor must carry every column read here.
                info.room = cursor.getString(cursor.getColumnIndex("roomId"));
                info.roomName = cursor.getString(cursor.getColumnIndex("roomName"));
                info.description = cursor.getString(cursor.getColumnIndex("description"));
                info.subject = cursor.getString(cursor.getColumnIndex("subject"));
                info.roomType = cursor.getString(cursor.getColumnIndex("roomType"));
                info.createDate = cursor.getString(cursor.getColumnIndex("roomTime"));
                // Only the exact string true gives true; null or any other text gives false.
                info.nonanonymous = "true".equals(cursor.getString(cursor.getColumnIndex("isNonanonymous")));
                info.membersOnly = "true".equals(cursor.getString(cursor.getColumnIndex("isMembersOnly")));
                info.passwordProtected = "true".equals(cursor.getString(cursor.getColumnIndex("isPasswordProtected")));
                info.persistent = "true".equals(cursor.getString(cursor.getColumnIndex("isPersistent")));
                info.roomAvatar = cursor.getString(cursor.getColumnIndex("roomAvatar"));
                info.occupantsCount = cursor.getInt(cursor.getColumnIndex("occupantsCount"));
                info.roomMemberCount = cursor.getInt(cursor.getColumnIndex("membersCount"));
                infos.add(info);
            }
            cursor.close();
        }
        return infos;
    }
}
