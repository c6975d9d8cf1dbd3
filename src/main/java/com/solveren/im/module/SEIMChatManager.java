/*
 * Receives and sends one-to-one chat, file-transfer, audio/video signalling and subscription
 * stanzas over the service's Smack connection, and records chat traffic as rows under the
 * friends-message content URI. Incoming stanzas arrive through two async stanza listeners. Message
 * stanzas are sorted by type and extension, then stored by chatMessageHandle or
 * fileTransferMessageHandle, passed to mucUserListener, or forwarded to imMessageListener.
 * Presence stanzas drive subscription handling. Outgoing sends and queries run on short-lived
 * threads, and their results come back through messageManagerHandler, whose what-code picks the
 * stored callback. Every insert or update writes newMesgCount, and the content observer reads it
 * once, forwards it to imMessageListener and resets it.
 */
package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.SEIMSdk.SEIMMessageListener;
import com.solveren.im.SEIMSdk.SEIMOperationCallback;
import com.solveren.im.SEIMSdk.SEIMSubscriptionListener;
import com.solveren.im.cache.memory.RosterUserInfoMemoryCache;
import com.solveren.im.cache.memory.VCardMemoryCache;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.SEAVMessage;
import com.solveren.im.entry.SEIMCommandInfo;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMPushMessage;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.entry.SEIMVCard;
import com.solveren.im.enumm.SEIMChatState;
import com.solveren.im.module.extension.AVMessageExtension;
import com.solveren.im.module.extension.CommandMessageExtension;
import com.solveren.im.module.extension.CustomMessageExtension;
import com.solveren.im.module.extension.FileTransferExtension;
import com.solveren.im.module.extension.HeadlineTypeExtension;
import com.solveren.im.module.extension.LinkMessageExtension;
import com.solveren.im.module.extension.LocationMessageExtension;
import com.solveren.im.module.extension.MessageExtraExtension;
import com.solveren.im.module.extension.MucMgrInfoExt;
import com.solveren.im.module.extension.PresenceExtension;
import com.solveren.im.module.extension.UserInfoExt;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.AESUtil;
import com.solveren.im.utils.DateUtil;
import com.solveren.im.utils.MimeTypeUtil;
import com.solveren.im.utils.SEIMSdkHelper;
import com.solveren.im.utils.XmppMessageUtil;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

/**
 * Process-wide singleton with a fixed order of calls: getInstance builds it,
 * registerSEIMMessageListener attaches it to a live connection, and release detaches it and clears
 * the singleton, so the next getInstance builds a fresh manager with a new content observer. The
 * single-slot callback fields below are overwritten by each new request, so only the latest caller
 * of a given operation receives that operation's answer.
 */
public class SEIMChatManager {
    /**
     * Value the content observer forwards with each change. After an insert it comes from the
     * leading digits of the packed row id. After an update it is reset to defaultValue (0). The
     * observer resets it again after reporting.
     */
    private long newMesgCount;
    private int defaultValue = 0;
    /**
     * Nulled by release, so the next getInstance constructs a new manager and registers a new
     * observer.
     */
    private static SEIMChatManager imMessageManager;
    /**
     * Kept so that a later registerMessageListener or release can remove exactly this listener
     * from the connection; without the reference, repeated registration would leave several
     * listeners each inserting the same message.
     */
    private StanzaListener mPacketListener;
    /**
     * Kept for the same reason as mPacketListener: re-registration removes this exact presence
     * listener before adding a new one.
     */
    private StanzaListener mSubscribeListener;
    private SEIMService seIMService;
    private final ContentResolver mContentResolver;
    /**
     * Receives new-message counts from the observer, AV signalling, file-transfer updates and
     * forwarded push categories. Every use checks it for null, so while it is unset these events
     * are dropped.
     */
    public SEIMMessageListener imMessageListener;
    public SEIMSubscriptionListener imSubscriptionListener;
    /**
     * Set by registerMucUserListener. Groupchat messages, MUC presences and room-destroy tips are
     * handed to it, and when it is null they are only logged.
     */
    public SEIMMucUserListener mucUserListener;
    /**
     * One slot per operation. Each sender or query stores its callback here before starting its
     * thread, and messageManagerHandler reads the slot when the result arrives. A second request
     * issued before the first one answers takes over the slot, so both answers go to the second
     * callback.
     */
    private SEIMOperationCallback chatMsgListCallback, queryMsgCallback, queryMsgByTypeCallback,
            sendCommandMessageCallback, sendSubscribeCallback, sendSubscribedCallback,
            queryMsgByMsgIdCallback, sendUnSubscribedCallback;
    /**
     * Paged-query callbacks keyed by callback.hashCode(), created on first use. The key travels in
     * Message.arg1, so each page of results reaches the callback that asked for it, and the entry
     * is removed when the page is delivered.
     */
    private Map<Integer, SEIMOperationCallback> chatMsgListCallbackMap;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs the manager. getInstance must therefore first run on a thread that has a Looper,
     * and the batched ring callbacks run on that thread.
     */
    private Handler playRingHandler = new Handler();

    /**
     * Result funnel: worker threads post a Message whose what-code selects the callback and whose
     * obj carries the result, so callbacks run on the Looper thread that built the manager, not on
     * the worker. Codes map to their senders: 3 paged query, 18 queryMessage, 8
     * queryMessageByType, 19 incoming mucmgr command results, 52 sendSubscribe, 6 sendSubscribed,
     * 7 sendUnSubscribed, 22 queryMessageByMessageId.
     */
    private Handler messageManagerHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 holds the hashCode that queryChatMessageByLimit registered. The entry is
                // removed as it is read, so each registered callback fires at most once. A missing
                // key sets chatMsgListCallback to null and skips the call.
                case 3:
                    if (chatMsgListCallbackMap != null) {
                        chatMsgListCallback = chatMsgListCallbackMap.get(msg.arg1);
                        chatMsgListCallbackMap.remove(msg.arg1);
                    }
                    if (chatMsgListCallback != null)
                        chatMsgListCallback.response(3, msg.obj);
                    break;
                case 18:
                    if (queryMsgCallback != null)
                        queryMsgCallback.response(18, msg.obj);
                    break;
                case 8:
                    if (queryMsgByTypeCallback != null)
                        queryMsgByTypeCallback.response(8, msg.obj);
                    break;
                case 19:
                    if (sendCommandMessageCallback != null)
                        sendCommandMessageCallback.response(19, msg.obj);
                    break;
                case 52:
                    if (sendSubscribeCallback != null)
                        sendSubscribeCallback.response(52, msg.obj);
                    break;
                case 6:
                    if (sendSubscribedCallback != null)
                        sendSubscribedCallback.response(6, msg.obj);
                    break;
                case 7:
                    if (sendUnSubscribedCallback != null)
                        sendUnSubscribedCallback.response(7, msg.obj);
                    break;

