/*
 * Holds the parsed parts of a server reply to a command message. The static helpers split
 * comma-joined jid lists and pair them with presence lists position by position.
 */
package com.solveren.im.entry;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述：服务器对指令消息（mucmgr）的回复
 */
public class SEIMCommandInfo {

    public String command;

    public String[] userJID;

    public String roomJID;

    public String status;

    /**
     * userJid -> presence
     */
    public Map<String, String> presence;

    public String errorInfo;

    /**
     * 按逗号拆分（指令消息中的多个jid以逗号相连）
     */
    public static String[] spliteByFH(String value) {
        // Empty or null input gives an empty array rather than an array with one empty element.
        return TextUtils.isEmpty(value) ? new String[0] : value.split(",");
    }

    /**
     * 把逗号相连的jid与同样相连的在线状态逐个对应
     */
    public static Map<String, String> getPresenceMap(String userJIDs, String presences) {
        Map<String, String> map = new HashMap<String, String>();
        String[] jids = spliteByFH(userJIDs);
        String[] values = spliteByFH(presences);
        // Pairing stops at the shorter list; for example, "a,b,c" with "on,off" gives a to on and
        // b to off. A repeated jid keeps its last value.
        for (int i = 0; i < jids.length && i < values.length; i++) {
            map.put(jids[i], values[i]);
        }
        return map;
    }
}
