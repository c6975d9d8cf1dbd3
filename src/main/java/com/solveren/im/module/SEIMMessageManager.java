/*
 * Reads, counts, deletes and updates the locally stored one-to-one and group chat messages through
 * a ContentResolver, and fills in room names and avatar URLs from in-memory caches. Each
 * asynchronous query starts a new thread, builds a list, and posts it as a Message to
 * messageManagerHandler. That handler switches on msg.what and hands the result to the callback
 * field stored by the matching public method. Every selection is scoped to the logged-in user
 * through loginUserName, and owner and jid values are compared in encrypted form, which
 * parseCursor decrypts on the way out. syncVCardBeforeQuerySessionMessage fills VCardMemoryCache,
 * which the later session and keyword queries read for avatar URLs.
 */
package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.cache.memory.RosterMemoryCache;
import com.solveren.im.cache.memory.VCardMemoryCache;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMMessageCompareAsc;
import com.solveren.im.entry.SEIMRoomInfo;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.entry.SEIMVCard;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.AESUtil;
import com.solveren.im.utils.DateUtil;
import com.solveren.im.utils.SEIMSdkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Singleton obtained through getInstance. Each public asynchronous method overwrites its own
 * callback field, and the handler reads that field only when the result arrives, so with two
 * overlapping calls of the same method both replies go to the callback stored last.
 */
public class SEIMMessageManager {

    private static SEIMMessageManager imMessageManager;
    private SEIMService seIMService;

    /**
     * Taken from the service once, in the constructor; every query, delete and update in this
     * class goes through it.
     */
    private final ContentResolver mContentResolver;

    private SEIMSdk.SEIMOperationCallback queryMsgByKeywordCallback;
    private SEIMSdk.SEIMOperationCallback queryMsgByTypeAndKeywordCallback;
    private SEIMSdk.SEIMOperationCallback sessionMsgListCallback;
    private SEIMSdk.SEIMOperationCallback queryUnReadMessageByLoadSizeCallback;
    private SEIMSdk.SEIMOperationCallback queryUnReadMessageByLimitedCallback;
    private SEIMSdk.SEIMOperationCallback syncVCardBeforeQueryMessageCallback;

    private SEIMMessageManager(SEIMService service){
        seIMService = service;
        mContentResolver = service.getContentResolver();
    }

    /**
     * Synchronized so that concurrent first calls create one instance. After creation the service
     * argument is ignored, so a different service only takes effect after release().
     */
    public static synchronized SEIMMessageManager getInstance(SEIMService service){
        if (imMessageManager == null) {
            imMessageManager = new SEIMMessageManager(service);
        }
        return imMessageManager;
    }

    /**
     * Drops the singleton reference, so the next getInstance builds a fresh manager with a new
     * handler and empty callback fields. Threads already started by the old instance still post to
     * that instance's handler.
     */
    public static synchronized void release(){
        imMessageManager = null;
    }