                case 22:
                    if (queryMsgByMsgIdCallback != null)
                        queryMsgByMsgIdCallback.response(22, msg.obj);
                    break;

            }
        }
    };
    private MessageContentObserver messageContentObserver;

    /**
     * Runs once per singleton: caches the resolver and both system services, then registers the
     * observer on the friends-message CONTENT_URI. notifyForDescendants is false, so only
     * notifications on that exact URI reach onChange, not those on child URIs.
     */
    private SEIMChatManager(SEIMService seIMService) {
        this.newMesgCount = defaultValue;
        this.seIMService = seIMService;
        mContentResolver = seIMService.getContentResolver();
        messageContentObserver = new MessageContentObserver(seIMService);
        mAudioManager = (AudioManager) seIMService.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) seIMService.getSystemService(Context.VIBRATOR_SERVICE);
        Uri observerChatMessageUri = ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI;
        mContentResolver.registerContentObserver(observerChatMessageUri, false, messageContentObserver);
    }

    /**
     * Synchronized lazy singleton. The service argument is used only when no instance exists, so
     * later calls with a different service get the existing manager.
     */
    public synchronized static SEIMChatManager getInstance(SEIMService seIMService) {
        if (imMessageManager == null) {
            imMessageManager = new SEIMChatManager(seIMService);
        }
        return imMessageManager;
    }

    /**
     * Detaches the message stanza listener (only when both the listener and a connection exist)
     * and the content observer. It then clears the public listeners and the singleton reference,
     * so the next getInstance builds a new manager.
     */
    public void release() {
        if (seIMService.getXmppConnection() != null && mPacketListener != null) {
            Log4j.debug("---SEIMService mXMPPConnection remove message StanzaListener -----");
            seIMService.getXmppConnection().removeAsyncStanzaListener(mPacketListener);
        }
        if (messageContentObserver != null) {
            mContentResolver.unregisterContentObserver(messageContentObserver);
        }
        imMessageListener = null;
        imSubscriptionListener = null;
        imMessageManager = null;

    }

    public void setMessageListener(SEIMMessageListener messageListener) {
        imMessageListener = messageListener;
    }

    public void setSubscriptionListener(SEIMSubscriptionListener subscriptionListener) {
        this.imSubscriptionListener = subscriptionListener;
    }

    /**
     * Entry point once a connection exists. It needs both the service and a connection, then
     * installs the message listener, the presence listener and the receipt listener in that order.
     * Calling it again replaces the two stanza listeners.
     */
    public synchronized void registerSEIMMessageListener() {
        if (this.seIMService == null) {
            Log4j.debug("~~~~ registerSEIMMessageListener  fail seIMService is null");
            return;
        }
        if (this.seIMService.getXmppConnection() == null) {
            Log4j.debug("~~~~ registerSEIMMessageListener  fail xmppConnection is null");
            return;
        }
        registerMessageListener();
        registerSubscribeListener();
        registerReceiptReceivedListener();
    }

    /**
     * 注册消息监听器，如果原先注册过，先移除原先的监听器
     */
    public synchronized void registerMessageListener() {
        // Removing the previous listener first keeps one message listener per manager on the
        // connection; otherwise a second registration would process each message twice and insert
        // two rows.
        if (mPacketListener != null && seIMService.getXmppConnection() != null) {
            seIMService.getXmppConnection().removeAsyncStanzaListener(mPacketListener);
        }
        // Only Message stanzas pass this filter, so the instanceof check below always succeeds for
        // delivered stanzas.
        StanzaTypeFilter filter = new StanzaTypeFilter(org.jivesoftware.smack.packet.Message.class);
        // Added through addAsyncStanzaListener, so processPacket runs on Smack's listener executor
        // rather than on the caller's thread. Its whole body sits in one catch that only logs.
        mPacketListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                try {
                    if (packet instanceof org.jivesoftware.smack.packet.Message) {
                        org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
                        // A non-empty timestamp from parseXDelayTimestamp marks a message
                        // delivered after a delay. Only avMessageHandle receives this flag
                        // directly; chatMessageHandle and fileTransferMessageHandle derive it
                        // again themselves.
                        String remoteTime = XmppMessageUtil.parseXDelayTimestamp(message);
                        boolean isOfflineMessage = !TextUtils.isEmpty(remoteTime);

                        Log4j.debug("~~~~ isDelayMessage=" + isOfflineMessage + (isOfflineMessage ? ", timeStamp=" + remoteTime : ""));

                        org.jivesoftware.smack.packet.Message.Type type = message.getType();
                        // The field-by-field dump is written only when the asmack debug flag is
                        // off.
                        if (!SEIMSdk.getConfigInstance().isAsmackDebug()) {
                            Log4j.debug("");
                            Log4j.debug("");
                            Log4j.debug("~~~~ SEIMChatManager message processPacket ~~~~");
                            Log4j.debug("~~~~ Message.info.Type.name=" + message.getType().name());
                            Log4j.debug("~~~~ Message.info.To=" + message.getTo());
                            Log4j.debug("~~~~ Message.info.Language=" + message.getLanguage());
                            Log4j.debug("~~~~ Message.info.From=" + message.getFrom());
                            Log4j.debug("~~~~ Message.info.Body=" + message.getBody());
                            Log4j.debug("~~~~ Message.info.subject=" + message.getSubject());
                            Log4j.debug("~~~~ Message.info.StanzaId=" + message.getStanzaId());
                            Log4j.debug("~~~~ Message.info.Thread=" + message.getThread());
                            Log4j.debug("~~~~ Message.info.type=" + type);
                        }
                        // The file-transfer extension is parsed before the type switch, so info is
                        // built for any message type that carries it. The chat branch stores or
                        // auto-accepts it, and the groupchat branch hands it to mucUserListener,
                        // where it is null when the extension is absent.
                        boolean isFileTransferMsg = false;
                        SEIMFileTransferInfo info = null;
                        try {
                            FileTransferExtension fileTransferExtension = (FileTransferExtension) message.getExtension("file", "http://wwww.solveren.com/file-transfer");
                            if (fileTransferExtension != null) {
                                isFileTransferMsg = true;
                                info = new SEIMFileTransferInfo();
                                info.messageId = fileTransferExtension.getMessageId();
                                info.messageIdForReceive = fileTransferExtension.getMessageIdForReceive();
                                info.roomName = fileTransferExtension.getRoomName();
                                // isPersistent keeps its default unless the attribute is present.
                                // Boolean.parseBoolean turns any text other than a
                                // case-insensitive true into false.
                                if (!TextUtils.isEmpty(fileTransferExtension.getIsPersistent())) {
                                    info.isPersistent = Boolean.parseBoolean(fileTransferExtension.getIsPersistent());
                                }

                                info.to = message.getTo();
                                info.from = message.getFrom();
                                info.name = fileTransferExtension.getName();
                                info.mimeType = fileTransferExtension.getType();

                                // Sizes and image dimensions arrive as text. A non-numeric value
                                // is printed and leaves its field at the default instead of
                                // dropping the whole message.
                                String size1 = fileTransferExtension.getSize();
                                if (!TextUtils.isEmpty(size1)) {
                                    try {
                                        info.fileSize = Long.parseLong(size1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                String size2 = fileTransferExtension.getSize2();
                                if (!TextUtils.isEmpty(size2)) {
                                    try {
                                        info.thumbnailSize = Long.parseLong(size2);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                info.path = fileTransferExtension.getPath();
                                info.hash = fileTransferExtension.getHash();
                                info.date = fileTransferExtension.getDate();
                                info.desc = fileTransferExtension.getDesc();
                                // offline and createThumbnail default to FALSE and change only on
                                // the exact lowercase text true, because Boolean.TRUE.toString()
                                // gives true and equals is case-sensitive. For example, the text
                                // TRUE leaves them FALSE.
                                info.offline = Boolean.FALSE;
                                String offlineValue = fileTransferExtension.getOffline();
                                if (!TextUtils.isEmpty(offlineValue) && Boolean.TRUE.toString().equals(offlineValue)) {
                                    info.offline = Boolean.TRUE;
                                }
                                info.createThumbnail = Boolean.FALSE;
                                String createThumbnailValue = fileTransferExtension.getZipImage();
                                if (!TextUtils.isEmpty(createThumbnailValue) && Boolean.TRUE.toString().equals(createThumbnailValue)) {
                                    info.createThumbnail = Boolean.TRUE;
                                }

                                String imgWidthStr = fileTransferExtension.getImgWidth();
                                if (!TextUtils.isEmpty(imgWidthStr)) {
                                    try {
                                        int imgWidth = Integer.parseInt(imgWidthStr);
                                        info.imgWidth = imgWidth;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                String imgHeightStr = fileTransferExtension.getImgHeight();
                                if (!TextUtils.isEmpty(imgHeightStr)) {
                                    try {
                                        int imgHeight = Integer.parseInt(imgHeightStr);
                                        info.imgHeight = imgHeight;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                info.voiceLength = fileTransferExtension.getVoiceLength();

                                info.key = fileTransferExtension.getKey();
                                info.key2 = fileTransferExtension.getKey2();
                                info.uploadURL = fileTransferExtension.getUploadURL();
                                info.downloadURL = fileTransferExtension.getDownloadURL();
                                String statusValue = fileTransferExtension.getStatus();
                                info.status = SEIMFileTransferInfo.Status.getStatus(statusValue);
                                info.errorInfo = fileTransferExtension.getErrorInfo();

                                // Sender name and nickname start as empty strings, so info.extra
                                // and info.friendNickName are never null on this path. A userinfo
                                // extension that fails to load is printed and leaves both empty.
                                String userName = "";
                                String friendNickName = "";
                                try {
                                    UserInfoExt userInfoExtExtension = ((UserInfoExt) message.getExtension("userinfo", "http://wwww.solveren.com/user-info"));
                                    if (userInfoExtExtension != null) {
                                        userName = userInfoExtExtension.getName();
                                        friendNickName = userInfoExtExtension.getNickName();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                info.extra = userName;
                                info.friendNickName = friendNickName;

                                // The custom extension text travels in extentionStr and is later
                                // written to param_5 when a file row is inserted.
                                try {
                                    CustomMessageExtension packetExtension = (CustomMessageExtension) message.getExtension(CustomMessageExtension.ELEMENTNAME, CustomMessageExtension.NAMESPACE);
                                    if (packetExtension != null) {
                                        info.extentionStr = packetExtension.getText();
                                    }
                                } catch (Exception e) {
                                    Log4j.printStackTrace(e);
                                }

                                // The extra text is read through the message-extra extension, the
                                // same source chatMessageHandle uses for the extra_text column.
                                info.text = XmppMessageUtil.parseExtraText(XmppMessageUtil.parseExtraInfo(message));
                            }
                        } catch (Exception e) {
                            Log4j.printStackTrace(e);
                        }

                        // A chat message goes to exactly one handler, chosen in this order: a
                        // chat-state extension wins, then the AV extension, then the file-transfer
                        // extension, and anything else is stored as a plain chat message.
                        if (type == org.jivesoftware.smack.packet.Message.Type.chat) {

                            boolean isAVMessage = false;

                            AVMessageExtension avPacketExtension = null;
                            try {
                                avPacketExtension = (AVMessageExtension) message.getExtension("AVMessage", "http://www.solveren.com/avmessage");
                                if (avPacketExtension != null) {
                                    isAVMessage = true;
                                    Log4j.debug("~~~~ AVMessage type=" + avPacketExtension.getType());
                                }
                            } catch (Exception e) {
                                Log4j.printStackTrace(e);
                            }

                            // Chat-state notifications are found by namespace alone and are
                            // reported through SEIMSdk.notifyChatState without being stored.
                            ChatStateExtension chatStateExtension = (ChatStateExtension) message.getExtension("http://jabber.org/protocol/chatstates");
                            if (chatStateExtension != null) {
                                String fromJID = SEIMSdkHelper.getFirstFromJid(message.getFrom());
                                String toJID = SEIMSdkHelper.getFirstFromJid(message.getTo());
                                // SEIMChatState.valueOf takes the Smack chat-state name. A name
                                // missing from SEIMChatState throws IllegalArgumentException,
                                // which the outer catch logs.
                                SEIMSdk.getInstance().notifyChatState(fromJID, toJID, SEIMChatState.valueOf(chatStateExtension.getChatState().name()));

                            } else if (isAVMessage) {
                                Log4j.debug("~~~~ is AV Message true ~~~~~~");
                                avMessageHandle(message, avPacketExtension, isOfflineMessage);
                            } else if (isFileTransferMsg) {
                                Log4j.debug("~~~~ is File Transfer Message true ~~~~~~status=" + info.status.toString());
                                // When auto-receive is on, an incoming ask is answered at once: an
                                // accept goes back to the sender's bare JID with updateToDB false,
                                // so no row is written and fileTransferMessageHandle is skipped.
                                // Every other status, and any ask while auto-receive is off, goes
                                // to fileTransferMessageHandle.
                                if (info.status == SEIMFileTransferInfo.Status.ask && SEIMSdk.getConfigInstance().isAutoReceiverFile()) {
                                    info.status = SEIMFileTransferInfo.Status.accept;
                                    info.to = SEIMSdkHelper.getFirstFromJid(message.getFrom());
                                    sendFileTransferMessage(info, false);

                                } else {
                                    fileTransferMessageHandle(message, info);
                                }

                            } else {
                                Log4j.debug("~~~~ is caht Message true ~~~~~~");
                                // The category defaults to 8. A headlineType extension replaces it
                                // with its numeric type; a non-numeric type throws
                                // NumberFormatException inside the try and leaves 8.
                                int category = 8;
                                try {
                                    HeadlineTypeExtension packetExtension = (HeadlineTypeExtension) message.getExtension("headlineType", "http://www.solveren.com/headline-type");
                                    if (packetExtension != null) {
                                        category = Integer.parseInt(packetExtension.getType());
                                    }
                                } catch (Exception e) {
                                    Log4j.printStackTrace(e);
                                }
                                chatMessageHandle(message, category);
                            }

                        } else if (type == org.jivesoftware.smack.packet.Message.Type.normal) {
                            // A normal message carrying the mucmgr extension is treated as a
                            // command result. It becomes a SEIMCommandInfo posted with code 19 to
                            // whichever callback the last sendCommandMessage stored, and it is
                            // never stored.
                            boolean isCommandMessage = false;
                            Log4j.debug("~~~~  enter  normal  block");
                            try {
                                MucMgrInfoExt mucMgrInfoExtension = (MucMgrInfoExt) message.getExtension("mucmgr", "http://wwww.solveren.com/muc-manager");
                                if (mucMgrInfoExtension != null) {
                                    isCommandMessage = true;
                                    SEIMCommandInfo commandInfo = new SEIMCommandInfo();
                                    commandInfo.command = mucMgrInfoExtension.getCommand();
                                    commandInfo.userJID = SEIMCommandInfo.spliteByFH(mucMgrInfoExtension.getUserJID());
                                    commandInfo.roomJID = mucMgrInfoExtension.getRoomJID();
                                    commandInfo.status = mucMgrInfoExtension.getStatus();
                                    String presence = mucMgrInfoExtension.getPresence();
                                    commandInfo.presence = SEIMCommandInfo.getPresenceMap(mucMgrInfoExtension.getUserJID(), presence);
                                    commandInfo.errorInfo = mucMgrInfoExtension.getErrorInfo();

                                    Message msg = messageManagerHandler.obtainMessage();
                                    msg.what = 19;
                                    msg.obj = commandInfo;
                                    messageManagerHandler.sendMessage(msg);
                                }
                            } catch (Exception e) {
                                Log4j.printStackTrace(e);
                            }

                            // A normal message without mucmgr is handled only if it has a
                            // headlineType extension. Without one, or with a non-numeric type, it
                            // is neither stored nor forwarded.
                            if (!isCommandMessage) {
                                try {
                                    HeadlineTypeExtension packetExtension = (HeadlineTypeExtension) message.getExtension("headlineType", "http://www.solveren.com/headline-type");
                                    if (packetExtension != null) {
                                        int categoryType = Integer.parseInt(packetExtension.getType());

                                        // Categories listed by getUnHandleMessageCategory skip
                                        // storage. On a match the message goes to
                                        // imMessageListener as a SEIMPushMessage with response
                                        // code 4, and processPacket returns, so a match with no
                                        // listener drops the message. Example: with the list {20},
                                        // headline type 20 inserts nothing, while type 21 finds no
                                        // match and is stored under category 21.
                                        int[] unHandleCategory = SEIMSdk.getConfigInstance().getUnHandleMessageCategory();
                                        if (unHandleCategory != null) {
                                            for (int fc : unHandleCategory) {
                                                if (categoryType == fc) {
                                                    if (imMessageListener != null) {

                                                        // The push fields reuse parts of the stanza. The
                                                        // subject becomes userJid, and the body becomes both
                                                        // userAvatar and data. userJid and userAvatar fall
                                                        // back to empty strings, but data may stay null.
                                                        SEIMPushMessage pushMessage = new SEIMPushMessage();
                                                        pushMessage.type = categoryType;
                                                        String subjectMsg = message.getSubject();
                                                        pushMessage.userJid = "";
                                                        if (!TextUtils.isEmpty(subjectMsg)) {
                                                            pushMessage.userJid = subjectMsg;
                                                        }
                                                        String body = message.getBody();
                                                        pushMessage.userAvatar = "";
                                                        if (!TextUtils.isEmpty(body)) {
                                                            pushMessage.userAvatar = body;
                                                        }
                                                        pushMessage.data = body;
                                                        SEIMSdk.SEIMMessageListener.MessageResponse response = new SEIMSdk.SEIMMessageListener.MessageResponse(4, pushMessage);
                                                        imMessageListener.messageNotify(response);
                                                    }
                                                    return;
                                                }
                                            }
                                        }

                                        // A category outside the unhandled list is stored like a
                                        // chat message, with the headline type as its category.
                                        chatMessageHandle(message, categoryType);
                                    }
                                } catch (Exception e) {
                                    Log4j.printStackTrace(e);
                                }
                            }

                        } else if (type == org.jivesoftware.smack.packet.Message.Type.groupchat) {
                            Log4j.debug("~~~~  enter  groupchat  block");
                            // Groupchat messages are never stored here. They go to mucUserListener
                            // together with the file info, which may be null.
                            if (mucUserListener != null) {
                                mucUserListener.messageProcessPacket(message, info);
                            } else {
                                Log4j.debug("~~~~  mucUserListener is null");
                            }

                        } else if (type == org.jivesoftware.smack.packet.Message.Type.headline) {
                            Log4j.debug("~~~~  enter  headline  block");
                            // Headline-type stanzas are always stored under category 16, whatever
                            // their headlineType extension says.
                            chatMessageHandle(message, 16);

                        } else if (type == org.jivesoftware.smack.packet.Message.Type.error) {
                            Log4j.debug("~~~~  enter  error  block");

                            String from = message.getFrom();
                            String commandHandlerAddress = SEIMSdk.getConfigInstance().getServerCommandHandlerAddress();
                            if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(commandHandlerAddress)) {
                                if (from.equals(commandHandlerAddress)) {

                                }
                            }

                        } else {
                            Log4j.debug("~~~~  enter  other  block");
                        }

                    }

                } catch (Exception e) {
                    // Any exception while handling the stanza is logged with its message only, and
                    // the stanza is dropped.
                    Log4j.debug("~~~~ SEIMChatManager packet process fail error.info=" + e.getLocalizedMessage());
                }

            }
        };
        // If the connection disappeared after the removal above, the new listener is built but
        // never attached.
        if (seIMService.getXmppConnection() != null) {
            seIMService.getXmppConnection().addAsyncStanzaListener(mPacketListener, filter);
            Log4j.debug("~~~~ registerSEIMMessageListener  success");
        } else {
            Log4j.debug("~~~~ registerSEIMMessageListener  fail xmppConnection is null");
        }

    }

    /**
     * Presence handling. MUC presences and room-destroy tips go to mucUserListener, and only the
     * four subscription types continue. Configuration then chooses between handing the request to
     * imSubscriptionListener, answering it automatically, or storing it as a category-4 row.
     */
    private void registerSubscribeListener() {
        if (mSubscribeListener != null && seIMService.getXmppConnection() != null) {
            seIMService.getXmppConnection().removeAsyncStanzaListener(mSubscribeListener);
        }
        StanzaTypeFilter filter = new StanzaTypeFilter(Presence.class);
        mSubscribeListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                if (packet instanceof Presence) {
                    Presence presence = (Presence) packet;
                    // Any presence carrying a muc#user extension is delegated whole, before any
                    // subscription logic runs.
                    MUCUser mucUser = (MUCUser) presence.getExtension("http://jabber.org/protocol/muc#user");
                    if (mucUser != null) {
                        if (mucUserListener != null) {
                            mucUserListener.presenceProcessPacket(presence);
                        } else {
                            Log4j.debug("~~~~  mucUserListener is null");
                        }

                    } else {
                        PresenceExtension packetExtension = null;
                        try {
                            // packetExtension stays in scope after this try because the
                            // subscription branches below read its reason, verify content and
                            // timestamp. A failed lookup leaves it null, and those values then
                            // stay empty.
                            packetExtension = (PresenceExtension) presence.getExtension("extra", "http://www.solveren.com/presence-extra");
                            if (packetExtension != null) {
                                // A room-destroy tip is delegated and returns even though it is
                                // not a MUC presence.
                                if (PresenceExtension.ACTION_TYPE_ROOM_DESTORY_TIPS.equals(packetExtension.getActionType())) {
                                    if (mucUserListener != null) {
                                        mucUserListener.presenceProcessPacket(presence);

                                    } else {
                                        Log4j.debug("~~~~  mucUserListener is null");
                                    }
                                    return;
                                }

                            }
                        } catch (Exception e) {
                            Log4j.printStackTrace(e);
                        }

                        // Available, unavailable and error presences are dropped here, so this
                        // listener never handles ordinary roster presence.
                        if (presence.getType() != Presence.Type.unsubscribed
                                && presence.getType() != Presence.Type.unsubscribe
                                && presence.getType() != Presence.Type.subscribe
                                && presence.getType() != Presence.Type.subscribed) {
                            Log4j.debug("~~~~ presence.type=" + presence.getType().name() + " stanza abandon!");
                            return;

                        } else {
                            Log4j.debug("~~~~ processPacket presence.from=" + presence.getFrom());
                            // With auto-cache off, the request is only wrapped in a SEIMMessage
                            // for imSubscriptionListener, and nothing is written to the database.
                            // With auto-cache on, the roster subscription mode decides between an
                            // automatic reply and storage.
                            boolean isAutoCacheSubscription = SEIMSdk.getConfigInstance().isAutoCacheSubscriptionInfo();

                            if (!isAutoCacheSubscription) {
                                if (imSubscriptionListener != null) {
                                    String time = DateUtil.date2Str(Calendar.getInstance());
                                    // Splitting on the slash drops the resource, so u@h/phone
                                    // becomes u@h, and requests from different resources of one
                                    // user share a key.
                                    String from = packet.getFrom().split("/")[0];

                                    SEIMMessage message = new SEIMMessage();
                                    message.cmJid = from;
                                    message.cmUserJid = from;
                                    String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
                                    message.cmOwner = loginUserName;
                                    // Category 4, type 1 and status 1 match the values the storing
                                    // branch below writes for subscription rows, so the listener
                                    // copy and the database copy agree.
                                    message.cmCategory = 4;
                                    message.cmType = 1;
                                    message.cmStatus = 1;
                                    message.cmBody = "";
                                    String extra = "";
                                    String inviteTimestamp = "";
                                    // An unsubscribed presence carries its text in reason; the
                                    // other types carry it in verify content, and all of them take
                                    // the timestamp. inviteType becomes 2 for unsubscribed, 0 for
                                    // subscribe and 1 for subscribed, and keeps the SEIMMessage
                                    // default for unsubscribe.
                                    if (packetExtension != null) {
                                        if (presence.getType() == Presence.Type.unsubscribed) {
                                            extra = packetExtension.getReason();
                                        } else {
                                            extra = packetExtension.getVerifyContent();
                                        }
                                        inviteTimestamp = packetExtension.getTimestamp();

                                    }
                                    message.inviteExtra = extra;
                                    message.inviteTimeStamp = inviteTimestamp;
                                    if (presence.getType() == Presence.Type.unsubscribed) {
                                        message.inviteType = 2;
                                    } else if (presence.getType() == Presence.Type.subscribe) {
                                        message.inviteType = 0;
                                    } else if (presence.getType() == Presence.Type.subscribed) {
                                        message.inviteType = 1;
                                    }

                                    // inviteStatus 2 and the current time match what the storing
                                    // branch writes for new request rows.
                                    message.inviteStatus = 2;
                                    message.sendtime = time;

                                    imSubscriptionListener.response(message);
                                }

                            } else {
                                // 判断当前的订阅模式是否是自动订阅, 如果是自动订阅则直接回复
                                if (Roster.getDefaultSubscriptionMode().equals(Roster.SubscriptionMode.accept_all)) {
                                    // Under accept_all the roster answers requests itself. Here an
                                    // incoming subscribe is also mirrored by sending a subscribe
                                    // back to the full sender address, which requests a
                                    // subscription in the other direction. Nothing is stored.
                                    Log4j.debug("~~~~ auto accept_all ~~~~~~");
                                    if (presence.getType() == Presence.Type.subscribe) {
                                        Presence subscription = new Presence(Presence.Type.subscribe);
                                        subscription.setTo(packet.getFrom());
                                        try {
                                            seIMService.getXmppConnection().sendStanza(subscription);

                                        } catch (SmackException.NotConnectedException e) {
                                            Log4j.printStackTrace(e);
                                        }
                                    }

                                } else {
                                    // Storing branch: unsubscribed and subscribe presences create
                                    // or refresh category-4 rows. Subscribed and unsubscribe
                                    // presences match no case below and are ignored.
                                    String time = DateUtil.date2Str(Calendar.getInstance());
                                    String from = packet.getFrom().split("/")[0];

                                    Log4j.debug("~~~~ customer accept from=" + from + "~~~~~~");
                                    String body = "";
                                    boolean cahtActivity = false;
                                    String chatActivityClassName = SEIMSdk.getInstance().getProperty("key_chat_activity_classname");
                                    // cahtActivity is true while the configured chat activity is
                                    // on top. newMessageNotify then skips the system notification
                                    // but still rings and vibrates.
                                    if (SEIMSdkHelper.isTopActivity(seIMService, chatActivityClassName)) {
                                        cahtActivity = true;
                                    }
                                    if (presence.getType() == Presence.Type.unsubscribed) {
                                        Log4j.debug("~~~~ customer accept unsubscribed ~~~~~~");
                                        body = "拒绝了你的好友申请";
                                        // A rejection is stored only if no unread (cm_status 1)
                                        // category-4 row exists for this sender. An earlier
                                        // pending row is therefore left as it is, and no second
                                        // row is added.
                                        if (hasChatMessageByJid(from, 1) == 0) {
                                            String reason = "";
                                            String inviteTimestamp = "";
                                            if (packetExtension != null) {
                                                reason = packetExtension.getReason();
                                                inviteTimestamp = packetExtension.getTimestamp();
                                            }

                                            // cm_owner here goes through loginUserName(), which
                                            // encrypts, whereas the listener copy above holds the
                                            // plain login property.
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("cm_jid", AESUtil.encryptPassword(from));
                                            contentValues.put("cm_user_jid", AESUtil.encryptPassword(from));
                                            contentValues.put("cm_owner", loginUserName());
                                            contentValues.put("cm_category", 4);

                                            contentValues.put("cm_type", 1);
                                            contentValues.put("cm_status", 1);
                                            contentValues.put("cm_body", AESUtil.encryptPassword(body));
                                            contentValues.put("invite_extra", reason);
                                            contentValues.put("invite_timestamp", inviteTimestamp);
                                            contentValues.put("inviteType", 2);
                                            contentValues.put("inviteStatus", 2);
                                            contentValues.put("sendtime", time);

                                            String resString = String.valueOf(ContentUris.parseId(mContentResolver.insert(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, contentValues)));
                                            // The inserted row id is read as a packed number: its
                                            // first five digits minus 10000 give newMesgCount, and
                                            // the remaining digits minus 100000000 give the local
                                            // message id. For example, an id printing as
                                            // 10002100000057 yields newMesgCount 2 and message id
                                            // 57. Because of this packing the id needs at least
                                            // six digits.
                                            newMesgCount = Long.parseLong(resString.substring(0, 5)) - 10000;
                                            long lastMsgIndex = Long.parseLong(resString.substring(5));
                                            newMessageNotify(from, body, 4, (lastMsgIndex - 100000000), cahtActivity);
                                        }
                                    } else if (presence.getType() == Presence.Type.subscribe) {
                                        Log4j.debug("~~~~ customer accept subscribe ~~~~~~");
                                        body = "申请加您为好友";
                                        String verifyContent = "";
                                        String inviteTimestamp = "";
                                        if (packetExtension != null) {
                                            verifyContent = packetExtension.getVerifyContent();
                                            inviteTimestamp = packetExtension.getTimestamp();
                                        }

                                        // A new request first deletes every earlier category-4 row
                                        // for this sender and then inserts a fresh unread row. If
                                        // an unread row already exists, it is updated in place
                                        // instead, refreshing text, timestamp and status without
                                        // adding a row.
                                        if (hasChatMessageByJid(from, 1) == 0) {

                                            doDeleteFriendsMessageByUserJidAndCategory(from, 4);

                                            Log4j.debug("~~~~ customer accept subscribe insert~~~~~~");

                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("cm_jid", AESUtil.encryptPassword(from));
                                            contentValues.put("cm_user_jid", AESUtil.encryptPassword(from));
                                            contentValues.put("cm_owner", loginUserName());
                                            contentValues.put("cm_category", 4);

                                            contentValues.put("cm_type", 1);
                                            contentValues.put("cm_status", 1);
                                            contentValues.put("cm_body", AESUtil.encryptPassword(body));
                                            contentValues.put("invite_extra", verifyContent);
                                            contentValues.put("invite_timestamp", inviteTimestamp);
                                            contentValues.put("inviteType", 0);
                                            contentValues.put("inviteStatus", 2);
                                            contentValues.put("sendtime", time);


                                            String resString = String.valueOf(ContentUris.parseId(mContentResolver.insert(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, contentValues)));
                                            newMesgCount = Long.parseLong(resString.substring(0, 5)) - 10000;
                                            long lastMsgIndex = Long.parseLong(resString.substring(5));
                                            newMessageNotify(from, body, 4, (lastMsgIndex - 100000000), cahtActivity);

                                        } else {

                                            Log4j.debug("~~~~ customer accept subscribe update~~~~~~");
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("cm_body", AESUtil.encryptPassword(body));
                                            contentValues.put("invite_extra", verifyContent);
                                            contentValues.put("invite_timestamp", inviteTimestamp);
                                            contentValues.put("sendtime", time);

                                            contentValues.put("cm_status", 1);
                                            contentValues.put("inviteStatus", 2);
                                            // The update matches on encrypted owner, encrypted JID
                                            // and category 4, so every such row for this sender is
                                            // refreshed, not only the unread one counted above.
                                            mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, contentValues,
                                                    "cm_owner = '" + loginUserName() +
                                                            "' AND cm_jid = '" + userJid(from) +
                                                            "' AND cm_category = '4' ", null);
                                            // No row was added, so the observer should report no
                                            // new messages for this change.
                                            newMesgCount = defaultValue;
                                        }
                                    }

                                }

                            }
                        }

                    }
                }
            }
        };

        if (seIMService.getXmppConnection() != null) {
            seIMService.getXmppConnection().addAsyncStanzaListener(mSubscribeListener, filter);
            Log4j.debug("~~~~ register mSubscribeListener  success");
        }


    }

    /**
     * Receipts are answered automatically when isAutoDeliveryResponseOn is true. The
     * received-receipt listener only logs, so incoming receipts do not change cm_delivery_status
     * anywhere in this class.
     */
    private void registerReceiptReceivedListener() {
        if (seIMService.getXmppConnection() != null) {
            if (SEIMSdk.getConfigInstance().isAutoDeliveryResponseOn()) {
                DeliveryReceiptManager.getInstanceFor(seIMService.getXmppConnection()).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
            }
            DeliveryReceiptManager.getInstanceFor(seIMService.getXmppConnection()).addReceiptReceivedListener(new ReceiptReceivedListener() {
                @Override
                public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza receipt) {
                    Log4j.debug("~~~~ DeliveryReceiptManager onReceiptReceived fromJid=" + fromJid
                            + ",  toJid=" + toJid
                            + ",  receiptId=" + receiptId
                            + ", receipt=" + receipt.toString());
                }
            });
        }
    }

    /**
     * Replaces any earlier MUC listener. Passing null stops delegation, after which MUC traffic is
     * only logged.
     */
    public void registerMucUserListener(SEIMMucUserListener mucListener) {
        this.mucUserListener = mucListener;
    }

    /**
     * Stores a received message without file columns.
     */
    private void chatMessageHandle(org.jivesoftware.smack.packet.Message message, int type) {
        chatMessageHandle(message, type, null);
    }

    /**
     * Builds one received row. It drops a delayed duplicate, picks a timestamp, derives cm_type
     * from the extensions present, encrypts identity and text columns, and works out the unread
     * status. It then inserts the row and notifies with a type label and the new local message id.
     */
    private void chatMessageHandle(org.jivesoftware.smack.packet.Message message, int type, SEIMFileTransferInfo info) {

        boolean delayMessage = false;
        String fromJID = SEIMSdkHelper.getFirstFromJid(message.getFrom());
        String remoteTime = XmppMessageUtil.parseXDelayTimestamp(message);

        if (!TextUtils.isEmpty(remoteTime)) {
            delayMessage = true;

            // Duplicate filtering applies only to delayed messages. The lookup compares the
            // encrypted sender JID and the stanza id with stored rows, so a redelivered message
            // with the same id is skipped entirely, notification included.
            if (SEIMSdk.getConfigInstance().isFilterTheSameStanzaIdMessage()) {
                boolean hasSameMessage = queryMessageByMessagePacketId(
                        AESUtil.encryptPassword(fromJID),
                        message.getStanzaId());
                Log4j.debug("~~~~ hasSameMessage=" + hasSameMessage + ", cmJid=" + fromJID + " packetId=" + message.getStanzaId());
                if (hasSameMessage) {
                    Log4j.debug("~~~~ chat fromJid=" + fromJID + " packetId=" + message.getStanzaId() + " message already in db");
                    return;
                }

            }
        }

        MessageExtraExtension messageExtraExtension = XmppMessageUtil.parseExtraInfo(message);
        // A live message has no delay stamp, so sendtime comes from the message-extra timestamp
        // and is stored exactly as that fallback returns it.
        if (TextUtils.isEmpty(remoteTime)) {
            remoteTime = XmppMessageUtil.parseExtraTimestamp(messageExtraExtension);
        }
        Log4j.debug("~~~~ stanzaId=" + message.getStanzaId() + ",  remoteTime=" + remoteTime);
        boolean cahtActivity = false;
        String chatActivityClassName = SEIMSdk.getInstance().getProperty("key_chat_activity_classname");
        if (SEIMSdkHelper.isTopActivity(seIMService, chatActivityClassName)) {
            cahtActivity = true;
        }
        // cm_type starts at 1, and each extension check below overwrites it, so the last one
        // present wins: custom (16) over command (15) over link (14) over location (13). The param
        // columns are overwritten the same way. With both link and custom present, cm_type is 16,
        // param_1 holds the custom text, and param_2 to param_4 keep the link's title, description
        // and URL.
        int cmType = 1;
        android.content.ContentValues value = new android.content.ContentValues();
        try {
            LocationMessageExtension packetExtension = (LocationMessageExtension) message.getExtension("location", "http://www.solveren.com/message-extension-location");
            if (packetExtension != null) {
                cmType = 13;

                value.put("param_1", packetExtension.getCity());
                value.put("param_2", packetExtension.getStreet());
                value.put("param_3", packetExtension.getBuilding());
                value.put("param_4", packetExtension.getLongitude());
                value.put("param_5", packetExtension.getLatitude());
            }
        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }
        try {
            LinkMessageExtension packetExtension = (LinkMessageExtension) message.getExtension("link", "http://www.solveren.com/message-extension-link");
            if (packetExtension != null) {
                cmType = 14;

                value.put("param_1", packetExtension.getImageUrl());
                value.put("param_2", packetExtension.getTitle());
                value.put("param_3", packetExtension.getDescription());
                value.put("param_4", packetExtension.getUrl());
            }
        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }
        try {
            CommandMessageExtension packetExtension = (CommandMessageExtension) message.getExtension("command", "http://www.solveren.com/message-extension-command");
            if (packetExtension != null) {
                cmType = 15;

                value.put("param_1", packetExtension.getTitle());
                value.put("param_2", packetExtension.getDescription());
                value.put("param_3", packetExtension.getRef());
                value.put("param_4", packetExtension.getOperation());
            }
        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }
        try {
            CustomMessageExtension packetExtension = (CustomMessageExtension) message.getExtension(CustomMessageExtension.ELEMENTNAME, CustomMessageExtension.NAMESPACE);
            if (packetExtension != null) {
                Log4j.debug("~~~~ customerMessageElement=" + CustomMessageExtension.ELEMENTNAME);
                Log4j.debug("~~~~ customerMessageNamespace=" + CustomMessageExtension.NAMESPACE);
                cmType = 16;
                value.put("param_1", packetExtension.getText());
            }
        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }
        // Identity and text columns are encrypted with AESUtil so they match the encrypted values
        // that queries build through loginUserName and userJid. cm_direction 0 marks received
        // rows; sent rows use 1. cm_packetid keeps the plain stanza id that duplicate filtering
        // compares.
        value.put("cm_category", type);
        value.put("cm_type", cmType);
        value.put("cm_direction", 0);
        value.put("cm_jid", AESUtil.encryptPassword(fromJID));
        value.put("cm_user_jid", AESUtil.encryptPassword(fromJID));
        value.put("cm_body", AESUtil.encryptPassword(message.getBody()));
        value.put("cm_subject", AESUtil.encryptPassword(message.getSubject()));
        value.put("cm_owner", loginUserName());
        value.put("cm_packetid", message.getStanzaId());

        String userName = "";
        String friendNickName = "";
        try {
            UserInfoExt userInfoExtExtension = ((UserInfoExt) message.getExtension("userinfo", "http://wwww.solveren.com/user-info"));
            if (userInfoExtExtension != null) {
                userName = userInfoExtExtension.getName();
                friendNickName = userInfoExtExtension.getNickName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        value.put("extra", AESUtil.encryptPassword(userName));
        value.put("friendNickName", AESUtil.encryptPassword(friendNickName));

        // A message is unread (1) by default. It is read (0) only when the chat activity is on top
        // and either no current chat JID is set or that JID equals the sender. Example: with the
        // chat screen open on b@h, a message from a@h gets status 1, and one from b@h gets 0.
        int status = 1;

        if (cahtActivity) {
            status = 0;

            String currentChatUserJid = SEIMSdk.getInstance().getProperty("key_chat_current_userjid");

            if (!TextUtils.isEmpty(currentChatUserJid) && !fromJID.equals(currentChatUserJid)) {
                status = 1;
            }
        }


        value.put("cm_status", status);
        value.put("sendtime", remoteTime);
        value.put("remove", 0);
        if (messageExtraExtension != null) {
            value.put("extra_text", AESUtil.encryptPassword(XmppMessageUtil.parseExtraText(messageExtraExtension)));
        }

        if (info != null) {
            value.put("file_name", info.name);
            value.put("file_mimeType", info.mimeType);
            value.put("file_fileSize", info.fileSize);
            value.put("file_thumbnailSize", info.thumbnailSize);
            value.put("file_path", info.path);
            value.put("file_hash", info.hash);
            value.put("file_date", info.date);
            value.put("file_desc", info.desc);
            value.put("file_offline", info.offline);
            value.put("file_createThumbnail", info.createThumbnail);
            value.put("file_key", info.key);
            value.put("file_key2", info.key2);
            value.put("file_uploadURL", info.uploadURL);
            value.put("file_downloadURLL", info.downloadURL);
            value.put("file_status", info.status.toString());
            value.put("file_errorInfo", info.errorInfo);
        }
        try {
            // The insert, the id unpacking and the notification share one try, so a failed insert
            // or an id too short to unpack skips the notification and is only logged.
            Uri uri = mContentResolver.insert(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, value);
            long longValue = ContentUris.parseId(uri);
            String resString = String.valueOf(longValue);
            newMesgCount = Long.parseLong(resString.substring(0, 5)) - 10000;
            long lastMsgIndex = Long.parseLong(resString.substring(5));

            // The notification name prefers the nickname and falls back to the user name.
            if (TextUtils.isEmpty(friendNickName)) {
                friendNickName = userName;
            }

            // Typed messages notify with a bracketed label instead of the body, custom messages
            // use the configured notify text, and all others show the body.
            String notifyContent = message.getBody();

            if (cmType == 13) {
                notifyContent = "[位置]";
            } else if (cmType == 14) {
                notifyContent = "[链接]";
            } else if (cmType == 15) {
                notifyContent = "[指令]";
            } else if (cmType == 16) {
                notifyContent = SEIMSdk.getConfigInstance().getCustomeMessageNotifyContent();
            }

            // delayMessage lets newMessageNotify batch rings during delayed bursts. messageId is
            // the unpacked local id.
            newMessageNotify(fromJID, friendNickName, notifyContent, type,
                    (lastMsgIndex - 100000000), cahtActivity, delayMessage);

        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }

    }

    private void avMessageHandle(org.jivesoftware.smack.packet.Message message,
                                 AVMessageExtension packetExtension, boolean isOfflineMessage) {
        // Audio/video signalling is never stored. It goes straight to imMessageListener as
        // response (1, 2) with the sender's bare JID, body, room, call status, mode and the delay
        // flag, and is lost when no listener is set.
        Log4j.debug("~~~~~~ avMessageHandle ~~~~~");
        if (imMessageListener != null) {
            SEAVMessage avMessage = new SEAVMessage();
            avMessage.userJid = SEIMSdkHelper.getFirstFromJid(message.getFrom());
            avMessage.data = message.getBody();
            avMessage.isOfflineMessage = isOfflineMessage;

            if (packetExtension != null) {
                avMessage.roomId = packetExtension.getRoomId();
                avMessage.event = packetExtension.getCallstatus();
                avMessage.avType = packetExtension.getMode();

                Log4j.debug("~~~~~~ avMessageHandle avMessage.roomId=" + avMessage.roomId);
                Log4j.debug("~~~~~~ avMessageHandle avMessage.event=" + avMessage.event);
                Log4j.debug("~~~~~~ avMessageHandle avMessage.avType=" + avMessage.avType);

            }

            SEIMSdk.SEIMMessageListener.MessageResponse response = new SEIMSdk.SEIMMessageListener.MessageResponse(1, 2, avMessage);
            imMessageListener.messageNotify(response);
        } else {
            Log4j.debug("~~~~~~ avMessageHandle imMessageListener is null~~~~~");
        }

    }

    /**
     * Stores or updates the row for an incoming file-transfer stanza, then passes info to
     * imMessageListener as response (1, 3). A delayed duplicate returns before the listener call,
     * so it is neither stored nor forwarded.
     */
    private void fileTransferMessageHandle(org.jivesoftware.smack.packet.Message message, SEIMFileTransferInfo info) {
        if (info != null) {
            String fromJID = SEIMSdkHelper.getFirstFromJid(message.getFrom());
            try {
                // 离线消息: 按 packetId 去重
                String remoteTime = XmppMessageUtil.parseXDelayTimestamp(message);
                if (!TextUtils.isEmpty(remoteTime)) {
                    if (SEIMSdk.getConfigInstance().isFilterTheSameStanzaIdMessage()) {
                        boolean hasSameMessage = queryMessageByMessagePacketId(
                                AESUtil.encryptPassword(fromJID),
                                message.getStanzaId());
                        Log4j.debug("~~~~ hasSameMessage=" + hasSameMessage + ", cmJid=" + fromJID + " packetId=" + message.getStanzaId());
                        if (hasSameMessage) {
                            Log4j.debug("~~~~ chat fromJid=" + fromJID + " packetId=" + message.getStanzaId() + " message already in db");
                            return;
                        }

                    }
                }

                // The fallback timestamp is read from the message itself here, whereas
                // chatMessageHandle passes the already parsed extra extension.
                if (TextUtils.isEmpty(remoteTime)) {
                    remoteTime = XmppMessageUtil.parseExtraTimestamp(message);

                }
                Log4j.debug("~~~~~~ fileTransferMessageHandle remoteTime=" + remoteTime);

                boolean cahtActivity = false;
                String chatActivityClassName = SEIMSdk.getInstance().getProperty("key_chat_activity_classname");
                if (SEIMSdkHelper.isTopActivity(seIMService, chatActivityClassName)) {
                    cahtActivity = true;
                }

                ContentValues value = new ContentValues();
                // The row to update is chosen by status. For accept, offline and error, the
                // stanza's messageId names the local row; for other statuses, messageIdForReceive
                // does. Example: an accept whose messageId is 57 targets row 57.
                String localMessageId = info.messageIdForReceive;
                if (SEIMFileTransferInfo.Status.accept == info.status
                        || SEIMFileTransferInfo.Status.offline == info.status
                        || SEIMFileTransferInfo.Status.error == info.status) {
                    localMessageId = info.messageId;
                }
                // An empty local id means there is no row to update, so a new received row is
                // inserted under fixed category 8, whatever headlineType says.
                if (TextUtils.isEmpty(localMessageId)) {
                    Log4j.debug("~~~~~~ fileTransferMessageHandle localMessageId is empty ~~~~~~~~");
                    value.put("cm_category", 8);

                    // cm_type comes from the MIME type. Images (2) also store width and height in
                    // param_1 and param_2. Voice (3) stores its length in param_1 and starts with
                    // cm_delivery_status 1.
                    int cmType = MimeTypeUtil.convertToCmType(info.mimeType);
                    value.put("cm_type", cmType);
                    value.put("cm_direction", 0);
                    value.put("cm_jid", AESUtil.encryptPassword(fromJID));
                    value.put("cm_user_jid", AESUtil.encryptPassword(fromJID));
                    value.put("cm_body", AESUtil.encryptPassword(message.getBody()));
                    value.put("cm_subject", AESUtil.encryptPassword(message.getSubject()));
                    value.put("cm_owner", loginUserName());
                    // getPacketID is Smack's older name for the stanza id, so this column holds
                    // the same value chatMessageHandle stores through getStanzaId.
                    value.put("cm_packetid", message.getPacketID());
                    int status = 1;
                    if (cahtActivity) {
                        status = 0;

                        String currentChatUserJid = SEIMSdk.getInstance().getProperty("key_chat_current_userjid");

                        if (!TextUtils.isEmpty(currentChatUserJid) && !fromJID.equals(currentChatUserJid)) {
                            status = 1;
                        }
                    }
                    value.put("cm_status", status);
                    value.put("sendtime", remoteTime);
                    if (cmType == 3) {
                        value.put("cm_delivery_status", 1);
                    } else {
                        value.put("cm_delivery_status", 0);
                    }

                    value.put("extra", AESUtil.encryptPassword(info.extra));
                    value.put("friendNickName", AESUtil.encryptPassword(info.friendNickName));
                    value.put("extra_text", AESUtil.encryptPassword(info.text));

                    value.put("file_name", info.name);
                    value.put("file_mimeType", info.mimeType);
                    value.put("file_fileSize", info.fileSize);
                    value.put("file_thumbnailSize", info.thumbnailSize);
                    value.put("file_path", info.path);
                    value.put("file_hash", info.hash);
                    value.put("file_date", info.date);
                    value.put("file_desc", info.desc);
                    value.put("file_offline", info.offline);
                    value.put("file_createThumbnail", info.createThumbnail);
                    value.put("file_key", info.key);
                    value.put("file_key2", info.key2);
                    value.put("file_uploadURL", info.uploadURL);
                    value.put("file_downloadURLL", info.downloadURL);
                    value.put("file_status", info.status.toString());
                    value.put("file_errorInfo", info.errorInfo);

                    if (cmType == 2) {
                        value.put("param_1", info.imgWidth);
                        value.put("param_2", info.imgHeight);
                    }
                    if (cmType == 3) {
                        value.put("param_1", info.voiceLength);
                    }

                    if (!TextUtils.isEmpty(info.extentionStr)) {
                        value.put("param_5", info.extentionStr);
                    }

                    try {
                        String resString = String.valueOf(ContentUris.parseId(mContentResolver.insert(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, value)));
                        newMesgCount = Long.parseLong(resString.substring(0, 5)) - 10000;
                        long lastMsgIndex = Long.parseLong(resString.substring(5));
                        // The new local id is written into info.messageIdForReceive before the
                        // listener call at the end, so the listener receives the id of the row it
                        // can later update.
                        info.messageIdForReceive = String.valueOf((lastMsgIndex - 100000000));

                        String userName = info.friendNickName;
                        if (TextUtils.isEmpty(userName)) {
                            userName = info.extra;
                        }
                        // The notification label follows cm_type: image for 2, voice for 3, and
                        // the generic file label for 5 and every other type.
                        String fileType = "[文件]";
                        if (cmType == 2) {
                            fileType = "[图片]";
                        } else if (cmType == 5) {
                            fileType = "[文件]";
                        } else if (cmType == 3) {
                            fileType = "[语音]";
                        }
                        newMessageNotify(fromJID, userName, fileType, 8, (lastMsgIndex - 100000000), cahtActivity);

                    } catch (Exception e) {
                        Log4j.printStackTrace(e);
                    }

                } else {
                    Log4j.debug("~~~~~~ fileTransferMessageHandle localMessageId=" + localMessageId);
                    // An existing row gets only the columns its status brings. Accept and download
                    // refresh keys, URLs, error text and status. Reject, offline, complete and
                    // error change only file_status. Any other status leaves value empty.
                    if (queryMessageByMessageId(localMessageId)) {
                        Log4j.debug("~~~~~~ fileTransferMessageHandle localMessageId areadly in message table ~~~~~~~");
                        if (SEIMFileTransferInfo.Status.accept == info.status) {
                            value.put("file_status", info.status.toString());
                            value.put("file_key", info.key);
                            value.put("file_key2", info.key2);
                            value.put("file_uploadURL", info.uploadURL);
                            value.put("file_downloadURLL", info.downloadURL);
                            value.put("file_errorInfo", info.errorInfo);

                        } else if (SEIMFileTransferInfo.Status.reject == info.status) {
                            value.put("file_status", info.status.toString());

                        } else if (SEIMFileTransferInfo.Status.download == info.status) {
                            value.put("file_key", info.key);
                            value.put("file_key2", info.key2);
                            value.put("file_uploadURL", info.uploadURL);
                            value.put("file_downloadURLL", info.downloadURL);
                            value.put("file_status", info.status.toString());
                            value.put("file_errorInfo", info.errorInfo);

                        } else if (SEIMFileTransferInfo.Status.offline == info.status) {
                            value.put("file_status", info.status.toString());

                        } else if (SEIMFileTransferInfo.Status.complete == info.status) {
                            value.put("file_status", info.status.toString());

                        } else if (SEIMFileTransferInfo.Status.error == info.status) {
                            value.put("file_status", info.status.toString());
                        }
                        // The update matches on _id. newMesgCount is reset because no message was
                        // added.
                        mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, value, "_id=?", new String[]{localMessageId});
                        newMesgCount = defaultValue;

                    } else {
                        // An unknown local id writes nothing, but the listener below is still
                        // notified with info.
                        Log4j.debug("~~~~~~ fileTransferMessageHandle localMessageId=" + localMessageId + ", not find in message table ~~~~~");
                    }
                }
            } catch (Exception e) {
                Log4j.printStackTrace(e);
                Log4j.debug("~~~~ fileTransferMessageHandle fail error.info=" + e.getLocalizedMessage());
            }

            if (imMessageListener != null) {
                SEIMSdk.SEIMMessageListener.MessageResponse response = new SEIMSdk.SEIMMessageListener.MessageResponse(
                        1,
                        3, info);
                imMessageListener.messageNotify(response);
            }
        }

    }

    /**
     * Notification without a display name.
     */
    private void newMessageNotify(String userJid, String content, int type, long messageId,
                                  boolean cahtActivity) {
        newMessageNotify(userJid, "", content, type, messageId, cahtActivity);
    }

    /**
     * Notification for a live message: delayMessage is false, so the ring plays at once.
     */
    private void newMessageNotify(String userJid, String userName, String content, int type, long messageId,
                                  boolean cahtActivity) {
        newMessageNotify(userJid, userName, content, type, messageId, cahtActivity, false);
    }

    /**
     * Central alert path for stored messages. It exits when notifications are off or the category
     * is filtered. Otherwise, on the handler thread, it plays or batches a ring, vibrates, and
     * posts a system notification unless the chat screen is on top.
     */
    private void newMessageNotify(String userJid, String userName, String content, int type, long messageId,
                                  boolean cahtActivity, boolean delayMessage) {

        boolean messageNotifyNo = SEIMSdk.getConfigInstance().isMessageNotifyOn();
        Log4j.debug("~~~~ messageNotifyNo=" + messageNotifyNo);
        if (messageNotifyNo) {
            // 配置中指定过滤的消息类别不做通知
            int filterMessageCategory = SEIMSdk.getConfigInstance().getFilterMessageCategory();
            // SEIMMessage.containCategory compares the configured filter with this message's
            // category. Filtered categories get no ring, vibration or notification, although their
            // rows are already stored.
            if (SEIMMessage.containCategory(filterMessageCategory, type)) {
                Log4j.debug("~~~~ Message are filtered out! content=" + content);
                return;

            }

            // Posting moves MediaPlayer, the ring handler and SEIMNotifyManager onto the manager's
            // Looper thread and off the stanza listener thread.
            messageManagerHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean systemRingMute = false;
                    // With attachSystemRing on, a system stream volume of 0 suppresses only the
                    // ring; vibration and the notification still follow. With it off, the ring
                    // ignores the system volume.
                    boolean attachSystemRing = SEIMSdk.getConfigInstance().isAttachSystemRing();
                    if (attachSystemRing) {
                        if (mAudioManager != null) {
                            int systemVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                            systemRingMute = (systemVolume == 0);
                        }
                    }


                    if (!systemRingMute) {
                        // When isSlientNotify returns true no ring plays; the logged value is its
                        // negation.
                        boolean ringPlay = SEIMSdk.getConfigInstance().isSlientNotify();
                        Log4j.debug("~~~~ ringPlay=" + !ringPlay + ", delayMessage=" + delayMessage);
                        if (!ringPlay) {
                            // Delayed messages go through prePlayRing, which collapses a burst
                            // into one delayed ring. A live message cancels any pending batched
                            // ring, clears the burst marker and plays immediately.
                            if (delayMessage) {
                                prePlayRing();

                            } else {
                                playRingHandler.removeCallbacks(callBackOperation);
                                lastPlayRingCallback = 0;
                                playRing();
                            }
                        }
                    }

                    boolean vibraNotify = SEIMSdk.getConfigInstance().isVibraNotify();
                    Log4j.debug("~~~~ vibraNotify=" + vibraNotify);
                    if (vibraNotify && mVibrator != null) {
                        // Vibrates for 400 ms for each notified message when vibration is enabled.
                        mVibrator.vibrate(400);
                    }
                    // The system notification is skipped while the chat activity is on top. When
                    // the roster cache holds a remark name for the sender, it replaces the name
                    // passed in.
                    if (!cahtActivity) {
                        String uName = userName;
                        SEIMUserInfo userInfo = RosterUserInfoMemoryCache.getInstance().get(userJid);
                        if (userInfo != null) {
                            Log4j.debug(userInfo.toString());
                            if (!TextUtils.isEmpty(userInfo.remarkName)) {
                                uName = userInfo.remarkName;
                            }
                        }
                        SEIMNotifyManager.getInstance(seIMService).notifyClient(userJid, uName, content, type, messageId);

                    } else {
                        Log4j.debug("~~~~ notify cancel");
                    }
                }
            });
        }

    }

    /**
     * Plays the configured raw ring resource, using a new MediaPlayer for each ring and releasing
     * it on completion. A resource id of 0 or less plays nothing and also leaves
     * lastPlayRingCallback untouched.
     */
    private void playRing() {
        int ringResid = SEIMSdk.getConfigInstance().getNotifyRingResid();
        if (ringResid > 0) {
            MediaPlayer player = MediaPlayer.create(seIMService, ringResid);
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            }
            lastPlayRingCallback = 0;
        }
    }

    public void ringtone(int ringResid) {
        try {
            Uri notification = Uri.parse("android.resource://"
                    + seIMService.getPackageName() + "/" + ringResid);
            Ringtone r = RingtoneManager.getRingtone(
                    seIMService.getApplicationContext(), notification);
            r.play();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放的消息通知声音
     */
    private void prePlayRing() {
        // Debounce for delayed bursts. Each call cancels the pending ring and normally reposts it
        // 200 ms later, so only the last message of a burst rings. Example: calls at 1000, 1100
        // and 1150 ms post for 1200, then 1300, then 1350; one ring plays at 1350, and playRing
        // resets lastPlayRingCallback to 0. The immediate run happens only when the previous call
        // is more than 500 ms old and the marker was never reset.
        playRingHandler.removeCallbacks(callBackOperation);
        long ts = System.currentTimeMillis();

        if (ts > lastPlayRingCallback + 500) {
            if (lastPlayRingCallback == 0) {
                playRingHandler.postDelayed(callBackOperation, 200);

            } else {
                callBackOperation.run();
            }
        } else {
            playRingHandler.postDelayed(callBackOperation, 200);
        }
        lastPlayRingCallback = ts;
    }

    /**
     * A single shared runnable, so removeCallbacks can cancel exactly the pending ring.
     */
    private Runnable callBackOperation = new Runnable() {
        @Override
        public void run() {
            Log4j.debug("~~~ callBack headler callBackOperation ~~");
            playRing();
        }
    };
    /**
     * Time of the last prePlayRing call in milliseconds, or 0 when no burst is pending. It is read
     * and written only from newMessageNotify's posted runnable and from ring callbacks, all on the
     * same Looper thread.
     */
    long lastPlayRingCallback = 0;
    /**
     * Both system services are looked up in the constructor, and every use checks them for null.
     */
    private final AudioManager mAudioManager;
    private final Vibrator mVibrator;

    /**
     * 发送指令消息给服务器需要处理
     */
    public void sendCommandMessage(String userJid, String command, SEIMOperationCallback callBack) {
        // Single-user form. The empty room id means no room JID is attached.
        sendCommandMessage("", new String[]{userJid}, command, callBack);
    }

    /**
     * 发送指令消息给服务器需要处理
     */
    public void sendCommandMessage(String[] userJid, String command, SEIMOperationCallback callBack) {
        sendCommandMessage("", userJid, command, callBack);
    }

    /**
     * 发送指令消息给服务器需要处理
     */
    public void sendCommandMessage(String roomId, String[] userJid, String command, SEIMOperationCallback callBack) {
        // When not authenticated, the callback is answered synchronously with null. Otherwise this
        // method sends and never answers itself; the answer arrives later through code 19, when a
        // mucmgr message comes back.
        sendCommandMessageCallback = callBack;
        if (!seIMService.isAuthenticated()) {
            sendCommandMessageCallback.response(19, null);
            return;
        }
        // Sent on a new thread so the caller never waits on the connection.
        Thread sendCommandMessageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
                    message.setTo(SEIMSdk.getConfigInstance().getServerCommandHandlerAddress());
                    MucMgrInfoExt infoExt = new MucMgrInfoExt();
                    infoExt.setCommand(command);
                    // User JIDs without the server host are completed: u with host H becomes u@H,
                    // while u@H stays as it is. Null or empty entries become empty strings, so the
                    // array keeps its positions.
                    if (userJid != null && userJid.length > 0) {
                        String[] afterCheck = new String[userJid.length];
                        for (int i = 0; i < userJid.length; i++) {
                            String currentUserJid = userJid[i];
                            afterCheck[i] = "";
                            if (!TextUtils.isEmpty(currentUserJid)) {
                                afterCheck[i] = currentUserJid;
                                String currentServiceHostName = "@" + SEIMSdk.getConfigInstance().getServerHostName();
                                if (!currentUserJid.contains(currentServiceHostName)) {
                                    afterCheck[i] = currentUserJid + currentServiceHostName;
                                }
                            }
                        }
                        infoExt.setUserJIDs(afterCheck);
                    }
                    if (!TextUtils.isEmpty(roomId)) {
                        infoExt.setRoomJID(roomId);
                    }
                    // The extension is added once the JID list and the room are final. A
                    // NotConnectedException is only logged, and the stored callback then receives
                    // no answer.
                    message.addExtension(infoExt);
                    seIMService.getXmppConnection().sendStanza(message);
                    Log4j.debug("~~~~~~~ sendCommandMessage success ~~~~~~~~");

                } catch (SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                }
            }
        });
        sendCommandMessageThread.start();

    }

    /**
     * 发送消息的方法
     */
    public boolean sendMessage(final SEIMMessage message) {
        // Returns true as soon as the send thread starts, for any non-null message. Delivery
        // success or failure is recorded only in cm_sent_status, and only when doSave is set.
        boolean sent = false;

        if (message == null) {
            sent = false;

        } else {
            long pauseUriId = -1;
            int category;
            // The category defaults to 8 when unset or not positive. It is both stored and sent
            // inside the headlineType extension, so the receiver files the message under the same
            // category.
            if (message.cmCategory > 0) {
                category = message.cmCategory;
            } else {
                category = 8;
            }
            if (message.doSave) {
                if (message.doResend) {

                    // A resend reuses the row named by messageId: cm_sent_status goes back to 1,
                    // sendtime becomes now, and the same id receives the final status update.
                    // messageId must be numeric, or Long.parseLong throws out of sendMessage.
                    pauseUriId = Long.parseLong(message.messageId);
                    ContentValues resendContentValues = new ContentValues();
                    resendContentValues.put("cm_sent_status", 1);
                    String time = DateUtil.date2Str(Calendar.getInstance());
                    resendContentValues.put("sendtime", time);
                    mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, resendContentValues,
                            "_id=" + pauseUriId, null);
                    newMesgCount = defaultValue;

                } else {
                    // A first send inserts an outgoing row with cm_type defaulting to 1. Location
                    // messages (13) store city, street and building only when present, plus both
                    // coordinates. Custom messages (16) store their text in param_1, which is the
                    // layout the receiving side writes too.
                    android.content.ContentValues value = new android.content.ContentValues();

                    value.put("cm_category", category);
                    value.put("cm_type",
                            (message.cmType > 0 ? message.cmType : 1));

                    if (message.cmType == 13) {
                        if (!TextUtils.isEmpty(message.city)) {
                            value.put("param_1", message.city);
                        }
                        if (!TextUtils.isEmpty(message.street)) {
                            value.put("param_2", message.street);
                        }
                        if (!TextUtils.isEmpty(message.building)) {
                            value.put("param_3", message.building);
                        }
                        value.put("param_4", message.longitude);
                        value.put("param_5", message.latitude);
                    } else if (message.cmType == 16) {
                        if (!TextUtils.isEmpty(message.extentionStr)) {
                            value.put("param_1", message.extentionStr);
                        }
                    }

                    value.put("cm_direction", 1);
                    value.put("cm_jid", AESUtil.encryptPassword(message.to));
                    // In sent rows, cm_jid is the encrypted recipient and cm_user_jid is the
                    // encrypted logged-in user; received rows store the sender in both.
                    value.put("cm_user_jid",
                            AESUtil.encryptPassword(SEIMSdk.getInstance().getProperty("loginUserName")));
                    value.put("cm_body", AESUtil.encryptPassword(message.cmBody));
                    if (!TextUtils.isEmpty(message.extra)) {
                        value.put("extra", AESUtil.encryptPassword(message.extra));
                    }
                    if (!TextUtils.isEmpty(message.friendNickName)) {
                        value.put("friendNickName", AESUtil.encryptPassword(message.friendNickName));
                    }

                    value.put("cm_owner", loginUserName());
                    value.put("cm_status", 0);
                    String time = DateUtil.date2Str(Calendar.getInstance());
                    Log4j.debug("~~~~ generator local time=" + time);
                    value.put("sendtime", time);
                    // cm_sent_status 1 marks the row as in flight until the send thread sets 0 on
                    // success or 2 on failure. cm_delivery_status starts at 1 only when delivery
                    // receipts are requested.
                    value.put("cm_sent_status", 1);
                    if (SEIMSdk.getConfigInstance().isDeliveryResponseOn()) {
                        value.put("cm_delivery_status", 1);
                    } else {
                        value.put("cm_delivery_status", 0);
                    }
                    if (!TextUtils.isEmpty(message.text)) {
                        value.put("extra_text", AESUtil.encryptPassword(message.text));
                    }
                    Log4j.debug("~~~~ message sending ~~~~");
                    try {
                        Uri uri = mContentResolver.insert(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, value);
                        long uriId = ContentUris.parseId(uri);
                        String resString = String.valueOf(uriId);
                        // Same packed-id unpacking as for received rows. If the insert fails,
                        // pauseUriId stays -1, and the later status updates match no row.
                        newMesgCount = Long.parseLong(resString.substring(0, 5)) - 10000;
                        pauseUriId = Long.parseLong(resString.substring(5)) - 100000000;

                    } catch (Exception e) {
                        Log4j.printStackTrace(e);
                    }
                }
            }
            // Final copies for the worker thread. messageId is -1 when doSave is false, and then
            // no update uses it.
            final long messageId = pauseUriId;
            final int messageCategory = category;
            Thread sendMessageThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 300 ms pause before sending, the same delay the file-transfer send uses;
                        // an interrupt only cuts it short.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Log4j.printStackTrace(e);
                    }
                    // When not authenticated, the message is not queued for later; a saved row is
                    // marked failed with cm_sent_status 2.
                    if (seIMService.isAuthenticated()) {
                        sendMessage(messageId, messageCategory, message);
                    } else {
                        Log4j.debug("~~~~userJid=" + message.to + " message send fail xmppConnection is unvalid~~~~");
                        if (message.doSave) {
                            ContentValues offlineContentValues = new ContentValues();
                            offlineContentValues.put("cm_sent_status", 2);
                            mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, offlineContentValues,
                                    "_id=" + messageId, null);
                            newMesgCount = defaultValue;
                        }
                    }
                }
            });
            sendMessageThread.start();
            sent = true;

        }

        return sent;
    }

    /**
     * Sends one chat stanza and records the outcome on row messageId, only when doSave is set: on
     * success cm_sent_status 0 plus the stanza id, and on any exception cm_sent_status 2. Called
     * directly, it sends synchronously on the caller's thread.
     */
    public void sendMessage(long messageId, int category, final SEIMMessage message) {
        String packetId = "";
        try {
            org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message(
                    message.to,
                    org.jivesoftware.smack.packet.Message.Type.chat);
            newMessage.setBody(message.cmBody);
            // One anonymous extension carries every payload part. Its XML is the headlineType
            // element followed by optional location, custom or raw extension text, and
            // message-extra elements. The receiving listener finds these as separate extensions by
            // name and namespace.
            newMessage.addExtension(new ExtensionElement() {
                @Override
                public CharSequence toXML() {
                    StringBuilder sb = new StringBuilder();
                    // The category is written into the type element so the receiver's headlineType
                    // lookup restores it; category 8, for example, gives a type element holding 8.
                    sb.append("<headlineType xmlns='" + getNamespace() + "'>"
                            + "<type>" + category + "</type>"
                            + "</headlineType>");
                    if (message.cmType == 13) {
                        LocationMessageExtension locationMessageExtension = new LocationMessageExtension();
                        if (!TextUtils.isEmpty(message.city)) {
                            locationMessageExtension.setCity(message.city);
                        }
                        if (!TextUtils.isEmpty(message.street)) {
                            locationMessageExtension.setStreet(message.street);
                        }
                        if (!TextUtils.isEmpty(message.building)) {
                            locationMessageExtension.setBuilding(message.building);
                        }
                        locationMessageExtension.setLongitude(message.longitude);
                        locationMessageExtension.setLatitude(message.latitude);
                        sb.append(locationMessageExtension.toXML());
                    }
                    if (message.cmType == 16) {
                        CustomMessageExtension customMessageExtension = new CustomMessageExtension();
                        if (!TextUtils.isEmpty(message.extentionStr)) {
                            customMessageExtension.setText(message.extentionStr);
                        }
                        sb.append(customMessageExtension.toXML());
                    } else {
                        // For types other than 16, a non-empty extentionStr is appended verbatim,
                        // so it must already be well-formed XML for the stanza to serialize
                        // properly.
                        if (!TextUtils.isEmpty(message.extentionStr)) {
                            sb.append(message.extentionStr);
                        }
                    }
                    if (!TextUtils.isEmpty(message.text)) {
                        MessageExtraExtension messageExtraExtension = new MessageExtraExtension();
                        messageExtraExtension.setText(message.text);
                        sb.append(messageExtraExtension.toXML());
                    }
                    return sb.toString();
                }

                @Override
                public String getNamespace() {
                    return "http://www.solveren.com/headline-type";
                }

                @Override
                public String getElementName() {
                    return "headlineType";
                }
            });

            // The receipt request is attached before the stanza id is read, so the stored
            // cm_packetid is the id a returning receipt refers to.
            if (SEIMSdk.getConfigInstance().isDeliveryResponseOn()) {
                DeliveryReceiptRequest.addTo(newMessage);
            }
            packetId = newMessage.getStanzaId();
            Log4j.debug("~~~~sendMessage packetId=" + packetId);
            seIMService.getXmppConnection().sendStanza(newMessage);
            if (message.doSave) {
                ContentValues offlineContentValues = new ContentValues();
                offlineContentValues.put("cm_sent_status", 0);
                offlineContentValues.put("cm_packetid", packetId);
                Log4j.debug("~~~~userJid=" + message.to + "  message send success ~~~~");
                mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, offlineContentValues,
                        "_id=" + messageId, null);
                newMesgCount = defaultValue;
            }
        } catch (Exception e) {
            // Any failure, including a missing connection, marks the row failed and stores
            // whatever packetId was read before the failure, possibly an empty string.
            if (message.doSave) {
                Log4j.debug("~~~~userJid=" + message.to + "  message send fail ~~~~error.info=" + e.getLocalizedMessage());
                ContentValues errorContentValues = new ContentValues();
                errorContentValues.put("cm_sent_status", 2);
                errorContentValues.put("cm_packetid", packetId);
                mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, errorContentValues,
                        "_id=" + messageId, null);
                newMesgCount = defaultValue;
            }
        }
    }

    /**
     * Sends a call request without waiting for an answer: a chat stanza whose AVMessage extension
     * carries only the request type. Nothing is stored or confirmed, and a send failure is only
     * logged.
     */
    public void sendAVMessage(final String userJid, final String body) {
        Log4j.debug("~~~~~~~userJid=" + userJid + ",  body=" + body);
        Thread sendAVMessageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message(
                            userJid,
                            org.jivesoftware.smack.packet.Message.Type.chat);
                    newMessage.setBody(body);
                    newMessage.addExtension(new ExtensionElement() {
                        @Override
                        public CharSequence toXML() {
                            StringBuilder sb = new StringBuilder();
                            sb.append("<AVMessage xmlns='" + getNamespace() + "'>"
                                    + "<type>" + AVMessageExtension.Type.request + "</type>"
                                    + "</AVMessage>");

                            return sb.toString();
                        }

                        @Override
                        public String getNamespace() {
                            return "http://www.solveren.com/avmessage";
                        }

                        @Override
                        public String getElementName() {
                            return "AVMessage";
                        }
                    });

                    seIMService.getXmppConnection().sendStanza(newMessage);
                    Log4j.debug("~~~~~~~ send success ~~~~~~~~");

                } catch (SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                }
            }
        });
        sendAVMessageThread.start();
    }

    /**
     * Call-control form: room, mode and call status go into an AVMessageExtension, the same fields
     * avMessageHandle reads on the receiving side. No body is set.
     */
    public void sendAVMessage(final String userJid, final String roomId, final String avType, final String event) {
        Log4j.debug("~~~~~~~userJid=" + userJid + ",  roomId=" + roomId + ",  avType=" + avType + ",  event=" + event);
        Thread sendAVMessageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message(
                            userJid,
                            org.jivesoftware.smack.packet.Message.Type.chat);

                    newMessage.addExtension(new ExtensionElement() {
                        @Override
                        public CharSequence toXML() {
                            AVMessageExtension avMessageExtension = new AVMessageExtension();
                            avMessageExtension.setCallstatus(event);
                            avMessageExtension.setMode(avType);
                            avMessageExtension.setRoomId(roomId);
                            return avMessageExtension.toXML();
                        }

                        @Override
                        public String getNamespace() {
                            return "http://www.solveren.com/avmessage";
                        }

                        @Override
                        public String getElementName() {
                            return "AVMessage";
                        }
                    });

                    seIMService.getXmppConnection().sendStanza(newMessage);
                    Log4j.debug("~~~~~~~ send success ~~~~~~~~");

                } catch (SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                }
            }
        });
        sendAVMessageThread.start();
    }

    /**
     * Saves or updates the local row before sending.
     */
    public void sendFileTransferMessage(final SEIMFileTransferInfo fileInfo) {
        sendFileTransferMessage(fileInfo, true);
    }

    /**
     * Runs on its own thread. It optionally saves or updates the row, waits 300 ms, sends the file
     * extension with optional custom and extra-text elements, and then marks the row sent or
     * failed. updateToDB false skips every database write, and the auto-accept reply in
     * processPacket depends on that.
     */
    public void sendFileTransferMessage(final SEIMFileTransferInfo fileInfo, final boolean updateToDB) {
        Log4j.debug("~~~~~~~sendAskForFileTransfer to=" + fileInfo.to + ",  updateToDB=" + updateToDB);
        Thread sendFileTransferMessageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long messageId = -1;
                if (updateToDB) {
                    messageId = saveFileTransferInfoToDB(fileInfo);
                }
                // 发送消息前先等待一段时间
                try {
                    Thread.sleep(300);

                } catch (InterruptedException e) {
                    Log4j.printStackTrace(e);
                }
                String packetId = "";
                try {
                    org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message(
                            fileInfo.to,
                            org.jivesoftware.smack.packet.Message.Type.chat);
                    newMessage.setBody("file transfer default content");

                    newMessage.addExtension(new ExtensionElement() {
                        @Override
                        public CharSequence toXML() {
                            // fileInfo.toXML supplies the file element. Custom and extra-text
                            // elements follow as siblings, so the receiver reads them with the
                            // same lookups it uses for chat messages.
                            StringBuilder sb = new StringBuilder(fileInfo.toXML());
                            if (!TextUtils.isEmpty(fileInfo.extentionStr)) {
                                CustomMessageExtension customMessageExtension = new CustomMessageExtension();
                                customMessageExtension.setText(fileInfo.extentionStr);
                                sb.append(customMessageExtension.toXML());
                            }

                            if (!TextUtils.isEmpty(fileInfo.text)) {
                                MessageExtraExtension messageExtraExtension = new MessageExtraExtension();
                                messageExtraExtension.setText(fileInfo.text);
                                sb.append(messageExtraExtension.toXML());
                            }
                            return sb.toString();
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

                    if (SEIMSdk.getConfigInstance().isDeliveryResponseOn()) {
                        DeliveryReceiptRequest.addTo(newMessage);
                    }

                    seIMService.getXmppConnection().sendStanza(newMessage);

                    Log4j.debug("~~~~~~~ send sendFileTransferMessage success ~~~~~~~~");
                    // If saving failed, messageId is -1 and this update matches no row.
                    if (updateToDB) {
                        ContentValues errorContentValues = new ContentValues();
                        errorContentValues.put("cm_sent_status", 0);
                        errorContentValues.put("cm_packetid", packetId);
                        mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, errorContentValues,
                                "_id=" + messageId, null);
                        newMesgCount = defaultValue;
                    }
                } catch (SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                    // Only NotConnectedException is handled here; the row is then marked failed
                    // with cm_sent_status 2.
                    if (updateToDB) {
                        Log4j.debug("~~~~userJid=" + fileInfo.to + "  filetransfer message send fail ~~~~error.info=" + e.getLocalizedMessage());
                        ContentValues errorContentValues = new ContentValues();
                        errorContentValues.put("cm_sent_status", 2);
                        errorContentValues.put("cm_packetid", packetId);
                        mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, errorContentValues,
                                "_id=" + messageId, null);
                        newMesgCount = defaultValue;
                    }
                }
            }
        });

        sendFileTransferMessageThread.start();
    }

    /**
     * 存储当前的文件传输的状态到本地数据库
     */
    private long saveFileTransferInfoToDB(final SEIMFileTransferInfo fileInfo) {
        // Returns the local row id, or -1 when fileInfo is null, the given id has no row, or the
        // insert fails. A non-empty id leads to an update, and an empty id to an insert whose new
        // id is written back into fileInfo.messageId.
        long pauseUriId = -1;

        if (fileInfo != null) {
            // 有消息id时更新已存在的记录, 没有消息id时插入新记录
            String messageId = fileInfo.messageId;
            // On accept, the relevant row is the one named by messageIdForReceive; every other
            // status uses messageId.
            if (SEIMFileTransferInfo.Status.accept == fileInfo.status) {
                messageId = fileInfo.messageIdForReceive;
            }
            if (!TextUtils.isEmpty(messageId)) {

                Log4j.debug("~~~~ messageId is not empty msgId=" + messageId);
                // For an existing row only two statuses write. Download marks the row in flight
                // and stores sizes and status. An ask with doResend resets cm_sent_status to 1.
                // Any other status leaves the row unchanged but still returns its id.
                if (queryMessageByMessageId(messageId)) {
                    Log4j.debug("~~~~ 原来已经存在该消息 messageId=" + messageId);

                    pauseUriId = Long.parseLong(messageId);
                    if (SEIMFileTransferInfo.Status.download == fileInfo.status) {
                        android.content.ContentValues value = new android.content.ContentValues();
                        value.put("cm_sent_status", 1);
                        value.put("file_fileSize", fileInfo.fileSize);
                        value.put("file_thumbnailSize", fileInfo.thumbnailSize);

                        value.put("file_status", fileInfo.status.toString());
                        Log4j.debug("~~~~ test before index=" + messageId);
                        int index = mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, value, "_id=?", new String[]{messageId});
                        Log4j.debug("~~~~ test before index=" + index);
                        newMesgCount = defaultValue;
                    } else if (SEIMFileTransferInfo.Status.ask == fileInfo.status) {
                        if (fileInfo.doResend) {
                            android.content.ContentValues value = new android.content.ContentValues();
                            value.put("cm_sent_status", 1);
                            mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, value, "_id=?", new String[]{messageId});
                            newMesgCount = defaultValue;
                        }
                    }

                } else {
                    // A given id with no row for this owner returns -1, so the status update that
                    // follows matches nothing.
                    Log4j.debug("~~~~ 本地数据库中不存在id为" + messageId + "的消息~~~~");
                }

            } else {
                Log4j.debug("~~~~ 原来不存在该消息 messageId=" + messageId);
                android.content.ContentValues value = new android.content.ContentValues();

                // New outgoing file row. The category defaults to 8, as for text messages, and
                // cm_type comes from the MIME type, with image dimensions or voice length in the
                // param columns as on the receiving side.
                int category;
                if (fileInfo.cmCategory > 0) {
                    category = fileInfo.cmCategory;
                } else {
                    category = 8;
                }

                int mimeType = MimeTypeUtil.convertToCmType(fileInfo.mimeType);

                value.put("cm_category", category);
                value.put("cm_type", mimeType);
                value.put("cm_direction", 1);
                value.put("cm_jid", AESUtil.encryptPassword(fileInfo.to));
                value.put("cm_user_jid",
                        AESUtil.encryptPassword(SEIMSdk.getInstance().getProperty("loginUserName")));
                value.put("cm_body", "");
                if (!TextUtils.isEmpty(fileInfo.extra)) {
                    value.put("extra", AESUtil.encryptPassword(fileInfo.extra));
                }
                if (!TextUtils.isEmpty(fileInfo.friendNickName)) {
                    value.put("friendNickName", AESUtil.encryptPassword(fileInfo.friendNickName));
                }
                value.put("cm_owner", loginUserName());
                value.put("cm_status", 0);
                String time = DateUtil.date2Str(Calendar.getInstance());
                value.put("sendtime", time);
                value.put("cm_sent_status", 1);
                if (mimeType == 3) {
                    value.put("cm_delivery_status", 1);
                } else {
                    value.put("cm_delivery_status", 0);
                }

                value.put("file_name", fileInfo.name);
                value.put("file_mimeType", fileInfo.mimeType);
                value.put("file_fileSize", fileInfo.fileSize);
                value.put("file_thumbnailSize", fileInfo.thumbnailSize);
                value.put("file_path", fileInfo.path);
                value.put("file_fileLocalPath", fileInfo.fileLocalPath);
                value.put("file_thumbnail_fileLocalPath", fileInfo.thumbnailFileLocalPath);
                value.put("file_desc", fileInfo.desc);
                // file_date holds the local send time, not fileInfo.date.
                value.put("file_date", time);
                value.put("file_offline", fileInfo.offline);
                value.put("file_createThumbnail", fileInfo.createThumbnail);
                value.put("file_status", fileInfo.status.toString());
                // Keys and URLs are written only when non-empty.
                if (!TextUtils.isEmpty(fileInfo.key)) {
                    value.put("file_key", fileInfo.key);
                }
                if (!TextUtils.isEmpty(fileInfo.key2)) {
                    value.put("file_key2", fileInfo.key2);
                }
                if (!TextUtils.isEmpty(fileInfo.uploadURL)) {
                    value.put("file_uploadURL", fileInfo.uploadURL);
                }
                if (!TextUtils.isEmpty(fileInfo.downloadURL)) {
                    value.put("file_downloadURLL", fileInfo.downloadURL);
                }

                if (mimeType == 2) {
                    value.put("param_1", fileInfo.imgWidth);
                    value.put("param_2", fileInfo.imgHeight);
                } else if (mimeType == 3) {
                    value.put("param_1", fileInfo.voiceLength);
                }

                if (!TextUtils.isEmpty(fileInfo.extentionStr)) {
                    value.put("param_5", fileInfo.extentionStr);
                }
                if (!TextUtils.isEmpty(fileInfo.text)) {
                    value.put("extra_text", AESUtil.encryptPassword(fileInfo.text));
                }

                try {
                    Uri uri = mContentResolver.insert(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, value);
                    long uriId = ContentUris.parseId(uri);
                    String resString = String.valueOf(uriId);
                    newMesgCount = Long.parseLong(resString.substring(0, 5)) - 10000;
                    pauseUriId = Long.parseLong(resString.substring(5)) - 100000000;
                    // The new id is written back into fileInfo.messageId before the send step on
                    // the same thread builds the stanza.
                    fileInfo.messageId = String.valueOf(pauseUriId);

                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                }
            }
        }

        return pauseUriId;
    }

    /**
     * Sends a subscription request. The presence-extra element with verify text and timestamp is
     * attached only when verifyContent is non-empty. The result reaches sendSubscribeCallback
     * through code 52: true when sendStanza returned, false on any exception.
     */
    public void sendSubscribe(final String userJid, final String verifyContent,
                              final String timestamp, SEIMOperationCallback callback) {
        this.sendSubscribeCallback = callback;
        Thread sendSubscribeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The handler message is obtained before the send, so one message carries either
                // outcome.
                Message msg = messageManagerHandler.obtainMessage();
                msg.what = 52;
                try {
                    Presence subscribeP = new Presence(Presence.Type.subscribe);
                    subscribeP.setTo(userJid);
                    if (!TextUtils.isEmpty(verifyContent)) {
                        subscribeP.addExtension(new ExtensionElement() {
                            @Override
                            public CharSequence toXML() {
                                PresenceExtension presenceExtension = new PresenceExtension();
                                presenceExtension.setActionType(PresenceExtension.ACTION_TYPE_SUBSCRIBE);
                                presenceExtension.setVerifyContent(verifyContent);
                                presenceExtension.setTimestamp(timestamp);
                                return presenceExtension.toXML();
                            }

                            @Override
                            public String getNamespace() {
                                return "http://www.solveren.com/presence-extra";
                            }

                            @Override
                            public String getElementName() {
                                return "extra";
                            }
                        });
                    }

                    seIMService.getXmppConnection().sendStanza(subscribeP);
                    msg.obj = true;

                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                    msg.obj = false;
                }

                messageManagerHandler.sendMessage(msg);
            }
        });
        sendSubscribeThread.start();
    }

    /**
     * Approves a request by sending a subscribed presence with no extension. The result arrives
     * through code 6 as true or false.
     */
    public void sendSubscribed(final String userJid, SEIMOperationCallback callback) {
        this.sendSubscribedCallback = callback;
        Thread sendSubscribedThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = messageManagerHandler.obtainMessage();
                msg.what = 6;
                try {
                    Presence presence = new Presence(Presence.Type.subscribed);
                    presence.setTo(userJid);
                    seIMService.getXmppConnection().sendStanza(presence);
                    msg.obj = true;

                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                    msg.obj = false;
                }
                messageManagerHandler.sendMessage(msg);
            }
        });
        sendSubscribedThread.start();
    }

    /**
     * Rejects a request with an unsubscribed presence, attaching reason and timestamp only when
     * reason is non-empty; the receiving listener copies that reason into invite_extra. The result
     * arrives through code 7.
     */
    public void sendUnSubscribed(final String userJid, final String reason,
                                 final String timestamp, SEIMOperationCallback callback) {
        this.sendUnSubscribedCallback = callback;
        Thread sendUnSubscribedThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = messageManagerHandler.obtainMessage();
                msg.what = 7;
                try {
                    Presence presence = new Presence(Presence.Type.unsubscribed);
                    presence.setTo(userJid);
                    if (!TextUtils.isEmpty(reason)) {
                        presence.addExtension(new ExtensionElement() {
                            @Override
                            public CharSequence toXML() {
                                PresenceExtension presenceExtension = new PresenceExtension();
                                presenceExtension.setActionType(PresenceExtension.ACTION_TYPE_UNSUBSCRIBED);
                                presenceExtension.setReason(reason);
                                presenceExtension.setTimestamp(timestamp);
                                return presenceExtension.toXML();
                            }

                            @Override
                            public String getNamespace() {
                                return "http://www.solveren.com/presence-extra";
                            }

                            @Override
                            public String getElementName() {
                                return "extra";
                            }
                        });
                    }
                    seIMService.getXmppConnection().sendStanza(presence);
                    msg.obj = true;

                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                    msg.obj = false;
                }
                messageManagerHandler.sendMessage(msg);
            }
        });
        sendUnSubscribedThread.start();
    }

    /**
     * 在后台线程中把消息保存到本地数据库
     */
    public void saveMessageToDB(final SEIMMessage message) {
        // Runs without a callback, and doSaveMessageToDB only logs failures.
        Thread saveMessageToDBThread = new Thread(new Runnable() {
            @Override
            public void run() {
                doSaveMessageToDB(message);
            }
        });

        saveMessageToDBThread.start();
    }

    /**
     * 聊天消息的分页加载
     */
    public void queryChatMessageByLimit(final String userJid, final int index,
                                        final int loadSize, final SEIMOperationCallback callback) {
        // Entries are keyed by callback.hashCode(), so one callback object owns one slot, and that
        // entry is removed when its first response is delivered.
        if (chatMsgListCallbackMap == null) {
            chatMsgListCallbackMap = new ConcurrentHashMap<Integer, SEIMOperationCallback>();
        }
        chatMsgListCallbackMap.put(callback.hashCode(), callback);
        Thread queryChatMessageByLimitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = messageManagerHandler.obtainMessage();
                msg.what = 3;
                msg.obj = null;
                // arg1 carries the key that lets messageManagerHandler find this query's callback.
                msg.arg1 = callback.hashCode();

                // Each row whose cmUserJid has a cached VCard gets that avatar URL; the others
                // keep theirs. An empty result is delivered with obj null.
                List<SEIMMessage> messages = doQueryChatMessageByLimit(userJid, index, loadSize);
                if (messages != null && messages.size() > 0) {
                    for (SEIMMessage message : messages) {
                        if (VCardMemoryCache.getInstance().containsKey(message.cmUserJid)) {
                            SEIMVCard vCard = VCardMemoryCache.getInstance().get(message.cmUserJid);
                            message.avatarUrl = vCard.avatarUrl;
                        }
                    }
                    msg.obj = messages;
                }
                messageManagerHandler.sendMessage(msg);
            }
        });

        queryChatMessageByLimitThread.start();
    }

    /**
     * Page query on the offset URI. index and loadSize are passed as selection arguments for that
     * URI; the selection holds the encrypted owner and partner JID, and rows are sorted by _id.
     */
    private List<SEIMMessage> doQueryChatMessageByLimit(String userJid, int index, int loadSize) {

        String selection = "cm_owner='" + loginUserName()
                + "' AND cm_jid='" + userJid(userJid) + "'";
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_OFFSET, null,
                selection, new String[]{index + "", loadSize + ""}, "_id");
        return SEIMMessageManager.parseCursor(cursor);
    }

    /**
     * 查询本地数据库中当前用户的消息
     */
    public void queryMessage(SEIMOperationCallback callback) {
        // Fetches every row of the logged-in user. The callback gets null instead of an empty
        // list.
        queryMsgCallback = callback;
        Thread queryMsgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = messageManagerHandler.obtainMessage();
                msg.what = 18;
                msg.obj = null;

                List<SEIMMessage> messages = doQueryMsg();
                if (messages != null && messages.size() > 0) {
                    msg.obj = messages;
                }
                messageManagerHandler.sendMessage(msg);
            }
        });
        queryMsgThread.start();
    }

    /**
     * 根据消息主键id查询
     */
    public void queryMessageByMessageId(final String messageId, SEIMOperationCallback callback) {
        // Single-row lookup by _id. The callback gets the row or null.
        queryMsgByMsgIdCallback = callback;
        Thread queryMsgByIdThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = messageManagerHandler.obtainMessage();
                msg.what = 22;
                msg.obj = doQueryMsgById(messageId);
                messageManagerHandler.sendMessage(msg);
            }
        });
        queryMsgByIdThread.start();

    }

    /**
     * 根据消息类别查询对应的消息
     */
    public void queryMessageByType(final int type, SEIMOperationCallback callback) {
        // All rows of one category for the current user, or null when there are none.
        queryMsgByTypeCallback = callback;
        Thread queryMsgByTypeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = messageManagerHandler.obtainMessage();
                msg.what = 8;
                msg.obj = null;

                List<SEIMMessage> messages = doQueryMsgByType(type);
                if (messages != null && messages.size() > 0) {
                    msg.obj = messages;
                }
                messageManagerHandler.sendMessage(msg);
            }
        });
        queryMsgByTypeThread.start();

    }

    /**
     * 查询当前用户所有的消息
     */
    private List<SEIMMessage> doQueryMsg() {

        String selection = "cm_owner='" + loginUserName() + "'";

        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_CONDITION,
                null, selection, null, null);
        return SEIMMessageManager.parseCursor(cursor);
    }

    /**
     * Selects by _id alone and returns the first parsed row, or null when there is none.
     */
    private SEIMMessage doQueryMsgById(String messageId) {
        String selection = "_id=" + messageId;
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_CONDITION,
                null, selection, null, null);

        List<SEIMMessage> messages = SEIMMessageManager.parseCursor(cursor);
        return (messages.size() > 0 ? messages.get(0) : null);
    }

    /**
     * 根据消息类别查询对应的消息
     */
    private List<SEIMMessage> doQueryMsgByType(int type) {
        String selection = "cm_owner='" + loginUserName()
                + "' AND cm_category=" + type;
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_CONDITION,
                null, selection, null, null);

        return SEIMMessageManager.parseCursor(cursor);
    }

    /**
     * Owner values are stored encrypted, so every owner filter compares against the encrypted
     * login name. These equality lookups rely on the same input always encrypting to the same
     * text.
     */
    private String loginUserName() {
        String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
        Log4j.debug("~~~~ loginUserName=" + loginUserName);
        return AESUtil.encryptPassword(loginUserName);
    }

    /**
     * Same encryption as the stored cm_jid, so JID filters match stored rows.
     */
    private String userJid(String userJid) {
        return AESUtil.encryptPassword(userJid);
    }

    /**
     * 更新消息状态为已读
     */
    public boolean setMessageStatusRead(int msgCategory) {
        // Marks as read every row in the categories that SEIMMessage.parseCategory expands
        // msgCategory into. Returns true when at least one row changed.
        android.content.ContentValues contentValues = new android.content.ContentValues();
        contentValues.put("cm_status", 0);
        String condition = SEIMMessage.parseCategory(msgCategory);

        int result = mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues, "cm_owner"
                + "='" + loginUserName() + "' AND cm_category in (" + condition + ")", null);
        Log4j.debug("~~~~~~ setMessageStatusRead msgCategory=" + msgCategory + ", avaliableCount=" + result);
        return result > 0;
    }

    /**
     * Marks one conversation's rows of a single category as read.
     */
    public boolean setMessageStatusRead(String userJid, int msgCategory) {
        android.content.ContentValues contentValues = new android.content.ContentValues();
        contentValues.put("cm_status", 0);

        int result = mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues, "cm_owner"
                + "='" + loginUserName() + "' AND "
                + "cm_jid='" + userJid(userJid) + "' AND cm_category=" + msgCategory, null);
        Log4j.debug("~~~~~~ setMessageStatusRead userJid=" + userJid + ", msgCategory=" + msgCategory + ", avaliableCount=" + result);
        return result > 0;
    }

    /**
     * Sets cm_status for one row of the current user. Because of the owner filter, another user's
     * row id changes nothing and returns false.
     */
    public boolean setMessageStatusByMsgId(String messageId, int status) {
        android.content.ContentValues contentValues = new android.content.ContentValues();
        contentValues.put("cm_status", status);
        int result = mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues, "cm_owner"
                + "='" + loginUserName() + "' AND _id='" + messageId + "'", null);
        return result > 0;
    }

    public boolean setMessageStatusReadByMsgId(String messageId) {
        android.content.ContentValues contentValues = new android.content.ContentValues();
        contentValues.put("cm_status", 0);
        int result = mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues, "cm_owner"
                + "='" + loginUserName() + "' AND _id='" + messageId + "'", null);
        return result > 0;
    }

    public boolean setMessageSendStatusByMsgId(String messageId, int chatType, int sendStatus) {
        return setFriendsMessageSendStatusByMsgId(messageId, sendStatus);
    }

    /**
     * 更新好友消息的发送状态
     */
    public boolean setFriendsMessageSendStatusByMsgId(String messageId, int status) {
        // Unlike the status setters above, this updates through CONTENT_URI and resets
        // newMesgCount on success, so if the observer fires for this change it reports 0.
        android.content.ContentValues contentValues = new android.content.ContentValues();
        contentValues.put("cm_sent_status", status);
        int result = mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, contentValues, "cm_owner"
                + "='" + loginUserName() + "' AND _id='" + messageId + "'", null);
        if (result > 0) {
            newMesgCount = defaultValue;
        }
        return result > 0;
    }

    /**
     * 更新消息的处理状态，如加好友，加群的等
     */
    public boolean setMessageInviteStatusByMsgId(String messageId, int inviteStatus) {
        // Goes through the status URI and leaves newMesgCount unchanged.
        android.content.ContentValues contentValues = new android.content.ContentValues();
        contentValues.put("inviteStatus", inviteStatus);

        int result = mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues, "cm_owner"
                + "='" + loginUserName() + "' AND _id='" + messageId + "'", null);
        return result > 0;
    }

    /**
     * Rows written by sendMessage start at 1 here when receipts are on; this setter changes that
     * value for one row of the current user.
     */
    public boolean setMessageDeliveryStatusByMsgId(String messageId, int deliveryStatus) {
        android.content.ContentValues contentValues = new android.content.ContentValues();
        contentValues.put("cm_delivery_status", deliveryStatus);

        int result = mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues, "cm_owner"
                + "='" + loginUserName() + "' AND _id='" + messageId + "'", null);
        return result > 0;
    }

    /**
     * Stores the local path of a downloaded file and, like the send-status setter, resets
     * newMesgCount when a row changed.
     */
    public boolean setMessageFileLocalPath(String messageId, String fileLocalPath) {
        android.content.ContentValues contentValues = new android.content.ContentValues();
        contentValues.put("file_fileLocalPath", fileLocalPath);

        int result = mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues, "cm_owner"
                + "='" + loginUserName() + "' AND _id='" + messageId + "'", null);
        if (result > 0) {
            newMesgCount = defaultValue;
        }
        return result > 0;
    }

    /**
     * Counts category-4 rows for one encrypted sender JID with the given cm_status. Any query
     * failure yields 0, which the subscription branch treats as no pending request.
     */
    private int hasChatMessageByJid(String jid, int status) {
        int count = 0;
        try {
            Cursor cursor = mContentResolver.query(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, null,
                    "cm_owner = '" + this.loginUserName() + "' AND "
                            + "cm_jid = '" + userJid(jid)
                            + "' AND cm_category = '4' AND "
                            + "cm_status = " + status + " ", null, null);
            count = SEIMMessageManager.getCursorCount(cursor);

        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Duplicate check with bound selection arguments; the caller must pass cmJid already
     * encrypted. A failure counts as not found, so the message is stored.
     */
    private boolean queryMessageByMessagePacketId(String cmJid, String packetId) {
        boolean hasMessage = false;
        try {
            Cursor cursor = mContentResolver.query(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, null,
                    "cm_owner = ? AND cm_jid = ? AND cm_packetid = ? ",
                    new String[]{this.loginUserName(), cmJid, packetId}, null);
            hasMessage = (SEIMMessageManager.getCursorCount(cursor) > 0);
        } catch (Exception e) {
        }
        return hasMessage;
    }

    /**
     * Deletes all rows of one category for a sender; the subscribe branch uses it to clear older
     * request rows before inserting a new one.
     */
    private boolean doDeleteFriendsMessageByUserJidAndCategory(String userJid, int category) {
        int size = mContentResolver.delete(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI,
                "cm_owner='" + loginUserName()
                        + "' AND cm_jid='" + userJid(userJid)
                        + "' AND cm_category=" + category, null);
        return size > 0;
    }

    /**
     * Checks whether a local row id exists for the current user. A failing query, such as one with
     * a null id, returns false.
     */
    private boolean queryMessageByMessageId(String messageId) {
        boolean hasMessage = false;
        try {
            Cursor cursor = mContentResolver.query(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, null,
                    "cm_owner = ? AND _id = ? ",
                    new String[]{this.loginUserName(), messageId}, null);
            hasMessage = (SEIMMessageManager.getCursorCount(cursor) > 0);

        } catch (Exception e) {
        }
        return hasMessage;
    }

    /**
     * Inserts a caller-built SEIMMessage as it is. Identity and text columns are encrypted, and
     * optional columns are written only when non-empty or positive. Status-like integers are
     * always written, so their SEIMMessage defaults end up in the row. A missing sendtime becomes
     * the current time.
     */
    private void doSaveMessageToDB(final SEIMMessage message) {

        if (message != null) {
            android.content.ContentValues contentValues = new android.content.ContentValues();
            contentValues.put("cm_owner",
                    loginUserName());
            if (!TextUtils.isEmpty(message.cmJid)) {
                Log4j.debug("~~~~~~ cmJid=" + message.cmJid);
                Log4j.debug("~~~~~~AESUtil.encryptPassword cmJid=" + AESUtil.encryptPassword(message.cmJid));
                contentValues.put("cm_jid",
                        AESUtil.encryptPassword(message.cmJid));
            }
            if (!TextUtils.isEmpty(message.cmUserJid)) {
                contentValues.put("cm_user_jid",
                        AESUtil.encryptPassword(message.cmUserJid));
            }
            if (!TextUtils.isEmpty(message.sendtime)) {
                contentValues.put("sendtime",
                        message.sendtime);
            } else {
                String time = DateUtil.date2Str(Calendar
                        .getInstance());
                contentValues.put("sendtime",
                        time);
            }
            // Category and type are written only when positive; otherwise those columns are left
            // out of the insert.
            if (message.cmCategory > 0) {
                contentValues.put("cm_category",
                        message.cmCategory);
            }
            if (message.cmType > 0) {
                contentValues.put("cm_type",
                        message.cmType);
            }
            if (!TextUtils.isEmpty(message.extra)) {
                contentValues.put("extra",
                        AESUtil.encryptPassword(message.extra));
            }

            if (!TextUtils.isEmpty(message.cmBody)) {
                contentValues.put("cm_body",
                        AESUtil.encryptPassword(message.cmBody));
            }
            if (!TextUtils.isEmpty(message.cmSubject)) {
                contentValues.put("cm_subject",
                        AESUtil.encryptPassword(message.cmSubject));
            }
            contentValues.put("inviteType",
                    message.inviteType);
            if (!TextUtils.isEmpty(message.inviteExtra)) {
                contentValues.put("invite_extra",
                        message.inviteExtra);
            }

            if (!TextUtils.isEmpty(message.inviteTimeStamp)) {
                contentValues.put("invite_timestamp",
                        message.inviteTimeStamp);
            }
            contentValues.put("inviteStatus",
                    message.inviteStatus);
            contentValues.put("cm_status",
                    message.cmStatus);
            contentValues.put("cm_direction",
                    message.cmDirection);
            contentValues.put("cm_sent_status",
                    message.cmSentStatus);
            contentValues.put("cm_delivery_status",
                    message.cmDeliveryStatus);
            if (!TextUtils.isEmpty(message.friendNickName)) {
                contentValues.put("friendNickName",
                        AESUtil.encryptPassword(message.friendNickName));
            }
            if (!TextUtils.isEmpty(message.cmPacketid)) {
                contentValues.put("cm_packetid",
                        message.cmPacketid);
            }
            if (!TextUtils.isEmpty(message.receivetime)) {
                contentValues.put("receivetime",
                        message.receivetime);
            }
            contentValues.put("remove",
                    message.removed);
            if (!TextUtils.isEmpty(message.name)) {
                contentValues.put("file_name",
                        message.name);
            }

            if (!TextUtils.isEmpty(message.mimeType)) {
                contentValues.put("file_mimeType",
                        message.mimeType);
            }
            if (message.fileSize > 0) {
                contentValues.put("file_fileSize",
                        message.fileSize);
            }
            if (message.thumbnailSize > 0) {
                contentValues.put("file_thumbnailSize",
                        message.thumbnailSize);
            }
            if (!TextUtils.isEmpty(message.path)) {
                contentValues.put("file_path",
                        message.path);
            }
            if (!TextUtils.isEmpty(message.hash)) {
                contentValues.put("file_hash",
                        message.hash);
            }
            if (!TextUtils.isEmpty(message.fileLocalPath)) {
                contentValues.put("file_fileLocalPath",
                        message.fileLocalPath);
            }
            if (!TextUtils.isEmpty(message.thumbnailFileLocalPath)) {
                contentValues.put("file_thumbnail_fileLocalPath",
                        message.thumbnailFileLocalPath);
            }
            if (!TextUtils.isEmpty(message.date)) {
                contentValues.put("file_date",
                        message.date);
            }
            if (!TextUtils.isEmpty(message.desc)) {
                contentValues.put("file_desc",
                        message.desc);
            }
            contentValues.put("file_offline",
                    message.offline);
            contentValues.put("file_createThumbnail",
                    message.createThumbnail);
            if (!TextUtils.isEmpty(message.key)) {
                contentValues.put("file_key",
                        message.key);
            }
            if (!TextUtils.isEmpty(message.key2)) {
                contentValues.put("file_key2",
                        message.key2);
            }
            if (!TextUtils.isEmpty(message.uploadURL)) {
                contentValues.put("file_uploadURL",
                        message.uploadURL);
            }
            if (!TextUtils.isEmpty(message.downloadURL)) {
                contentValues.put("file_downloadURLL",
                        message.downloadURL);
            }
            if (message.status != null) {
                contentValues.put("file_status",
                        message.status.toString());
            }
            if (!TextUtils.isEmpty(message.errorInfo)) {
                contentValues.put("file_errorInfo",
                        message.errorInfo);
            }
            Log4j.debug("~~~~ enter doSaveMessageToDB method ~~~~loginUserName=" + loginUserName());
            try {
                Uri uri = mContentResolver.insert(
                        ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI,
                        contentValues);
                long uriId = ContentUris.parseId(uri);
                String resString = String.valueOf(uriId);
                // newMesgCount taken from the packed id lets the observer report this insert the
                // same way as a received message.
                newMesgCount = Long.parseLong(resString.substring(0, 5)) - 10000;
                long lastMsgIndex = (Long.parseLong(resString.substring(5)) - 100000000);

            } catch (Exception e) {
                Log4j.printStackTrace(e);
            }
        }
    }

    /**
     * Callback for all MUC traffic: groupchat messages with any parsed file info, and MUC or
     * room-destroy presences, all called on the Smack listener thread.
     */
    public interface SEIMMucUserListener {
        void messageProcessPacket(org.jivesoftware.smack.packet.Message message, SEIMFileTransferInfo info);

        void presenceProcessPacket(Presence presence);

    }

    /**
     * Its Handler binds onChange to the Looper of the thread constructing the manager. Each change
     * forwards newMesgCount to imMessageListener as response (1, 1) and resets it, so changes
     * following updates report 0 and only inserts report a count.
     */
    class MessageContentObserver extends ContentObserver {
        private Context mContext;

        public MessageContentObserver(Context context) {
            super(new Handler());
            this.mContext = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (imMessageListener != null) {
                Log4j.debug("~~~~~~  ContentObserver newMesgCount=" + newMesgCount);
                // Read once and reset after notifying. A second insert landing before the
                // notification overwrites the value instead of adding to it.
                long result = newMesgCount;
                SEIMSdk.SEIMMessageListener.MessageResponse response = new SEIMSdk.SEIMMessageListener.MessageResponse(1,
                        1, result);
                imMessageListener.messageNotify(response);
                newMesgCount = defaultValue;

            } else {
                Log4j.debug("~~~~~~  ContentObserver imMessageListener is null ");
            }
        }
    }


    /**
     * Only logs collection and does no cleanup, so release must be called explicitly.
     */
    @Override
    protected void finalize() throws Throwable {
        Log4j.debug("--- SEIMChatManager has been collected by GC");
        super.finalize();
    }
}
