/*
 * Keeps in-memory contact caches in step with the XMPP roster held by Smack, and offers roster,
 * remark and vCard operations to SDK callers. registerListener attaches roster listeners whose
 * events rebuild the cached groups, user infos, presences and vCards. syncXmppRosterInfo forces a
 * reload that fills the caches through the loaded listener. Public operations run blocking Smack
 * calls on new threads and post their results as Messages to rosterManagerHandler, which passes
 * each one to the callback stored in a per-operation field. Roster-based operations fail or do
 * nothing until registerListener has set mRoster from a live connection, and release detaches the
 * listeners and drops the single instance.
 */
package com.solveren.im.module;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMException;
import com.solveren.im.SEIMSdk;
import com.solveren.im.cache.memory.PresenceMemoryCache;
import com.solveren.im.cache.memory.RosterMemoryCache;
import com.solveren.im.cache.memory.RosterUserInfoMemoryCache;
import com.solveren.im.cache.memory.UserGroupMapCache;
import com.solveren.im.cache.memory.VCardMemoryCache;
import com.solveren.im.entry.SEIMGroup;
import com.solveren.im.entry.SEIMPresence;
import com.solveren.im.entry.SEIMRosterEntry;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.entry.SEIMVCard;
import com.solveren.im.service.SEIMService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

/**
 * <p>
 * 通讯录的管理
 * Roster好友信息管理，分组，备注
 * </p>
 */
public class SEIMRosterManager {
    /**
     * 缓存单例对象
     */
    private static SEIMRosterManager seIMRosterManager;
    /**
     * 当前上下文对象
     */
    private SEIMService seIMService;
    /**
     * Roster of the current connection, set by registerListener and nulled by release; worker
     * threads read it without locking, so they use whatever value it holds when they run.
     */
    private Roster mRoster;
    /**
     * Application listener told about roster adds, deletes and updates, and, throttled through
     * notifyChange, about presence changes; being public it can also be assigned without
     * setRosterListener.
     */
    public SEIMSdk.SEIMRosterListener rosterListener;
    /**
     * Smack listener installed on mRoster, kept so a later registerListener or release can remove
     * this exact instance before replacing or dropping it.
     */
    private RosterListener mRosterListener;
    private RosterLoadedListener mRosterLoadedListener;

    /**
     * Callback of the latest syncXmppRosterInfo call, answered with an ErrorCode when message what
     * 1 is handled.
     */
    private SEIMSdk.SEIMSyncRosterCallback syncRosterCallback;

    /**
     * Shared by queryRosterList (response code 1, group list) and queryAllContactList (response
     * code 2, user list), so both results go to whichever of the two methods was called last.
     */
    private SEIMSdk.SEIMOperationCallback operationCallback;
    /**
     * Each of these fields keeps only the most recent callback given to its operation, and a
     * result goes to whatever the field holds when the message is handled; response codes are 40
     * vCard fetch, 41 vCard save, 50 friend check, 51 removal, 56 rename and 57 remark query.
     */
    private SEIMSdk.SEIMOperationCallback syncVCardCallback;
    private SEIMSdk.SEIMOperationCallback saveVCardCallback;
    private SEIMSdk.SEIMOperationCallback isFriendsCheckCallback;
    private SEIMSdk.SEIMOperationCallback removeRosterUserCallback;
    private SEIMSdk.SEIMOperationCallback renameRosterItemCallback;
    private SEIMSdk.SEIMOperationCallback queryRosterEntryNameCallback;

    /**
     * Message codes for work posted to rosterManagerHandler; the codes 40, 41, 50, 51, 56 and 57
     * appear as literals in both the worker threads and the switch, so any new code must differ
     * from both sets.
     */
    private final int HANDLER_SYNC_ROSTER_LIST = 1;
    private final int HANDLER_QUERY_ROSTER_LIST = 2;
    private final int HANDLER_SYNC_VCARD_LIST = 3;
    private final int HANDLER_QUERY_ALLCONTACT_LIST = 4;

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the singleton; every worker thread posts here, which makes all callbacks and the
     * vCard cache writes of case 3 run on that one thread.
     */
    private Handler rosterManagerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case HANDLER_SYNC_ROSTER_LIST:
                    if(syncRosterCallback != null){
                        // The worker always sets obj to FAIL or SUCCESS before sending, so this
                        // cast only ever sees an ErrorCode.
                        final SEIMSdk.SEIMSyncRosterCallback.ErrorCode errorCode = (SEIMSdk.SEIMSyncRosterCallback.ErrorCode) msg.obj;
                        syncRosterCallback.response(errorCode);
                    }
                    break;

                case HANDLER_QUERY_ROSTER_LIST:
                    if (operationCallback != null) {
                        operationCallback.response(1, msg.obj);
                    }
                    break;

                // The cache key is the requested contact jid. The old entry is removed first and
                // then replaced with the converted copy.
                case HANDLER_SYNC_VCARD_LIST: {
                    VCard vCard = (VCard) msg.obj;
                    // A null VCard means loadVCard caught an error, so the card already cached for
                    // this jid is kept rather than cleared.
                    if (vCard != null) {
                        final SEIMVCard imVCard = SEIMVCard.convertToSEIMVCard(vCard);
                        // The jid travels in the message bundle because obj already carries the
                        // VCard.
                        String cardJid = msg.getData().getString("jid");
                        VCardMemoryCache.getInstance().remove(cardJid);
                        VCardMemoryCache.getInstance().put(cardJid, imVCard);
                    }
                    break;
                }