    /**
     * 查询本地所有会话之前需要同步一次vCard
     *
     * @param callback callback
     */
    public void syncVCardBeforeQuerySessionMessage(final SEIMSdk.SEIMOperationCallback callback) {
        // Stored before the authentication check so that the handler's code-49 case can answer it
        // when the background sync finishes.
        syncVCardBeforeQueryMessageCallback = callback;

        // When not authenticated, the callback is answered at once on the calling thread with
        // false and no thread is started.
        if (!seIMService.isAuthenticated()) {
            Log4j.debug("~~~ sync vCard  authenticated is false");
            if (callback != null) {
                callback.response(49, false);
            }
        } else {
            Thread syncVCardThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // obtainMessage binds the Message to messageManagerHandler, and what = 49
                    // selects the vCard-caching case in handleMessage.
                    Message msg = messageManagerHandler.obtainMessage();
                    msg.what = 49;

                    long startTime = System.currentTimeMillis();

                    // Keyed by jid, so a jid that appears in several sessions is stored once,
                    // holding the last card loaded for it.
                    Map<String, VCard> vcardMap = new HashMap<String, VCard>();
                    List<SEIMMessage> friendsMessages = doQueryFriendsChatSessionMessageList();
                    for (SEIMMessage message : friendsMessages) {
                        // One blocking network load per friend session, done one after another;
                        // friend sessions are keyed by cmJid, the conversation partner.
                        VCard vCard = loadVCard(message.cmJid);
                        if (vCard != null) {
                            Log4j.debug("~~~ sync vCard  jid="+ message.cmJid+"  end ~~");
                            vcardMap.put(message.cmJid, vCard);
                        }
                    }
                    List<SEIMMessage> discussionMessages = doQueryDiscussionChatSessionMessageList();
                    for (SEIMMessage message : discussionMessages) {
                        // For group sessions the sender's cmUserJid is loaded rather than the room
                        // jid, matching the key that querySessionMessageList and
                        // filterMessageByKeyword later read from VCardMemoryCache.
                        VCard vCard = loadVCard(message.cmUserJid);
                        if (vCard != null) {
                            Log4j.debug("~~~ sync vCard  jid="+ message.cmUserJid+"  end ~~");
                            vcardMap.put(message.cmUserJid, vCard);
                        }
                    }

                    long endTime = System.currentTimeMillis();
                    long duration = DateUtil.duration(startTime, endTime, 4);
                    // The logged number is the number of sessions tried, not the number of cards
                    // loaded; a failed load is simply absent from vcardMap.
                    Log4j.debug("~~~ " + (friendsMessages.size() + discussionMessages.size()) + " vCards sync end , cost "+ duration +" seconds ");

                    // The map is handed to the handler thread, which converts it and writes it to
                    // VCardMemoryCache; this worker thread never touches the cache.
                    msg.obj = vcardMap;
                    messageManagerHandler.sendMessage(msg);
                }
            });
            syncVCardThread.start();
        }
    }


    /**
     * 获取vCard
     *
     * @param userJid userJid
     * @return VCard
     */
    private VCard loadVCard(String userJid) {
        // An empty or null jid yields null without any network call, and the caller skips nulls,
        // so that jid stays out of the cache.
        if (TextUtils.isEmpty(userJid)) {
            return null;
        } else {
            Log4j.debug("~~~ sync vCard  userJid="+ userJid+"  begin ~~~");
        }

        VCard vCard = new VCard();
        try {
            // With no connection the method returns null. Each of the three Smack exceptions
            // caught below is logged and also turns into null, so a failure for one jid does not
            // stop the sync loop.
            if(seIMService.getXmppConnection() != null) {
                vCard.load(seIMService.getXmppConnection(), userJid);
            }
            else {
                vCard = null;
            }
        } catch (XMPPException.XMPPErrorException e) {
            Log4j.printStackTrace(e);
            vCard = null;
            Log4j.debug("~~~ sync vCard  XMPPErrorException userJid="+ userJid+"  errorInfo="+ e.getLocalizedMessage());
        } catch (SmackException.NoResponseException e) {
            Log4j.printStackTrace(e);
            vCard = null;
            Log4j.debug("~~~ sync vCard  NoResponseException userJid="+ userJid+"  errorInfo="+ e.getLocalizedMessage());
        } catch (SmackException.NotConnectedException e) {
            Log4j.printStackTrace(e);
            vCard = null;
            Log4j.debug("~~~ sync vCard  NotConnectedException userJid="+ userJid+"  errorInfo="+ e.getLocalizedMessage());
        }
        return vCard;
    }

    /**
     * 获取未读消息总数
     */
    public int queryAllUnReadMessageCount(int category) {
        // Runs synchronously on the caller's thread, unlike the session queries. Category 0 adds
        // the unread rows of both tables. Otherwise the friends count is narrowed by
        // SEIMMessage.parseCategory(category), and the discussion count, which has no category
        // filter, is added only when bit 0x20 is set. Example: for category 0x21 (33) the result
        // is the friends rows in parseCategory(33) plus all unread discussion rows; for 0x01 the
        // discussion rows are left out.
        int totalUnReadMsgCount;
        if (category == 0) {
            totalUnReadMsgCount = doQueryFriendsUnReadMsgCount() + doQueryDiscussionUnReadMsgCount();
        } else {
            totalUnReadMsgCount = doQueryFriendsUnReadMsgCount(category);
            // 0x20 位表示同时包含群聊会话
            boolean queryDiscussionData = (category & 0x20) == 32;
            if (queryDiscussionData) {
                totalUnReadMsgCount += doQueryDiscussionUnReadMsgCount();
            }
        }
        return totalUnReadMsgCount;
    }

    /**
     * 一次性加载（会话首页的会话列表）
     *
     * @param chatType             消息类型，单聊消息或者群聊消息
     * @param category             会话类别，可用聊天or工作圈会话
     * @param callback             callback
     */
    public void querySessionMessageList(final int chatType, final int category, SEIMSdk.SEIMOperationCallback callback) {
        sessionMsgListCallback = callback;

        Thread querySessionMessageListThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = messageManagerHandler.obtainMessage();
                msg.what = 4;

                msg.obj = null;
                List<SEIMMessage> messages = new ArrayList<SEIMMessage>();
                List<SEIMMessage> friendsMessages = new ArrayList<SEIMMessage>();
                // 0代表查全部消息
                if (category == 0) {
                    friendsMessages.addAll(doQueryFriendsChatSessionMessageList());
                } else {
                    // Any other category narrows friend sessions to
                    // SEIMMessage.parseCategory(category) through CONTENT_URI_CATEGORY, with the
                    // owner and the condition passed as selection args.
                    friendsMessages.addAll(doQueryFriendsChatSessionMessagesByCategory(category));
                }
                Log4j.debug("~~~~~friends querySessionMessageList size=" + friendsMessages.size());
                // Friend sessions reach the result only through filterMessage, which may also
                // delete the local records of non-friends before returning.
                filterMessage(messages, friendsMessages);

                boolean queryDiscussionData = (category & 0x20)== 32;
                // Group sessions are included for category 0 or when bit 0x20 is set. They are not
                // filtered by roster, and the discussion query takes no category.
                if (category == 0 || queryDiscussionData) {
                    List<SEIMMessage> discussionMessages = doQueryDiscussionChatSessionMessageList();
                    Log4j.debug("~~~~~SEIMSdk discussion querySessionMessageList size=" + discussionMessages.size());
                    for (SEIMMessage discussionMessage: discussionMessages) {
                        // An empty stored roomName is filled from the first matching row of the
                        // discussion table, or from the jid through SEIMSdkHelper.getUserNameByJid
                        // when no row exists. The name is set only in memory and is not written
                        // back.
                        if (TextUtils.isEmpty(discussionMessage.roomName)) {
                            List<SEIMRoomInfo> roomInfos = queryDiscussionInfoByRoomId(discussionMessage.cmJid);
                            if (roomInfos.size() > 0) {
                                SEIMRoomInfo roomInfo = roomInfos.get(0);
                                if (roomInfo != null) {
                                    discussionMessage.roomName = roomInfo.roomName;
                                }
                                else {
                                    discussionMessage.roomName = SEIMSdkHelper.getUserNameByJid(discussionMessage.cmJid);
                                }
                            }
                            else if (TextUtils.isEmpty(discussionMessage.roomName)) {
                                discussionMessage.roomName = SEIMSdkHelper.getUserNameByJid(discussionMessage.cmJid);
                            }
                        }

                        // The avatar for a group row is the cached card of the sender, cmUserJid,
                        // and it is present only if syncVCardBeforeQuerySessionMessage ran first
                        // and loaded that jid.
                        if (VCardMemoryCache.getInstance().containsKey(discussionMessage.cmUserJid)) {
                            SEIMVCard vCard = VCardMemoryCache.getInstance().get(discussionMessage.cmUserJid);
                            discussionMessage.avatarUrl = vCard.avatarUrl;
                        }
                        Log4j.debug("~~~~~ SEIMSdk querySessionMessageList roomName="+ discussionMessage.roomName+", isPersistent="+discussionMessage.isPersistent);
                    }
                    messages.addAll(discussionMessages);
                }

                // Sorted after merging, so friend and group sessions interleave in
                // SEIMMessageCompareAsc's order rather than appearing as two blocks.
                Collections.sort(messages, new SEIMMessageCompareAsc());
                msg.obj = messages;
                messageManagerHandler.sendMessage(msg);
            }
        });
        querySessionMessageListThread.start();
    }

    /**
     * 过滤掉非好友的会话，并删除这些会话的本地记录
     *
     * @param messages        返回的消息集合
     * @param friendsMessages 单聊消息
     */
    private void filterMessage(List<SEIMMessage> messages, List<SEIMMessage> friendsMessages) {
        // The roster is read only when filtering is enabled.
        List<SEIMUserInfo> entries = null;
        if (SEIMSdk.getConfigInstance().isFilterFriendSessionMessageEnable()) {
            entries = RosterMemoryCache.getInstance().getAllContactList();
        }

        for (SEIMMessage friendsMsg : friendsMessages) {
            // Avatars are copied onto every friend message, whatever the filter setting.
            if (VCardMemoryCache.getInstance().containsKey(friendsMsg.cmJid)) {
                SEIMVCard vCard = VCardMemoryCache.getInstance().get(friendsMsg.cmJid);
                friendsMsg.avatarUrl = vCard.avatarUrl;
            }

            if (SEIMSdk.getConfigInstance().isFilterFriendSessionMessageEnable()) {
                // An empty or null roster keeps every message, so a roster not yet loaded into
                // RosterMemoryCache causes no deletions.
                if (entries != null && entries.size() > 0) {
                    if (isFriend(entries, friendsMsg.cmJid)) {
                        messages.add(friendsMsg);
                    } else {
                        Log4j.debug("~~~~~过滤一个非好友的会话消息 cmJid=" + friendsMsg.cmJid);
                        // Side effect: every local row of this owner for that jid is deleted from
                        // the friends table, not just left out of the list. For example, a contact
                        // whose roster entry has entryTypeName "to" loses all its stored rows on
                        // the next listing.
                        doDeleteFriendsMessageByUserJid(friendsMsg.cmJid);
                    }
                } else {
                    messages.add(friendsMsg);
                }
            }
        }
        // With filtering off, all friend messages are appended here in their input order, after
        // the loop above has already set their avatarUrl.
        if (!SEIMSdk.getConfigInstance().isFilterFriendSessionMessageEnable()) {
            messages.addAll(friendsMessages);
        }
    }

    /**
     * 从头加载指定数量的本地未读消息
     */
    public void queryUnReadMessageByLoadSize(final int loadSize, SEIMSdk.SEIMOperationCallback callback) {
        queryUnReadMessageByLoadSizeCallback = callback;

        Thread queryUnReadMessageByLoadSizeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = messageManagerHandler.obtainMessage();
                msg.what = 66;

                msg.obj = null;
                List<SEIMMessage> messages = new ArrayList<SEIMMessage>();
                List<SEIMMessage> friendsMessages = new ArrayList<SEIMMessage>();
                // Index 0 means the first loadSize unread rows in _id order;
                // queryUnReadMessageByLimited uses the same helper with an index chosen by the
                // caller.
                friendsMessages.addAll(doQueryUnReadMessageByLimited(0, loadSize));
                // Unread rows also pass through filterMessage, so with filtering on, paging can
                // delete a non-friend's rows.
                filterMessage(messages, friendsMessages);
                Collections.sort(messages, new SEIMMessageCompareAsc());
                msg.obj = messages;
                messageManagerHandler.sendMessage(msg);
            }
        });
        queryUnReadMessageByLoadSizeThread.start();
    }

    /**
     * 从指定位置加载指定数量的本地未读消息
     */
    public void queryUnReadMessageByLimited(final int index, final int loadSize, SEIMSdk.SEIMOperationCallback callback) {
        queryUnReadMessageByLimitedCallback = callback;

        Thread queryUnReadMessageByLimitedThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = messageManagerHandler.obtainMessage();
                msg.what = 67;

                msg.obj = null;
                List<SEIMMessage> messages = new ArrayList<SEIMMessage>();
                List<SEIMMessage> friendsMessages = new ArrayList<SEIMMessage>();
                // Only the friends table is read; unread group messages are not paged here.
                friendsMessages.addAll(doQueryUnReadMessageByLimited(index, loadSize));
                filterMessage(messages, friendsMessages);
                Collections.sort(messages, new SEIMMessageCompareAsc());
                msg.obj = messages;
                messageManagerHandler.sendMessage(msg);
            }
        });
        queryUnReadMessageByLimitedThread.start();
    }

    /**
     * 判断发来消息的用户是否是好友
     */
    private boolean isFriend(List<SEIMUserInfo> entries, String userJid) {
        // Linear scan of the roster. A jid counts as a friend only if a matching entry has
        // entryTypeName exactly "both", so one-way entries return false. userJid must not be null.
        for (SEIMUserInfo userInfo : entries) {
            if (userJid.equals(userInfo.userJid)) {
                if (userInfo.entryTypeName.equals("both")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据关键字过滤聊天记录
     *
     * @param callback callback
     */
    public void queryMessageByKeyword(final String keyword, SEIMSdk.SEIMOperationCallback callback) {
        queryMsgByKeywordCallback = callback;

        Thread queryMsgByKeywordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = messageManagerHandler.obtainMessage();
                msg.what = 17;

                msg.obj = null;
                List<SEIMMessage> messages = new ArrayList<SEIMMessage>();
                List<SEIMMessage> friendsMessages;
                // Both tables are read in full for the owner, and the keyword test runs in memory
                // in filterMessageByKeyword. Friend results come before group results, and the
                // list is not sorted.
                friendsMessages = doQueryFriendsChatMsgByKeyword();
                messages.addAll(filterMessageByKeyword(friendsMessages, keyword));

                List<SEIMMessage> discussionMessages = doQueryDiscussionChatMsgByKeyword();
                messages.addAll(filterMessageByKeyword(discussionMessages, keyword));
                msg.obj = messages;
                messageManagerHandler.sendMessage(msg);
            }
        });
        queryMsgByKeywordThread.start();
    }

    /**
     * 根据类别和关键字过滤聊天记录
     *
     * @param callback callback
     */
    public void queryMessageByTypeAndKeyword(final int type, final String keyword, SEIMSdk.SEIMOperationCallback callback) {
        queryMsgByTypeAndKeywordCallback = callback;

        Thread queryMsgByTypeAndKeywordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = messageManagerHandler.obtainMessage();
                msg.what = 9;

                msg.obj = null;
                List<SEIMMessage> messages = new ArrayList<SEIMMessage>();
                List<SEIMMessage> friendsMessages;
                // type is compared with cm_category in SQL, and then the same in-memory keyword
                // filter runs.
                friendsMessages = doQueryFriendsChatMsgByTypeAndKeyword(type);
                messages.addAll(filterMessageByKeyword(friendsMessages, keyword));

                List<SEIMMessage> discussionMessages = doQueryDiscussionChatMsgByTypeAndKeyword(type);
                messages.addAll(filterMessageByKeyword(discussionMessages, keyword));
                msg.obj = messages;
                messageManagerHandler.sendMessage(msg);
            }
        });
        queryMsgByTypeAndKeywordThread.start();
    }

    /**
     * 通过messageId删除某条消息
     */
    public boolean deleteChatMessageByMessageId(String messageId) {
        // Returns true only when at least one row in the friends table with that _id and the
        // current owner was removed.
        return doDeleteFriendsMessageByMessageId(messageId);
    }

    public boolean deleteDiscussionMessageByMessageId(String messageId) {
        return doDeleteDiscussionMessageByMessageId(messageId);
    }

    /**
     * 通过userJid删除会话列表和会话中的消息
     */
    public boolean deleteMessageByUserJid(String userJid) {
        // Room jids, as recognized by SEIMSdkHelper.isRoomJid, go to the discussion table and all
        // others to the friends table; the delete removes every row of that conversation for the
        // owner.
        if (SEIMSdkHelper.isRoomJid(userJid)) {
            return doDeleteDiscussionMessageByUserJid(userJid);
        }
        else {
            return doDeleteFriendsMessageByUserJid(userJid);
        }
    }

    /**
     * 通过userJid和category删除某条消息
     */
    public boolean deleteMessageByUserJidAndCategory(String userJid, int category) {
        if (SEIMSdkHelper.isRoomJid(userJid)) {
            return doDeleteDiscussionMessageByUserJidAndCategory(userJid, category);
        }
        else {
            return doDeleteFriendsMessageByUserJidAndCategory(userJid, category);
        }
    }

    /**
     * 删除会话,但不删除该会话中的消息
     */
    public boolean deleteMessageByUserJidAndCategoryFromSessionList(String userJid, int category) {
        if (SEIMSdkHelper.isRoomJid(userJid)) {
            // Instead of deleting, sets the remove column to 1 on the session's rows. parseCursor
            // exposes the column as removed, and the messages stay in the table.
            return doUpdateDiscussionSessionRemoveStatus(userJid, category, 1);
        }
        else {
            return doUpdateFriendsSessionRemoveStatus(userJid, category, 1);
        }
    }

    /**
     * 重置会话
     */
    public boolean resetMessageByUserJidAndCategoryFromSessionList(String userJid, int category) {
        if (SEIMSdkHelper.isRoomJid(userJid)) {
            // Same update as the previous method, with remove = -2 instead of 1.
            return doUpdateDiscussionSessionRemoveStatus(userJid, category, -2);
        }
        else {
            return doUpdateFriendsSessionRemoveStatus(userJid, category, -2);
        }
    }

    private int doQueryFriendsUnReadMsgCount() {
        // Counts rows whose cm_status is '1' through getCursorCount, which closes the cursor.
        // setMessageStatusByMsgId changes cm_status and so changes what is counted here.
        String selection = "cm_owner = '" + loginUserName() + "' AND cm_status = '1' ";
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_CONDITION, null, selection, null, null);
        return getCursorCount(cursor);
    }

    private int doQueryFriendsUnReadMsgCount(int category) {
        String condition = SEIMMessage.parseCategory(category);
        // The string from parseCategory is inserted as it is inside IN (...), so it must already
        // be a valid SQL list.
        String selection = "cm_owner = '" + loginUserName() + "' AND cm_status = '1' AND cm_category in (" + condition + ")";
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_CONDITION, null, selection, null, null);
        return getCursorCount(cursor);
    }

    private int doQueryDiscussionUnReadMsgCount() {
        String selection = "cm_owner = '" + loginUserName() + "' AND cm_status = '1' ";
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_CONDITION, null, selection, null, null);
        return getCursorCount(cursor);
    }

    private List<SEIMMessage> doQueryFriendsChatSessionMessageList() {
        // Passes a null selection and the encrypted owner as the only selection argument to
        // CONTENT_URI; the provider decides which rows make up a session list.
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, null, null, new String[]{loginUserName()}, null);
        return parseCursor(cursor);
    }

    private List<SEIMMessage> doQueryFriendsChatSessionMessagesByCategory(int category) {
        String condition = SEIMMessage.parseCategory(category);
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_CATEGORY, null, null, new String[]{loginUserName(), condition}, null);
        return parseCursor(cursor);
    }

    private List<SEIMMessage> doQueryDiscussionChatSessionMessageList() {
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, null, null, new String[]{loginUserName()}, null);
        return parseCursor(cursor);
    }

    private List<SEIMMessage> doQueryFriendsChatMsgByKeyword() {
        String selection = "cm_owner='" + loginUserName() + "'";
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_CONDITION, null, selection, null, null);
        return parseCursor(cursor);
    }

    private List<SEIMMessage> doQueryDiscussionChatMsgByKeyword() {
        String selection = "cm_owner='" + loginUserName() + "'";
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_CONDITION, null, selection, null, null);
        return parseCursor(cursor);
    }

    private List<SEIMMessage> doQueryFriendsChatMsgByTypeAndKeyword(int type) {
        String selection = "cm_owner='" + loginUserName() + "' AND cm_category=" + type;
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_CONDITION, null, selection, null, null);
        return parseCursor(cursor);
    }

    private List<SEIMMessage> doQueryDiscussionChatMsgByTypeAndKeyword(int type) {
        String selection = "cm_owner='" + loginUserName() + "' AND cm_category=" + type;
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_CONDITION, null, selection, null, null);
        return parseCursor(cursor);
    }

    /**
     * index and loadSize are passed as string selection args to CONTENT_URI_OFFSET, ordered by
     * _id. For example, index 20 and loadSize 10 pass {"20", "10"}.
     */
    private List<SEIMMessage> doQueryUnReadMessageByLimited(int index, int loadSize) {
        String selection = "cm_owner='" + loginUserName() + "' AND cm_status='1'";
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_OFFSET, null, selection, new String[]{"" + index, "" + loadSize}, "_id");
        return parseCursor(cursor);
    }

    /**
     * Matching is a case-sensitive substring test on the decrypted cmBody, so an empty keyword
     * matches every message. Matching messages are changed in place, getting a room name,
     * persistence flag and avatar, before being collected.
     */
    private List<SEIMMessage> filterMessageByKeyword(List<SEIMMessage> messages, String keyword) {
        List<SEIMMessage> filterMessages = new ArrayList<SEIMMessage>();
        for (SEIMMessage msg : messages) {
            if (msg.cmBody.contains(keyword)) {
                if (SEIMSdkHelper.isRoomJid(msg.cmJid)) {
                    // Room messages take roomName and isPersistent from the first discussion row
                    // for the room. Without such a row, roomName is derived from the jid and
                    // isPersistent keeps the value parseCursor read.
                    List<SEIMRoomInfo> roomInfos = queryDiscussionInfoByRoomId(msg.cmJid);
                    if (roomInfos.size() > 0) {
                        SEIMRoomInfo roomInfo = roomInfos.get(0);
                        if (roomInfo != null) {
                            msg.roomName = roomInfo.roomName;
                            msg.isPersistent = roomInfo.isPersistent();
                        }
                        else {
                            msg.roomName = SEIMSdkHelper.getUserNameByJid(msg.cmJid);
                        }
                    }
                    else {
                        msg.roomName = SEIMSdkHelper.getUserNameByJid(msg.cmJid);
                    }


                    if (VCardMemoryCache.getInstance().containsKey(msg.cmUserJid)) {
                        SEIMVCard vCard = VCardMemoryCache.getInstance().get(msg.cmUserJid);
                        msg.avatarUrl = vCard.avatarUrl;
                    }
                }
                else {
                    // One-to-one messages take the avatar of the conversation partner, cmJid.
                    if (VCardMemoryCache.getInstance().containsKey(msg.cmJid)) {
                        SEIMVCard vCard = VCardMemoryCache.getInstance().get(msg.cmJid);
                        msg.avatarUrl = vCard.avatarUrl;
                    }
                }
                filterMessages.add(msg);
            }
        }
        return filterMessages;
    }


    private boolean doDeleteFriendsMessageByMessageId(String messageId) {
        // sqlLiteral quotes and escapes the id, so a'b becomes 'a''b' and the id is compared as
        // text. A row is removed only if it also belongs to the current owner.
        String selection = "cm_owner='" + loginUserName() + "' AND _id=" + sqlLiteral(messageId) + " ";
        int size = mContentResolver.delete(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, selection, null);
        return size > 0;
    }

    private boolean doDeleteDiscussionMessageByMessageId(String messageId) {
        String selection = "cm_owner='" + loginUserName() + "' AND _id=" + sqlLiteral(messageId) + " ";
        int size = mContentResolver.delete(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, selection, null);
        return size > 0;
    }

    /**
     * 删除该好友对应的会话消息
     */
    private boolean doDeleteFriendsMessageByUserJid(String userJid) {
        // userJid is encrypted before the comparison because cm_jid holds the form that
        // parseCursor decrypts.
        String selection = "cm_owner='" + loginUserName() + "' AND cm_jid='" + userJid(userJid) + "' ";
        int size = mContentResolver.delete(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, selection, null);
        return size > 0;
    }

    private boolean doDeleteDiscussionMessageByUserJid(String userJid) {
        String selection = "cm_owner='" + loginUserName() + "' AND cm_jid='" + userJid(userJid) + "' ";
        int size = mContentResolver.delete(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, selection, null);
        return size > 0;
    }

    /**
     * 删除最近会话列表中的当前会话并删除会话信息
     */
    private boolean doDeleteFriendsMessageByUserJidAndCategory(String userJid, int category) {
        // Adds cm_category, so only that category's rows for the jid are deleted; category is
        // concatenated as an integer.
        String selection = "cm_owner='" + loginUserName() + "' AND cm_jid='" + userJid(userJid) + "' AND cm_category=" + category;
        int size = mContentResolver.delete(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, selection, null);
        return size > 0;
    }

    /**
     * 删除最近会话列表中的当前会话但不删除会话信息
     */
    private boolean doUpdateFriendsSessionRemoveStatus(String userJid, int category, int removeStatus) {
        ContentValues contentValues = new ContentValues();
        // Only the remove column changes, and the matching rows stay readable by parseCursor.
        contentValues.put("remove", removeStatus);
        String selection = "cm_owner='" + loginUserName() + "' AND cm_jid='" + userJid(userJid) + "' AND cm_category=" + category;
        int result = mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, contentValues, selection, null);
        return result > 0;
    }

    private boolean doDeleteDiscussionMessageByUserJidAndCategory(String userJid, int category) {
        String selection = "cm_owner='" + loginUserName() + "' AND cm_jid='" + userJid(userJid) + "' AND cm_category=" + category;
        int size = mContentResolver.delete(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, selection, null);
        return size > 0;
    }

    private boolean doUpdateDiscussionSessionRemoveStatus(String userJid, int category, int removeStatus) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("remove", removeStatus);
        String selection = "cm_owner='" + loginUserName() + "' AND cm_jid='" + userJid(userJid) + "' AND cm_category=" + category;
        int result = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, contentValues, selection, null);
        return result > 0;
    }

    public boolean updateDiscussionSessionRoomName(String userJid, String roomName) {
        ContentValues contentValues = new ContentValues();
        // Renames every row of this room for the owner, and returns false when no row matched.
        contentValues.put("roomName", roomName);
        String selection = "cm_owner='" + loginUserName() + "' AND cm_jid='" + userJid(userJid) + "'";
        int result = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, contentValues, selection, null);
        return result > 0;
    }

    /**
     * 更新消息状态
     */
    public boolean setMessageStatusByMsgId(String messageId, int chatType, int status) {
        // chatType 为 2 时是群聊消息
        if(chatType == 2) {
            return setDiscussionMessageStatusByMsgId(messageId, status);
        }
        else {
            return setFriendsMessageStatusByMsgId(messageId, status);
        }
    }

    /**
     * Updates through CONTENT_URI_STATUS rather than CONTENT_URI. The value written to cm_status
     * decides whether the unread counts, which match cm_status '1', include the row.
     */
    public boolean setFriendsMessageStatusByMsgId(String messageId, int status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("cm_status", status);
        String selection = "cm_owner='" + loginUserName() + "' AND _id=" + sqlLiteral(messageId);
        int result = mContentResolver.update(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues, selection, null);
        return result > 0;
    }

    public boolean setDiscussionMessageStatusByMsgId(String messageId, int status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("cm_status", status);
        String selection = "cm_owner='" + loginUserName() + "' AND _id=" + sqlLiteral(messageId);
        int result = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_STATUS, contentValues, selection, null);
        return result > 0;
    }

    public List<SEIMRoomInfo> queryDiscussionInfoByRoomId(String roomId) {
        // roomId is escaped with sqlLiteral, while roomOwner is matched against the encrypted
        // login name; the rows are turned into objects by
        // SEIMDiscussionManager.parseDiscussionCursor.
        String selection = "roomOwner='" + loginUserName() + "' AND roomId=" + sqlLiteral(roomId);
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, null, selection, null, null);
        return SEIMDiscussionManager.parseDiscussionCursor(cursor);
    }

    /**
     * Static so that other managers can reuse it. A null cursor yields an empty list; otherwise
     * every row becomes one SEIMMessage and the cursor is closed after the loop. Encrypted text
     * columns are decrypted with AESUtil.decryptPassword, while ids, statuses and file fields are
     * read as stored.
     */
    public static List<SEIMMessage> parseCursor(Cursor cursor) {
        List<SEIMMessage> messages = new ArrayList<SEIMMessage>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                SEIMMessage messageBean = new SEIMMessage();
                messageBean.messageId = cursor.getString(cursor.getColumnIndex("_id"));
                messageBean.cmOwner = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("cm_owner")));
                messageBean.cmJid = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("cm_jid")));

                // cm_user_jid may be NULL, so it is checked before decrypting; a NULL leaves the
                // field at its default.
                if (!cursor.isNull(cursor.getColumnIndex("cm_user_jid"))) {
                    messageBean.cmUserJid = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("cm_user_jid")));
                }

                messageBean.sendtime = cursor.getString(cursor.getColumnIndex("sendtime"));
                messageBean.cmCategory = cursor.getInt(cursor.getColumnIndex("cm_category"));
                // The meaning of param_1 to param_5 depends on cm_type, so the branches below read
                // the same columns into different fields.
                int cmType = cursor.getInt(cursor.getColumnIndex("cm_type"));
                messageBean.cmType = cmType;
                // 位置消息
                if (cmType == 13) {
                    messageBean.city = cursor.getString(cursor.getColumnIndex("param_1"));
                    messageBean.street = cursor.getString(cursor.getColumnIndex("param_2"));
                    messageBean.building = cursor.getString(cursor.getColumnIndex("param_3"));
                    String param4Value = cursor.getString(cursor.getColumnIndex("param_4"));
                    String param5Value = cursor.getString(cursor.getColumnIndex("param_5"));

                    // An empty coordinate becomes 0; otherwise the text is parsed with
                    // Double.parseDouble.
                    messageBean.longitude = (!TextUtils.isEmpty(param4Value)) ? Double.parseDouble(param4Value) : 0;
                    messageBean.latitude = (!TextUtils.isEmpty(param5Value)) ? Double.parseDouble(param5Value) : 0;

                }
                // 链接消息
                else if (cmType == 14) {
                    messageBean.linkImageUrl = cursor.getString(cursor.getColumnIndex("param_1"));
                    messageBean.linkTitle = cursor.getString(cursor.getColumnIndex("param_2"));
                    messageBean.linkDes = cursor.getString(cursor.getColumnIndex("param_3"));
                    messageBean.linkUrl = cursor.getString(cursor.getColumnIndex("param_4"));
                }
                // 命令消息
                else if (cmType == 15) {
                    messageBean.commandTitle = cursor.getString(cursor.getColumnIndex("param_1"));
                    messageBean.commandDescription =cursor.getString(cursor.getColumnIndex("param_2"));
                    messageBean.commandRef = cursor.getString(cursor.getColumnIndex("param_3"));
                    messageBean.commandOperation = cursor.getString(cursor.getColumnIndex("param_4"));
                }
                // 扩展消息
                else if (cmType == 16) {
                    messageBean.extentionStr = cursor.getString(cursor.getColumnIndex("param_1"));
                }
                // 图片消息
                else if (cmType == 2) {
                    // Width and height are read from param_1 and param_2 as ints, and param_5 is
                    // copied into extentionStr further down for this type.
                    messageBean.imgWidth = cursor.getInt(cursor.getColumnIndex("param_1"));
                    messageBean.imgHeight = cursor.getInt(cursor.getColumnIndex("param_2"));
                }
                // 语音消息
                else if (cmType == 3) {
                    messageBean.voiceLength = cursor.getString(cursor.getColumnIndex("param_1"));
                }

                messageBean.extra = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("extra")));
                messageBean.cmBody = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("cm_body")));
                messageBean.cmSubject = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("cm_subject")));
                messageBean.inviteType = cursor.getInt(cursor.getColumnIndex("inviteType"));
                messageBean.inviteExtra = cursor.getString(cursor.getColumnIndex("invite_extra"));
                messageBean.inviteTimeStamp = cursor.getString(cursor.getColumnIndex("invite_timestamp"));
                messageBean.inviteStatus = cursor.getInt(cursor.getColumnIndex("inviteStatus"));
                messageBean.cmStatus = cursor.getInt(cursor.getColumnIndex("cm_status"));
                messageBean.cmDirection = cursor.getInt(cursor.getColumnIndex("cm_direction"));
                messageBean.cmSentStatus = cursor.getInt(cursor.getColumnIndex("cm_sent_status"));
                messageBean.cmDeliveryStatus = cursor.getInt(cursor.getColumnIndex("cm_delivery_status"));
                messageBean.cmPacketid = cursor.getString(cursor.getColumnIndex("cm_packetid"));
                messageBean.friendNickName = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("friendNickName")));
                messageBean.removed = cursor.getInt(cursor.getColumnIndex("remove"));

                if (!cursor.isNull(cursor.getColumnIndex("roomName"))) {
                    messageBean.roomName = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("roomName")));
                }

                if (!cursor.isNull(cursor.getColumnIndex("isPersistent"))) {
                    String persistent = cursor.getString(cursor.getColumnIndex("isPersistent"));
                    // Accepts "1" or "true" in any case as true, and "0" or "false" as false; any
                    // other text leaves isPersistent at its default.
                    if (!TextUtils.isEmpty(persistent)) {
                        if ("1".equals(persistent)) {
                            messageBean.isPersistent = true;
                        }
                        else if ("0".equals(persistent)) {
                            messageBean.isPersistent = false;
                        }
                        else if (String.valueOf(Boolean.TRUE).equalsIgnoreCase(persistent)) {
                            messageBean.isPersistent = true;
                        }
                        else if (String.valueOf(Boolean.FALSE).equalsIgnoreCase(persistent)) {
                            messageBean.isPersistent = false;
                        }
                    }
                }

                // A NULL unread column leaves unRead at its default.
                if (!cursor.isNull(cursor.getColumnIndex("unread"))) {
                    messageBean.unRead = cursor.getInt(cursor.getColumnIndex("unread"));
                }

                messageBean.name = cursor.getString(cursor.getColumnIndex("file_name"));                                   // 文件名称
                messageBean.mimeType = cursor.getString(cursor.getColumnIndex("file_mimeType"));                          // MIME类型
                messageBean.fileSize = cursor.getLong(cursor.getColumnIndex("file_fileSize"));                                 // 文件大小
                messageBean.thumbnailSize = cursor.getLong(cursor.getColumnIndex("file_thumbnailSize"));                  // 文件缩略图大小
                messageBean.path = cursor.getString(cursor.getColumnIndex("file_path"));                                   // 文件路径
                messageBean.fileLocalPath = cursor.getString(cursor.getColumnIndex("file_fileLocalPath"));                  // 文件本地路径
                messageBean.thumbnailFileLocalPath = cursor.getString(cursor.getColumnIndex("file_thumbnail_fileLocalPath"));      // 缩略图本地路径
                messageBean.hash = cursor.getString(cursor.getColumnIndex("file_hash"));                                   // 文件hash值
                messageBean.date = cursor.getString(cursor.getColumnIndex("file_date"));                                   // 文件日期
                messageBean.desc = cursor.getString(cursor.getColumnIndex("file_desc"));                                   // 文件描述
                String offlineValue = cursor.getString(cursor.getColumnIndex("file_offline"));                   // 是否离线
                // Only the exact string "true" gives TRUE; "TRUE", "1", empty or null give FALSE.
                // The same rule applies to createThumbnail below.
                messageBean.offline = (TextUtils.isEmpty(offlineValue) || !Boolean.TRUE.toString().equals(offlineValue)) ? Boolean.FALSE : Boolean.TRUE;
                String createThumbnailValue = cursor.getString(cursor.getColumnIndex("file_createThumbnail"));            // 是否需要缩略图
                messageBean.createThumbnail = (TextUtils.isEmpty(createThumbnailValue) || !Boolean.TRUE.toString().equals(createThumbnailValue)) ? Boolean.FALSE : Boolean.TRUE;
                messageBean.key = cursor.getString(cursor.getColumnIndex("file_key"));                                     // 文件key
                messageBean.key2 = cursor.getString(cursor.getColumnIndex("file_key2"));                                   // 文件key2
                messageBean.uploadURL = cursor.getString(cursor.getColumnIndex("file_uploadURL"));                        // 上传地址
                messageBean.downloadURL = cursor.getString(cursor.getColumnIndex("file_downloadURLL"));                      // 下载地址
                String statusValue = cursor.getString(cursor.getColumnIndex("file_status"));                                // 文件状态
                // The stored status text is mapped to the enum by
                // SEIMFileTransferInfo.Status.getStatus.
                messageBean.status = SEIMFileTransferInfo.Status.getStatus(statusValue);
                messageBean.errorInfo = cursor.getString(cursor.getColumnIndex("file_errorInfo"));                        // 错误信息

                // For cm_type 5, 2, 12 and 3, param_5 is copied into extentionStr after the type
                // branches. Type 16 sets extentionStr from param_1 above and is not overwritten
                // here.
                if (cmType == 5 || cmType == 2 || cmType == 12 || cmType == 3) {
                    String param5Value = cursor.getString(cursor.getColumnIndex("param_5"));
                    messageBean.extentionStr = param5Value;
                }

                messageBean.text = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("extra_text")));
                messages.add(messageBean);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Returns 0 for a null cursor or when getCount throws. The finally block closes every non-null
     * cursor, including on the early return.
     */
    public static int getCursorCount(Cursor cursor) {
        int count = 0;
        if (cursor != null) {
            try {
                count = cursor.getCount();
            } catch (Exception e) {
                return count;
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    private String loginUserName() {
        // Read and encrypted on each call, so a change to the loginUserName property affects the
        // next query without rebuilding the manager. Every selection uses this encrypted value for
        // cm_owner or roomOwner.
        String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
        return AESUtil.encryptPassword(loginUserName);
    }

    private String userJid(String userJid) {
        return AESUtil.encryptPassword(userJid);
    }

    private static String sqlLiteral(String value) {
        // String.valueOf turns null into the text "null" before escaping, so a null id matches
        // only a row whose value is that text.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructed the manager. All callbacks and the VCardMemoryCache writes in case 49 run on
     * that thread.
     */
    private Handler messageManagerHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Each what value matches the code set by one worker thread and is passed back as the
            // callback's first argument; when no callback is set, the result is dropped.
            switch (msg.what) {
                case 4:
                    if (sessionMsgListCallback != null) {
                        sessionMsgListCallback.response(4, msg.obj);
                    }
                    break;
                case 9:
                    if (queryMsgByTypeAndKeywordCallback != null) {
                        queryMsgByTypeAndKeywordCallback.response(9, msg.obj);
                    }
                    break;
                case 17:
                    if (queryMsgByKeywordCallback != null) {
                        queryMsgByKeywordCallback.response(17, msg.obj);
                    }
                    break;
                case 49:
                    // The unchecked cast relies on the sync thread posting a Map<String, VCard>
                    // under 49.
                    Map<String, VCard> vcardMap = (Map<String, VCard>) msg.obj;
                    if (vcardMap != null && vcardMap.size() > 0) {
                        for (String key : vcardMap.keySet()) {
                            VCard vCard = vcardMap.get(key);
                            // Each Smack VCard is converted with SEIMVCard.convertToSEIMVCard
                            // before caching; an existing entry for the same jid is replaced.
                            VCardMemoryCache.getInstance().put(key, SEIMVCard.convertToSEIMVCard(vCard));
                        }
                    }

                    if (syncVCardBeforeQueryMessageCallback != null) {
                        // Reports true even when the map is empty, so true means the sync
                        // finished, not that any card loaded.
                        syncVCardBeforeQueryMessageCallback.response(49, true);
                    }
                    break;
                case 66:
                    if (queryUnReadMessageByLoadSizeCallback != null) {
                        queryUnReadMessageByLoadSizeCallback.response(66, msg.obj);
                    }
                    break;
                case 67:
                    if (queryUnReadMessageByLimitedCallback != null) {
                        queryUnReadMessageByLimitedCallback.response(67, msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void finalize() throws Throwable {
        // Only logs when the instance is collected, for example after release() once no thread
        // still references it.
        Log4j.debug("--- SEIMMessageManager has been collected by GC");
        super.finalize();
    }
}
