/*
 * Holds presence status strings and, in statusMsgMap, display text for each one; the map is filled
 * once in the static block when the class loads.
 */
package com.solveren.im.enumm;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class PresenceStatus {

    /**
     * Keys are the status strings and values are display text; AVAILABLE is never put, so
     * get(AVAILABLE) returns null.
     */
    public static Map<String, String> statusMsgMap = new HashMap<String, String>();

    /** 在线 */
    public static final String ONLINE = "online";
    /** 空闲(Q我吧)*/
    public static final String CHAT = "chat";
    /** 离开 */
    public static final String AWAY = "away";
    /** 忙碌 */
    public static final String XA = "xa";
    /** 请勿打扰 */
    public static final String DND = "dnd";
    /** 离线 */
    public static final String OFFLINE = "unavailable";
    public static final String UNAVAILABLE = "unavailable";
    public static final String AVAILABLE = "available";

    static {
        statusMsgMap.put(ONLINE, "在线");
        statusMsgMap.put(CHAT, "空闲(Q我吧)");
        statusMsgMap.put(AWAY, "离开");
        statusMsgMap.put(XA, "忙碌");
        statusMsgMap.put(DND, "请勿打扰");
        // OFFLINE and UNAVAILABLE hold the same string, so this one entry answers lookups by
        // either constant.
        statusMsgMap.put(OFFLINE, "离线");
    }
}
