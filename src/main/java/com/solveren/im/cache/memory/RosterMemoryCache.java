/*
 * Keeps roster groups in memory under string keys, in one shared instance backed by a synchronized
 * HashMap. The two list readers take a snapshot of the keys, look up each group, and pass it to
 * reFileData before returning it. reFileData changes each group's users in place, using presence
 * from PresenceMemoryCache and vCards from VCardMemoryCache, and recounts how many users are
 * online. Callers therefore receive the cached SEIMGroup objects themselves, freshly updated, not
 * copies.
 */
package com.solveren.im.cache.memory;

import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.entry.SEIMGroup;
import com.solveren.im.entry.SEIMPresence;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.entry.SEIMVCard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;

/**
 * 用于缓存存储获取好友分组具体信息
 */
public class RosterMemoryCache implements MemoryCacheAware<String, SEIMGroup> {

    /**
     * Each single call on the wrapper is atomic, but iterating its views needs a manual lock on
     * the map. keys() takes that lock.
     */
    private Map<String, SEIMGroup> rosterMap = Collections.synchronizedMap(new HashMap<String, SEIMGroup>());

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static RosterMemoryCache rosterMemoryCache = new RosterMemoryCache();

    /**
     * 保证单例，只生成一个实例对象
     */
    public synchronized static RosterMemoryCache getInstance() {
        return rosterMemoryCache;
    }

    /**
     * 获取所有的好友分组，无分组时返回null
     */
    public synchronized List<SEIMGroup> getRosterEntries() {
        // Returns null, not an empty list, when no keys exist. getAllContactList returns an empty
        // list instead.
        List<SEIMGroup> groups = null;
        Collection<String> keys = keys();

        if (keys.size() > 0) {
            groups = new ArrayList<SEIMGroup>();

            for (String key : keys) {
                // A key in the snapshot may have been removed since the copy was made, so get can
                // return null here.
                SEIMGroup group = get(key);
                if (null != group) {
                    // The method lock is on this cache, not on rosterMap, so put and remove from
                    // other threads can still run during this loop.
                    reFileData(group);
                    groups.add(group);
                }
            }
        }
        return groups;
    }


    public synchronized List<SEIMUserInfo> getAllContactList() {
        Log4j.debug("~~~ getAllContactList from cache");
        // Users are appended group by group with no de-duplication, so a user listed in two groups
        // appears twice.
        List<SEIMUserInfo> contacts = new ArrayList<SEIMUserInfo>();
        Collection<String> keys = keys();
        if (keys.size() > 0) {
            for (String key : keys) {
                SEIMGroup group = get(key);
                if (null != group) {
                    reFileData(group);
                    contacts.addAll(group.userInfos);
                }
            }
        }

        Log4j.debug("the number of friends a total of " + contacts.size() + " people");
        return contacts;
    }

    /**
     * 填充分组内用户的在线状态、名称及名片信息，并统计在线人数
     */
    public void reFileData(SEIMGroup group) {
        // A null or empty group is left untouched, including its previous onlineUserCount.
        if (group != null && group.userInfos != null && group.userInfos.size() > 0) {
            int onlineCount = 0;
            for (SEIMUserInfo userInfo : group.userInfos) {
                //获取用户信息对应的在线状态
                SEIMPresence presence = PresenceMemoryCache.getInstance().get(userInfo.userJid);
                if (presence != null) {
                    userInfo.presence = presence.presence;
                    // Only the "available" type counts as online. An empty mode is replaced with
                    // "available", so presence "available" with mode "" gives mode "available" and
                    // adds one to the count.
                    if (Presence.Type.available.name().equals(presence.presence)) {
                        ++onlineCount;
                        userInfo.mode = presence.mode;
                        if (TextUtils.isEmpty(userInfo.mode)) {
                            userInfo.mode = Presence.Type.available.name();
                        }
                    }
                    // Copied for every cached presence, whether or not the user is available.
                    userInfo.identityName = presence.identityName;
                } else {//缓存中没有在线状态，当作离线处理
                    userInfo.presence = Presence.Type.unavailable.name();
                    userInfo.mode = "";
                    userInfo.identityName = "";
                }
                //缓存中获取用户vcard信息
                SEIMVCard vCard = VCardMemoryCache.getInstance().get(userInfo.userJid);
                if (vCard != null) {
                    userInfo.imVCard = vCard;
                    // A remark name takes priority and is never overwritten. Otherwise nickName is
                    // used, then firstName, and if both are empty userName keeps its earlier
                    // value.
                    if (TextUtils.isEmpty(userInfo.remarkName)) {
                        if (!TextUtils.isEmpty(vCard.nickName)) {
                            userInfo.userName = vCard.nickName;
                        } else if (!TextUtils.isEmpty(vCard.firstName)) {
                            userInfo.userName = vCard.firstName;
                        }
                    }
                }
                Log4j.debug(userInfo.toString());
            }
            // The count is replaced on every call, not added to. For example, three users with two
            // available gives 2.
            group.onlineUserCount = onlineCount;
        }
    }


    @Override
    public boolean put(String key, SEIMGroup value) {
        // A value already stored under the key is replaced, and the method always returns true.
        rosterMap.put(key, value);
        return true;
    }

    @Override
    public SEIMGroup get(String key) {
        return rosterMap.get(key);
    }

    @Override
    public void remove(String key) {
        // Removing a key that is absent has no effect.
        if (rosterMap.containsKey(key))
            rosterMap.remove(key);
    }

    @Override
    public Collection<String> keys() {
        // Returns a copy, so callers can iterate it without holding the lock and without seeing
        // later changes.
        synchronized (rosterMap) {
            return new HashSet<String>(rosterMap.keySet());
        }
    }

    @Override
    public void clear() {
        rosterMap.clear();
    }

}
