/*
 * Models a contact group with its member list, and classifies a group's kind by a numeric code
 * through GroupType.
 */
package com.solveren.im.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：用户组（好友分组 对应管理列表上的 我的好友和黑名单）
 */
public class SEIMGroup {
    /**
     * 组id
     */
    public int gid;
    /**
     * 组名
     */
    public String groupName;
    /**
     * 在线用户数
     */
    public int onlineUserCount;
    /**
     * entrySize
     */
    public int entrySize;
    /**
     * 用户信息
     */
    public List<SEIMUserInfo> userInfos = new ArrayList<SEIMUserInfo>();

    public static enum GroupType {

        FRIEND(0, "我的好友"), NONE(1, "陌生人"), BLOCK(-1, "黑名单");

        // 成员变量
        private int code;
        private String msg;

        // 构造方法
        private GroupType(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        //get value
        public int getValue() {
            return code;
        }

        // getName
        public String getMessage() {
            return msg;
        }

        /**
         * Linear search by code. setValue(-1) returns BLOCK, while an unlisted code such as 5
         * falls back to FRIEND instead of null. Callers therefore never need a null check, but
         * they cannot detect an unknown code.
         */
        public static GroupType setValue(int value) {
            GroupType[] values = GroupType.values();
            for (GroupType obj : values) {
                if (value == obj.getValue()) {
                    return obj;
                }
            }
            // 未匹配时默认为好友
            return FRIEND;
        }

    }
}