                case HANDLER_QUERY_ALLCONTACT_LIST:
                    if (operationCallback != null) {
                        operationCallback.response(2, msg.obj);
                    }
                    break;
                case 56:
                    if (renameRosterItemCallback != null) {
                        renameRosterItemCallback.response(56, msg.obj);
                    }
                    break;

                case 57:
                    if (queryRosterEntryNameCallback != null) {
                        queryRosterEntryNameCallback.response(57, msg.obj);
                    }
                    break;
                case 40: {
                    // Unlike case 3, this result is converted and handed to the caller only;
                    // VCardMemoryCache is not updated, and a failed load reaches the callback as
                    // null.
                    VCard card = (VCard) msg.obj;
                    SEIMVCard imVCard = null;
                    if (card != null) {
                        imVCard = SEIMVCard.convertToSEIMVCard(card);
                    }
                    if (syncVCardCallback != null) {
                        syncVCardCallback.response(40, imVCard);
                    }
                    break;
                }
                case 41:
                    if (saveVCardCallback != null) {
                        // obj is true when saveVCard returned normally and false when it threw one
                        // of the caught exceptions.
                        saveVCardCallback.response(41, msg.obj);
                    }
                    break;
                case 50:
                    if (isFriendsCheckCallback != null) {
                        isFriendsCheckCallback.response(50, msg.obj);
                    }
                    break;
                case 51:
                    if (removeRosterUserCallback != null) {
                        removeRosterUserCallback.response(51, msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Separate handler used only to delay presence notifications; notifyChange cancels and reposts
     * its pending runnable.
     */
    private Handler callBackHandler = new Handler();
    /**
     * A single shared runnable instance, so removeCallbacks in notifyChange can find and cancel a
     * pending post.
     */
    private Runnable callBackOperation = new Runnable() {
        @Override
        public void run() {
            if (rosterListener != null) {
                rosterListener.presenceChanged();
            }
        }
    };

    private SEIMRosterManager(SEIMService seIMService) {
        this.seIMService = seIMService;
    }

    /**
     * Time of the last notifyChange call in milliseconds, not of the last delivered callback;
     * starting at 0 makes the first call fire immediately.
     */
    long lastCallback = 0;

    /**
     * 状态变化通知节流：距上次回调超过500ms立即回调，否则延迟200ms
     */
    private void notifyChange() {
        // Cancelling first keeps at most one delayed notification pending. Example: calls at 1000,
        // 1300 and 1400 ms give an immediate callback at 1000; the post from 1300 is replaced by
        // one from 1400 that fires near 1600; a call at 2000 is more than 500 ms after 1400 and
        // fires at once.
        callBackHandler.removeCallbacks(callBackOperation);
        long ts = System.currentTimeMillis();
        if (ts > lastCallback + 500) {
            // Runs directly on the calling thread rather than through callBackHandler.
            callBackOperation.run();
        } else {
            callBackHandler.postDelayed(callBackOperation, 200);
        }
        lastCallback = ts;
    }

    public void setRosterListener(SEIMSdk.SEIMRosterListener rosterListener) {
        this.rosterListener = rosterListener;
    }

    /**
     * The service argument is used only when no instance exists, meaning the first call or the
     * first call after release; later calls return the existing manager whatever is passed.
     */
    public static synchronized SEIMRosterManager getInstance(SEIMService seIMService) {
        if (seIMRosterManager == null) {
            seIMRosterManager = new SEIMRosterManager(seIMService);
        }
        return seIMRosterManager;
    }

    /**
     * Removes both Smack listeners before dropping the roster and clears the static instance, so
     * the next getInstance builds a fresh manager that needs registerListener again; worker
     * threads already started keep running and still post to this instance's handler.
     */
    public void release() {
        if (mRoster != null) {
            if (null != mRosterListener) {
                Log4j.debug("---SEIMService mXMPPConnection remove mRosterListener -----");
                mRoster.removeRosterListener(mRosterListener);
                mRosterListener = null;
            }
            if (null != mRosterLoadedListener) {
                Log4j.debug("---SEIMService mXMPPConnection remove mRosterLoadedListener -----");
                mRoster.removeRosterLoadedListener(mRosterLoadedListener);
                mRosterLoadedListener = null;
            }
            mRoster = null;
        }
        seIMRosterManager = null;
    }

    /**
     * 注册联系人监听
     *
     */
    public synchronized void registerListener() {
        // Without a connection it returns after only logging, so any previous roster and listeners
        // are left as they were.
        if (seIMService.getXmppConnection() == null) {
            Log4j.debug("---set registerRosterListener failed , XmppConnection is null---");
            return;
        }
        // Replaces mRoster with the roster of the current connection; the listener cleanup below
        // and all later roster operations use this object.
        mRoster = Roster.getInstanceFor(seIMService.getXmppConnection());
        if (mRoster == null) {
            Log4j.debug("---set registerRosterListener failed , mRoster is null---");
            return;
        }

        /**
         * RosterListener 当操作联系人时，产生动作的监听
         * RosterLoadedListener 同步规则的回调
         * */

        if (null != mRosterListener) {
            // Removing the previous listener before creating a new one keeps repeated
            // registerListener calls from delivering each event more than once.
            mRoster.removeRosterListener(mRosterListener);
            mRosterListener = null;
        }
        mRosterListener = new RosterListener() {
            /**
             * 添加联系人
             */
            @Override
            public void entriesAdded(Collection<String> entries) {
                Log4j.debug("---RosterListener entriesAdded , entries.size=" + entries.size() + "---entries=" + entries);
                // Each added jid rebuilds its whole group in the caches, then the app is told once
                // with the full collection.
                for (String invitesUserJid : entries) {
                    addToCache(invitesUserJid);
                }
                if (rosterListener != null) {
                    rosterListener.onChanged(SEIMSdk.SEIMRosterListener.ActionCode.ADD, entries);
                }
            }

            /**
             * 删除联系人，只是通知，实际上是从服务器上删除该联系人
             */
            @Override
            public void entriesDeleted(Collection<String> entries) {
                Log4j.debug("---RosterListener entriesDeleted , entries.size=" + entries.size() + ", entries=" + entries);
                // Clears the jid from the roster, presence, group-map, vCard and user-info caches
                // before the app is notified, so a listener that reads the caches no longer finds
                // it.
                for (String jid : entries) {
                    deleteCacheByJid(jid);
                }
                if (rosterListener != null) {
                    rosterListener.onChanged(SEIMSdk.SEIMRosterListener.ActionCode.DELETE, entries);
                }

            }

            /**
             * 更新联系人
             */
            @Override
            public void entriesUpdated(Collection<String> entries) {
                Log4j.debug("---RosterListener entriesUpdated , entries.size=" + entries.size() + ", entries=" + entries);

                // Updates reuse the add path, which also takes the jid out of its old cached group
                // when its group has changed.
                for (String userJid : entries) {
                    addToCache(userJid);
                }
                if (rosterListener != null) {
                    rosterListener.onChanged(SEIMSdk.SEIMRosterListener.ActionCode.UPDATE, entries);
                }
            }

            /**
             * 状态改变的回调，这里需要把状态缓存下来
             */
            @Override
            public void presenceChanged(Presence presence) {
                // from is a full jid: the part before the first slash is the bare jid used as
                // cache key and the rest is the resource, so alice@host/phone gives alice@host and
                // phone; without a slash the whole value is the key and identityName stays empty.
                String from = presence.getFrom();
                String _userJid = from;
                String identityName = "";
                if (_userJid.contains("/")) {
                    _userJid = _userJid.substring(0, _userJid.indexOf("/"));
                    identityName = from.substring(from.indexOf("/") + 1);
                }
                Log4j.debug("presenceChanged from=" + presence.getFrom() + ", mode=" + presence.getMode() + ", identityName=" + identityName + ", type=" + presence.getType().name() + ", status=" + presence.getStatus() + ", isWay=" + presence.isAway() + ", isAvailable=" + presence.isAvailable());

                SEIMPresence imPresence = new SEIMPresence();
                // Stores enum names, such as available or unavailable for the type, and an empty
                // string when there is no mode; the group builders compare against these names.
                imPresence.presence = presence.getType().name();
                imPresence.mode = presence.getMode() != null ? presence.getMode().name() : "";
                imPresence.identityName = identityName;
                PresenceMemoryCache.getInstance().put(_userJid, imPresence);
                // A vCard refresh starts only when the contact is available and filterPresence
                // accepts its mode.
                if (presence.isAvailable() && filterPresence(presence)) {
                    syncVCardInfo(_userJid);
                }
                // Presence bursts are throttled, so the app may get a single presenceChanged for
                // several stanzas.
                notifyChange();
            }
        };
        mRoster.addRosterListener(mRosterListener);
        Log4j.debug("---SEIMSdk addRosterListener success---");

        /**
         * 当一个同步动作被拉去后，服务器上的好友产生的监听事件，所有联系均会触发。
         * */
        if (null != mRosterLoadedListener) {
            mRoster.removeRosterLoadedListener(mRosterLoadedListener);
            mRosterLoadedListener = null;
        }
        // Fires after each roster load, including the one from reloadAndWait in
        // syncXmppRosterInfo, and rebuilds every group from the loaded roster.
        mRosterLoadedListener = new RosterLoadedListener() {
            @Override
            public void onRosterLoaded(Roster roster) {
                Log4j.debug("~~~ onRosterLoaded");
                addToCache(roster);
            }
        };
        mRoster.addRosterLoadedListener(mRosterLoadedListener);
        Log4j.debug("---SEIMSdk addRosterLoadedListener success---");

    }

    /**
     * Returns false for away, dnd, chat and xa, so the result is true only for the available mode
     * or when no mode is set.
     */
    private boolean filterPresence(Presence presence) {
        if (Presence.Mode.away == presence.getMode()) {
            return false;
        } else if (Presence.Mode.dnd == presence.getMode()) {
            return false;
        } else if (Presence.Mode.chat == presence.getMode()) {
            return false;
        } else if (Presence.Mode.xa == presence.getMode()) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * 设置当前用户的状态
     */
    public void setStatusFromConfig() {
        // Announces this account as available with mode available, status text equal to the type
        // name and priority 0; a NotConnectedException is only logged, so the caller gets no sign
        // of failure.
        Presence presence = new Presence(Presence.Type.available);
        // Mode.valueOf on the type name resolves to Mode.available, because both enums have a
        // constant of that name.
        Presence.Mode introspectiveMode = Presence.Mode.valueOf(Presence.Type.available.name());
        presence.setMode(introspectiveMode);
        presence.setStatus(Presence.Type.available.name());
        presence.setPriority(0);
        try {
            seIMService.getXmppConnection().sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {
            Log4j.printStackTrace(e);
        }
    }

    /**
     * 同步通讯录列表信息
     */
    public synchronized void syncXmppRosterInfo(SEIMSdk.SEIMSyncRosterCallback callback) {
        // The callback is stored before the thread starts; if a second call comes before the first
        // completes, both results go to the newer callback.
        syncRosterCallback = callback;
        Thread syncXmppRosterInfoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = rosterManagerHandler.obtainMessage();
                msg.what = HANDLER_SYNC_ROSTER_LIST;
                // Defaults to FAIL so that a missing roster or any caught exception still yields
                // exactly one callback.
                msg.obj = SEIMSdk.SEIMSyncRosterCallback.ErrorCode.FAIL;
                try {
                    Roster roster = mRoster;
                    if (roster != null) {
                        // Blocks until the server roster is loaded; the caches are rebuilt in the
                        // loaded listener, not here.
                        roster.reloadAndWait();
                        msg.obj = SEIMSdk.SEIMSyncRosterCallback.ErrorCode.SUCCESS;
                    }
                } catch (SmackException.NotLoggedInException e) {
                    Log4j.printStackTrace(e);
                } catch (SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                } catch (InterruptedException e) {
                    Log4j.printStackTrace(e);
                }
                rosterManagerHandler.sendMessage(msg);
            }
        });
        syncXmppRosterInfoThread.start();
    }


    /**
     * Rebuilds only the group that now holds this jid, and does nothing before registerListener
     * has set mRoster.
     */
    private void addToCache(String userid) {
        if (mRoster != null) {
            convertToRosterInfo(mRoster, userid);
        }
    }

    private void deleteCacheByJid(String jid) {
        RosterMemoryCache.getInstance().remove(jid);
        PresenceMemoryCache.getInstance().remove(jid);
        UserGroupMapCache.getInstance().remove(jid);
        VCardMemoryCache.getInstance().remove(jid);
        RosterUserInfoMemoryCache.getInstance().remove(jid);
    }

    /**
     * Full rebuild: every named group and the two unfiled groups are put into RosterMemoryCache
     * keyed by group name, replacing earlier group objects of the same name.
     */
    private void addToCache(Roster roster) {
        if (roster != null) {
            SEIMRosterEntry rosterInfo = convertToRosterInfo(roster);
            for (SEIMGroup group : rosterInfo.groups) {
                RosterMemoryCache.getInstance().put(group.groupName, group);
            }
        }
    }

    /**
     * Returns the name of the first group the iterator yields, or an empty string for an unfiled
     * entry; an entry in several groups is handled under that first group only.
     */
    private String getGroup(Collection<RosterGroup> groupNames) {
        String groupName = "";
        for (Iterator<RosterGroup> gIt = groupNames.iterator(); gIt.hasNext(); ) {
            RosterGroup group = gIt.next();
            groupName = group.getName();
            break;
        }
        return groupName;
    }

    private void convertToRosterInfo(Roster roster, String jid) {
        if (roster != null) {
            // Looks up the current entry for the jid; its first group decides which cached group
            // is rebuilt.
            RosterEntry rosterEntry = roster.getEntry(jid);
            String groupName = getGroup(rosterEntry.getGroups());
            // A group named block in any letter case is cached under a fixed display name, while
            // the raw name is still used to look up the Smack group below.
            String cacheGroupName = "block".equalsIgnoreCase(groupName) ? "黑名单" : groupName;
            Log4j.debug((TextUtils.isEmpty(groupName) ? "未分组用户:" : groupName + "组:") + jid);
            if (!TextUtils.isEmpty(groupName)) {
                // UserGroupMapCache remembers the cached group the jid was last put in; if that
                // differs from the new one, the jid is taken out of the old group's list so it
                // does not appear in two groups. Example: a jid moved from Work to Family is
                // removed from the cached Work group here and appears in Family when Family is
                // rebuilt below.
                String oldGroupName = UserGroupMapCache.getInstance().get(jid);
                if (!cacheGroupName.equals(oldGroupName)) {
                    SEIMGroup seimGroup = RosterMemoryCache.getInstance().get(oldGroupName);
                    if (seimGroup != null) {
                        List<SEIMUserInfo> userInfos = seimGroup.userInfos;
                        for (SEIMUserInfo seimUserInfo : userInfos) {
                            if (jid.equals(seimUserInfo.userJid)) {
                                Log4j.debug(jid + " 已从原来组=" + oldGroupName + ",移除");
                                // The break right after remove ends the loop, so the for-each
                                // iterator never advances over the changed list.
                                userInfos.remove(seimUserInfo);
                                break;
                            }
                        }
                    }
                }
            } else {
                // An entry that now has no group is removed from its old named group and its
                // mapping is cleared; doUnfiledEntries then maps it again to the friend or
                // stranger group.
                String oldGroupName = UserGroupMapCache.getInstance().get(jid);
                SEIMGroup seimGroup = RosterMemoryCache.getInstance().get(oldGroupName);
                if (seimGroup != null) {
                    List<SEIMUserInfo> userInfos = seimGroup.userInfos;
                    for (SEIMUserInfo seimUserInfo : userInfos) {
                        if (jid.equals(seimUserInfo.userJid)) {
                            Log4j.debug(jid + " 已从原来组=" + oldGroupName + ",移除");
                            userInfos.remove(seimUserInfo);
                            break;
                        }
                    }
                }
                UserGroupMapCache.getInstance().remove(jid);
            }
            if (TextUtils.isEmpty(groupName)) {
                // Passing null makes doUnfiledEntries write both unfiled groups straight into
                // RosterMemoryCache instead of collecting them.
                doUnfiledEntries(roster, null);
            } else {
                RosterGroup rosterGroup = roster.getGroup(groupName);
                if (rosterGroup == null) {
                    Log4j.debug("~~获取组信息失败~~");
                } else {
                    // The group is rebuilt from every entry Smack lists under it, not just the
                    // changed jid, and the new object replaces the cached one by name.
                    SEIMGroup group = new SEIMGroup();
                    group.groupName = cacheGroupName;
                    group.entrySize = rosterGroup.getEntryCount();
                    List<SEIMUserInfo> friendsUserInfos = new ArrayList<SEIMUserInfo>();
                    int onlineFriendsCount = 0;
                    Collection<RosterEntry> gpEntries = rosterGroup.getEntries();
                    Log4j.debug("\n\n--- 该所在组名有" + gpEntries.size() + "个成员");
                    if (gpEntries.size() > 0) {
                        for (RosterEntry entry : gpEntries) {
                            SEIMUserInfo userInfo = new SEIMUserInfo();
                            userInfo.userJid = entry.getUser();
                            UserGroupMapCache.getInstance().put(userInfo.userJid, group.groupName);
                            userInfo.userName = getName(entry);
                            userInfo.remarkName = entry.getName();
                            userInfo.entryTypeName = entry.getType().name();

                            // Only a cached presence of exactly available counts as online; any
                            // other cached type is stored as unavailable, and a contact with no
                            // cached presence is unavailable with an empty mode.
                            SEIMPresence imPresence = PresenceMemoryCache.getInstance().get(userInfo.userJid);
                            if (imPresence != null) {
                                String presence = imPresence.presence;
                                if (!Presence.Type.available.name().equals(presence)) {
                                    presence = Presence.Type.unavailable.name();
                                } else {
                                    onlineFriendsCount++;
                                }
                                userInfo.presence = presence;
                                userInfo.mode = imPresence.mode;
                            } else {
                                userInfo.presence = Presence.Type.unavailable.name();
                                userInfo.mode = "";
                            }
                            friendsUserInfos.add(userInfo);

                            RosterUserInfoMemoryCache.getInstance().put(userInfo.userJid, userInfo);
                        }
                    }
                    group.onlineUserCount = onlineFriendsCount;
                    group.userInfos.addAll(friendsUserInfos);
                    // onlineUserCount counts available members while entrySize is the entry count
                    // Smack reports for the group.
                    RosterMemoryCache.getInstance().put(group.groupName, group);
                }
            }

        }
    }

    /**
     * Unlike the single-jid path, this starts a vCard load for every grouped contact and returns
     * the groups instead of caching them; addToCache(Roster) does the caching.
     */
    private SEIMRosterEntry convertToRosterInfo(Roster roster) {
        SEIMRosterEntry rosterInfo = new SEIMRosterEntry();
        Log4j.debug("~~~ getAllContactList from service");
        Collection<RosterGroup> rosterGroups = roster.getGroups();
        for (RosterGroup gp : rosterGroups) {
            SEIMGroup group = new SEIMGroup();
            group.groupName = gp.getName();
            if ("block".equalsIgnoreCase(gp.getName())) {
                group.groupName = "黑名单";
            }
            group.entrySize = gp.getEntryCount();
            List<SEIMUserInfo> friendsUserInfos = new ArrayList<SEIMUserInfo>();
            int onlineFriendsCount = 0;
            Collection<RosterEntry> gpEntries = gp.getEntries();
            if (gpEntries.size() > 0) {
                for (RosterEntry entry : gpEntries) {
                    SEIMUserInfo userInfo = new SEIMUserInfo();
                    userInfo.userJid = entry.getUser();
                    UserGroupMapCache.getInstance().put(userInfo.userJid, group.groupName);
                    userInfo.userName = getName(entry);
                    userInfo.remarkName = entry.getName();
                    userInfo.entryTypeName = entry.getType().name();

                    SEIMPresence imPresence = PresenceMemoryCache.getInstance().get(userInfo.userJid);
                    if (imPresence != null) {
                        String presence = imPresence.presence;
                        if (!Presence.Type.available.name().equals(presence)) {
                            presence = Presence.Type.unavailable.name();
                        } else {
                            //online friends count
                            onlineFriendsCount++;
                        }
                        userInfo.presence = presence;
                        userInfo.mode = imPresence.mode;
                    } else {
                        userInfo.presence = Presence.Type.unavailable.name();
                        userInfo.mode = "";
                    }
                    // One background thread per contact; the handler stores each card in
                    // VCardMemoryCache as it arrives.
                    syncVCardInfo(userInfo.userJid);
                    friendsUserInfos.add(userInfo);
                    Log4j.debug(group.groupName + "组, " + userInfo.toString());

                    RosterUserInfoMemoryCache.getInstance().put(userInfo.userJid, userInfo);
                }
            }
            group.userInfos.addAll(friendsUserInfos);
            group.onlineUserCount = onlineFriendsCount;
            Log4j.debug("--- " + group.groupName + "组，人数:" + onlineFriendsCount + "/" + friendsUserInfos.size() + " ");
            rosterInfo.groups.add(group);
        }
        // The friend and stranger groups are appended after all named groups.
        doUnfiledEntries(roster, rosterInfo);
        return rosterInfo;
    }

    private void doUnfiledEntries(Roster roster, SEIMRosterEntry rosterInfo) {
        // Entries with no group are split by subscription: both makes a friend, and every other
        // subscription type makes a stranger.
        Collection<RosterEntry> unFiledRosterEntries = roster.getUnfiledEntries();
        // With no unfiled entries nothing is built or written, so previously cached friend and
        // stranger groups are left unchanged.
        if (unFiledRosterEntries.size() > 0) {
            int friendsCount = 0;
            int onlineFriendsCount = 0;
            SEIMGroup friendsGroup = new SEIMGroup();
            friendsGroup.groupName = SEIMGroup.GroupType.FRIEND.getMessage();
            List<SEIMUserInfo> friendsUserInfos = new ArrayList<SEIMUserInfo>();

            int strangerCount = 0;
            int onlineStrangerCount = 0;
            SEIMGroup strangerGroup = new SEIMGroup();
            strangerGroup.groupName = SEIMGroup.GroupType.NONE.getMessage();
            List<SEIMUserInfo> strangerUserInfos = new ArrayList<SEIMUserInfo>();

            // Entries whose local part equals the logged-in user name are skipped, so the
            // account's own entry never appears in either group or in the counts.
            String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
            for (RosterEntry entry : unFiledRosterEntries) {
                SEIMUserInfo userInfo = new SEIMUserInfo();
                userInfo.userJid = entry.getUser();
                if (loginUserName.equals(XmppStringUtils.parseLocalpart(userInfo.userJid))) {
                    continue;
                }
                userInfo.userName = getName(entry);
                userInfo.remarkName = entry.getName();
                userInfo.entryTypeName = entry.getType().name();

                final SEIMPresence imPresence = PresenceMemoryCache.getInstance().get(userInfo.userJid);
                String presence = Presence.Type.unavailable.name();
                if (imPresence != null) {
                    // Here the cached presence is kept as it is and only an empty value becomes
                    // unavailable, whereas the named-group path turns every non-available value
                    // into unavailable.
                    presence = imPresence.presence;
                    if (TextUtils.isEmpty(presence)) {
                        presence = Presence.Type.unavailable.name();
                    }
                    userInfo.mode = imPresence.mode;
                } else {
                    userInfo.mode = "";
                }
                userInfo.presence = presence;

                StringBuilder stringBuilder = new StringBuilder("未分组-");
                if (RosterPacket.ItemType.both == entry.getType()) {
                    UserGroupMapCache.getInstance().put(userInfo.userJid, friendsGroup.groupName);
                    friendsUserInfos.add(userInfo);
                    syncVCardInfo(userInfo.userJid);
                    // Online counting ignores letter case, so both available and AVAILABLE count.
                    if (Presence.Type.available.name().equalsIgnoreCase(presence)) {
                        onlineFriendsCount++;
                    }
                    friendsCount++;
                    stringBuilder.append("好友, ");
                } else {
                    //strangers
                    UserGroupMapCache.getInstance().put(userInfo.userJid, strangerGroup.groupName);
                    strangerUserInfos.add(userInfo);
                    syncVCardInfo(userInfo.userJid);
                    if (Presence.Type.available.name().equalsIgnoreCase(presence)) {
                        onlineStrangerCount++;
                    }
                    strangerCount++;
                    stringBuilder.append("陌生人, ");
                }
                stringBuilder.append(userInfo.toString());
                Log4j.debug(stringBuilder.toString());

                RosterUserInfoMemoryCache.getInstance().put(userInfo.userJid, userInfo);
            }
            // entrySize is the number of entries actually added, after the own account was
            // skipped.
            friendsGroup.entrySize = friendsCount;
            Log4j.debug("\n--- 未分组-好友，人数:" + onlineFriendsCount + "/" + friendsUserInfos.size() + " ");
            friendsGroup.onlineUserCount = onlineFriendsCount;

            strangerGroup.entrySize = strangerCount;
            Log4j.debug("\n--- 未分组-陌生人，人数:" + onlineStrangerCount + "/" + strangerUserInfos.size() + " \n\n");
            strangerGroup.onlineUserCount = onlineStrangerCount;
            friendsGroup.userInfos.addAll(friendsUserInfos);
            strangerGroup.userInfos.addAll(strangerUserInfos);
            // A non-null rosterInfo collects the groups for a full rebuild, while null writes them
            // to the cache at once, as the single-jid path needs.
            if (rosterInfo != null) {
                rosterInfo.groups.add(friendsGroup);
                rosterInfo.groups.add(strangerGroup);
            } else {
                RosterMemoryCache.getInstance().put(friendsGroup.groupName, friendsGroup);
                RosterMemoryCache.getInstance().put(strangerGroup.groupName, strangerGroup);
            }
        }
    }

    /**
     * 备注名为空时，取jid的本地部分作为名字
     */
    private String getName(RosterEntry rosterEntry) {
        // Example: an entry bob@host with no remark is named bob; if the local part is empty, the
        // full jid is used instead.
        String name = rosterEntry.getName();
        if (name == null || name.length() <= 0) {

            name = XmppStringUtils.parseLocalpart(rosterEntry.getUser());
            name = name.length() > 0 ? name : rosterEntry.getUser();
        }
        return name;
    }

    /**
     * 修改联系人备注名称
     *
     * @param userJid 联系人jid
     * @param remark  备注
     */
    public boolean renameRosterItem(final String userJid, final String remark, SEIMSdk.SEIMOperationCallback callback) {
        // Stored even when the method returns false below, and in that case the callback is never
        // invoked.
        renameRosterItemCallback = callback;
        if (mRoster == null) {
            Log4j.debug("--- renameRosterItem failed , mRoster is null---");
            // false means no attempt was made; true only means the worker started, and the outcome
            // is sent later as a Boolean under code 56.
            return false;
        }
        Thread renameRosterItemThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = rosterManagerHandler.obtainMessage();
                msg.what = 56;
                msg.obj = false;
                RosterEntry rosterEntry = mRoster.getEntry(userJid);
                if (rosterEntry != null) {
                    try {
                        if (TextUtils.isEmpty(remark)) {
                            // A null or empty remark clears the roster name by sending an empty
                            // one.
                            rosterEntry.setName("");
                        } else {
                            rosterEntry.setName(remark);
                        }
                        // After a successful rename the whole roster is rebuilt into the caches,
                        // so remarkName and the derived userName change in every group.
                        addToCache(mRoster);
                        msg.obj = true;
                    } catch (SmackException.NotConnectedException e) {
                        Log4j.printStackTrace(e);
                    } catch (XMPPException.XMPPErrorException e) {
                        Log4j.printStackTrace(e);
                    } catch (SmackException.NoResponseException e) {
                        Log4j.printStackTrace(e);
                    }
                }
                rosterManagerHandler.sendMessage(msg);
            }
        });
        renameRosterItemThread.start();
        return true;
    }

    /**
     * 查询某条联系人备注是否存在
     */
    public void getRosterEntryName(final String userJid, SEIMSdk.SEIMOperationCallback callback) {
        // With no roster the callback is called synchronously on the caller's thread with an empty
        // string; otherwise it is answered later on the handler thread under code 57.
        queryRosterEntryNameCallback = callback;
        if (mRoster == null) {
            Log4j.debug("--- getRosterEntryName failed , mRoster is null---");
            if (callback != null) {
                callback.response(57, "");
            }
        } else {
            Thread queryRosterItemNameThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = rosterManagerHandler.obtainMessage();
                    msg.what = 57;
                    // An empty string is returned both for a missing entry and for an entry
                    // without a remark.
                    msg.obj = "";
                    RosterEntry rosterEntry = mRoster.getEntry(userJid);
                    if (rosterEntry != null) {
                        final String remark = rosterEntry.getName();
                        if (!TextUtils.isEmpty(remark)) {
                            msg.obj = remark;
                        }
                    }
                    rosterManagerHandler.sendMessage(msg);
                }
            });
            queryRosterItemNameThread.start();
        }
    }


    /**
     * 删除联系人
     *
     * @param userJid 凭借用户的jid 为条件删除
     */
    public boolean removeRosterUser(final String userJid, SEIMSdk.SEIMOperationCallback callback) {
        // Stored even when false is returned below, in which case the callback is never invoked; a
        // true return only means the removal thread started.
        removeRosterUserCallback = callback;
        if (mRoster == null) {
            Log4j.debug("--- removeRosterUser failed , mRoster is null---");
            return false;
        }
        Thread removeRosterUserThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = rosterManagerHandler.obtainMessage();
                msg.what = 51;
                msg.obj = false;
                try {
                    RosterEntry rosterEntry = mRoster.getEntry(userJid);
                    if (rosterEntry != null) {
                        // Only the server request is made here; the caches are cleared when the
                        // entriesDeleted listener reports the deletion.
                        mRoster.removeEntry(rosterEntry);
                        msg.obj = true;
                    }
                } catch (SmackException.NotLoggedInException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("--- removeRosterUser NotLoggedInException errorInfo=" + e.getLocalizedMessage());
                } catch (SmackException.NoResponseException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("--- removeRosterUser NoResponseException errorInfo=" + e.getLocalizedMessage());
                } catch (XMPPException.XMPPErrorException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("--- removeRosterUser XMPPErrorException errorInfo=" + e.getLocalizedMessage());
                } catch (SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("--- removeRosterUser NotConnectedException errorInfo=" + e.getLocalizedMessage());
                }
                rosterManagerHandler.sendMessage(msg);
            }
        });
        removeRosterUserThread.start();
        return true;
    }

    /**
     * vcard info sync
     */
    private synchronized void syncVCardInfo(final String jid) {
        // Skips without logging when not authenticated, leaving the cached card unchanged;
        // synchronized only serialises thread creation, and the loads themselves run concurrently.
        if (seIMService.isAuthenticated()) {
            Thread syncVCardThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = rosterManagerHandler.obtainMessage();
                    msg.what = HANDLER_SYNC_VCARD_LIST;
                    msg.getData().putString("jid", jid);
                    msg.obj = loadVCard(jid);
                    rosterManagerHandler.sendMessage(msg);
                }
            });
            syncVCardThread.start();
        }
    }

    public void syncVCardByJid(final String jid, SEIMSdk.SEIMOperationCallback callback) {
        syncVCardCallback = callback;
        // When not authenticated, the callback gets code 40 with null at once on the caller's
        // thread.
        if (!seIMService.isAuthenticated()) {
            Log4j.debug("~~~ sync vCard  authenticated is false");
            if (callback != null) {
                callback.response(40, null);
            }

        } else {
            Log4j.debug("~~~ sync vCard  jid=" + jid + "  begin ~~~");
            Thread syncVCardThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = rosterManagerHandler.obtainMessage();
                    msg.what = 40;
                    msg.obj = loadVCard(jid);
                    rosterManagerHandler.sendMessage(msg);
                }
            });
            syncVCardThread.start();
        }
    }

    /**
     * 加载用户vCard资料(V卡)
     *
     * @param userJid 联系人jid
     * @return VCard
     */
    private VCard loadVCard(String userJid) {
        // Returns null for any of the three caught exceptions, so callers treat null as a failed
        // load and never see the exception.
        VCard vCard = null;
        try {
            vCard = VCardManager.getInstanceFor(seIMService.getXmppConnection()).loadVCard(userJid);
        } catch (XMPPException.XMPPErrorException e) {
            Log4j.printStackTrace(e);
            Log4j.debug("~~~ sync vCard  XMPPErrorException userJid=" + userJid + "  errorInfo=" + e.getLocalizedMessage());
        } catch (SmackException.NoResponseException e) {
            Log4j.printStackTrace(e);
            Log4j.debug("~~~ sync vCard  NoResponseException userJid=" + userJid + "  errorInfo=" + e.getLocalizedMessage());
        } catch (SmackException.NotConnectedException e) {
            Log4j.printStackTrace(e);
            Log4j.debug("~~~ sync vCard  NotConnectedException userJid=" + userJid + "  errorInfo=" + e.getLocalizedMessage());
        }

        return vCard;
    }

    public void saveVCardByJid(final SEIMVCard imVCard, SEIMSdk.SEIMOperationCallback callback) {
        saveVCardCallback = callback;
        // Without authentication the callback receives false at once and nothing is sent.
        if (!seIMService.isAuthenticated()) {
            if (callback != null) {
                callback.response(41, false);
            }
        } else {
            Thread saveVCardThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log4j.debug("~~~ do save vCard  action ~~~~");
                    Message msg = rosterManagerHandler.obtainMessage();
                    msg.what = 41;
                    // Converts the app-side card back to a Smack VCard; VCardManager.saveVCard
                    // stores it as the logged-in account's own card.
                    VCard vCard = SEIMVCard.convertToVCard(imVCard);
                    try {
                        VCardManager.getInstanceFor(seIMService.getXmppConnection()).saveVCard(vCard);
                        msg.obj = true;
                    } catch (SmackException.NoResponseException e) {
                        Log4j.printStackTrace(e);
                        msg.obj = false;
                        Log4j.debug("~~~ save vCard  fail NoResponseException errorInfo=" + e.getLocalizedMessage());
                    } catch (XMPPException.XMPPErrorException e) {
                        Log4j.printStackTrace(e);
                        msg.obj = false;
                        Log4j.debug("~~~ save vCard  fail XMPPErrorException errorInfo=" + e.getLocalizedMessage());
                    } catch (SmackException.NotConnectedException e) {
                        Log4j.printStackTrace(e);
                        msg.obj = false;
                        Log4j.debug("~~~ save vCard  fail NotConnectedException errorInfo=" + e.getLocalizedMessage());
                    }
                    rosterManagerHandler.sendMessage(msg);
                }
            });
            saveVCardThread.start();
        }
    }

    /**
     * 查询所有分组信息,对一些异常情况未考虑，如网络中断
     *
     * @throws SEIMException
     */
    public void queryRosterList(SEIMSdk.SEIMOperationCallback callBack) throws SEIMException {
        this.operationCallback = callBack;
        Thread operationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads only the cache, so the result reflects the last roster load or listener
                // event and makes no network call.
                List<SEIMGroup> beanRosterEntries = RosterMemoryCache.getInstance().getRosterEntries();
                if ((beanRosterEntries != null && beanRosterEntries.size() == 0)) {
                }
                Message msg = rosterManagerHandler.obtainMessage();
                msg.what = HANDLER_QUERY_ROSTER_LIST;
                msg.obj = beanRosterEntries;
                rosterManagerHandler.sendMessage(msg);
            }
        });
        operationThread.start();
    }

    /**
     * 查询所有联系人的信息,对一些异常情况未考虑，如网络中断
     *
     * @throws SEIMException
     */
    public void queryAllContactList(SEIMSdk.SEIMOperationCallback callBack) throws SEIMException {
        this.operationCallback = callBack;
        Thread operationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Flattened contact list from the cache, answered with code 2 on the shared
                // operationCallback.
                List<SEIMUserInfo> beanUsers = RosterMemoryCache.getInstance().getAllContactList();
                if ((beanUsers != null && beanUsers.size() == 0)) {
                }
                Message msg = rosterManagerHandler.obtainMessage();
                msg.what = HANDLER_QUERY_ALLCONTACT_LIST;
                msg.obj = beanUsers;
                rosterManagerHandler.sendMessage(msg);
            }
        });
        operationThread.start();
    }

    /**
     * Always returns true; the answer comes as a Boolean under code 50, true only when the jid is
     * among the cached contacts with subscription both, and matching stops at the first user with
     * that jid.
     */
    public boolean isFriends(final String userJid, SEIMSdk.SEIMOperationCallback callBack) {
        this.isFriendsCheckCallback = callBack;
        Thread operationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = rosterManagerHandler.obtainMessage();
                msg.what = 50;
                msg.obj = false;
                List<SEIMUserInfo> beanUsers = RosterMemoryCache.getInstance().getAllContactList();
                if (beanUsers.size() > 0) {
                    for (SEIMUserInfo userInfo : beanUsers) {
                        if (userInfo.userJid.equals(userJid)) {
                            if (userInfo.entryTypeName.equals(RosterPacket.ItemType.both.name())) {
                                msg.obj = true;
                            }
                            break;
                        }
                    }
                }
                rosterManagerHandler.sendMessage(msg);
            }
        });
        operationThread.start();
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        Log4j.debug("--- SEIMRosterManager has been collected by GC");
        super.finalize();
    }
}
