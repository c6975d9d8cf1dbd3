package com.solveren.im.entry;

import java.io.Serializable;

/**
 * Extends the file-transfer record with chat state, location, invite, command and link fields, so
 * one object can carry any of the message kinds the MSG_TYPE constants number. Categories are bit
 * flags: each MSG_CATEGORY value other than ALL is a distinct power of two, so several can be ORed
 * into one int. parseCategory turns such a mask into a comma-separated list of its flags.
 * containCategory returns true only when every bit of category is also set in filterCategory. For
 * example, filter 9 with category 8 passes, category 10 fails, and category 0 always passes. Both
 * methods are static and depend only on their arguments.
 */
public class SEIMMessage extends SEIMFileTransferInfo implements Serializable {

    /**
     * the message's category
     */
    public static final int MSG_CATEGORY_ALL = 0;
    public static final int MSG_CATEGORY_NOTIFICATION = 1;
    public static final int MSG_CATEGORY_TASK = 2;
    public static final int MSG_CATEGORY_ADD_FRIEND = 4;
    public static final int MSG_CATEGORY_CHAT_MSG = 8;
    public static final int MSG_CATEGORY_PUSH_MSG = 16;
    /**
     * A new category must take the next unused bit (64) and be added to parseCategory as well, or
     * that method will leave it out of its output.
     */
    public static final int MSG_CATEGORY_DISCUSSION_MSG = 32;

    /**
     * the message's status
     */
    public static final int MSG_STATUS_UNREAD = 1;
    public static final int MSG_STATUS_READ = 0;
    public static final int MSG_STATUS_REMOVED = 1;

    /**
     * the message's delivery status
     */
    public static final int MSG_DELIVERY_STATUS_UNREAD = 1;
    public static final int MSG_DELIVERY_STATUS_READ = 0;

    /**
     * the message's send status
     */
    public static final int MSG_SEND_STATUS_SEND = 0;
    public static final int MSG_SEND_STATUS_SENDING = 1;
    public static final int MSG_SEND_STATUS_FAIL = 2;

    /**
     * the message's direction
     */
    public static final int MSG_DIRECTION_RECEIVE = 0;
    public static final int MSG_DIRECTION_SEND = 1;

    /**
     * the invite message's status
     */
    public static final int MSG_INVITE_MSG_STATUS_ACCEPT = 0;
    public static final int MSG_INVITE_MSG_STATUS_REJECT = 1;
    public static final int MSG_INVITE_MSG_STATUS_UNHANDLER = 2;

    /**
     * the invite message's type of the operation
     */
    public static final int MSG_INVITE_MSG_TYPE_REQUEST = 0;
    public static final int MSG_INVITE_MSG_TYPE_ACCEPT = 1;
    public static final int MSG_INVITE_MSG_TYPE_REJECT = 2;

    /**
     * the message's body type
     */
    public static final int MSG_TYPE_TEXT = 1;
    public static final int MSG_TYPE_IMAGE = 2;
    public static final int MSG_TYPE_VOICE = 3;

    //音视频会话的提醒消息
    public static final int MSG_TYPE_AV_TIPS = 4;

    public static final int MSG_TYPE_FILE = 5;

    public static final int MSG_TYPE_MEMBER_JOIN = 6;
    public static final int MSG_TYPE_MEMBER_LEAVE = 7;
    public static final int MSG_TYPE_MEMBER_INVITE = 8;
    public static final int MSG_TYPE_ROOMINFO_CHANGE = 9;
    public static final int MSG_TYPE_NOTICE = 10;


    public static final int MSG_TYPE_KICK_MEMBER = 11;
    /**
     * video message type
     */
    public static final int MSG_TYPE_VIDEO = 12;
    public static final int MSG_TYPE_LOCATION = 13;
    public static final int MSG_TYPE_LINK = 14;
    public static final int MSG_TYPE_COMMAND = 15;
    public static final int MSG_TYPE_CUSTOM = 16;

    public String cmJid;
    public String cmSubject;
    public String cmOwner;
    public String cmBody;
    public String cmPacketid;
    public int cmStatus;
    public int cmType;
    public int cmDeliveryStatus;
    public int cmDirection;
    public int cmSentStatus;
    public String cmUserJid;
    /**
     * Coordinates default to 0.0, so an unset location cannot be told apart from a real 0.0 pair.
     */
    public double latitude;
    public double longitude;
    public String city;
    public String district;
    public String street;
    public String building;
    public String sendtime;
    public String receivetime;
    public int removed;
    public int unRead;

    public String inviteTimeStamp;
    public int inviteStatus;
    public int inviteType;
    public String inviteExtra;
    /**
     * 用户的好友状态
     */
    public int rosAvailable;

    public String commandOperation;
    public String commandRef;
    public String commandTitle;
    public String commandDescription;

    public String linkUrl;
    public String linkImageUrl;
    public String linkTitle;
    public String linkDes;

    /**
     * Fixed so serialized instances stay compatible when the class is recompiled; it is declared
     * separately from the parent's own serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 描述：解析消息的分组
     *
     * @param category
     * @return
     */
    public static String parseCategory(int category) {
        // Bits are checked from lowest to highest, so the output is always in ascending order.
        // Bits outside the six flags, such as 64, are ignored.
        StringBuffer categorys = new StringBuffer("");

        if ((category & MSG_CATEGORY_NOTIFICATION) == MSG_CATEGORY_NOTIFICATION) {
            categorys.append(MSG_CATEGORY_NOTIFICATION).append(",");
        }
        if ((category & MSG_CATEGORY_TASK) == MSG_CATEGORY_TASK) {
            categorys.append(MSG_CATEGORY_TASK).append(",");
        }
        if ((category & MSG_CATEGORY_ADD_FRIEND) == MSG_CATEGORY_ADD_FRIEND) {
            categorys.append(MSG_CATEGORY_ADD_FRIEND).append(",");
        }
        if ((category & MSG_CATEGORY_CHAT_MSG) == MSG_CATEGORY_CHAT_MSG) {
            categorys.append(MSG_CATEGORY_CHAT_MSG).append(",");
        }
        if ((category & MSG_CATEGORY_PUSH_MSG) == MSG_CATEGORY_PUSH_MSG) {
            categorys.append(MSG_CATEGORY_PUSH_MSG).append(",");
        }
        if ((category & MSG_CATEGORY_DISCUSSION_MSG) == MSG_CATEGORY_DISCUSSION_MSG) {
            categorys.append(MSG_CATEGORY_DISCUSSION_MSG).append(",");
        }

        String tmp = categorys.toString();

        // Drops the trailing comma. For example, category 9 (1|8) first builds "1,8," and returns
        // "1,8". A mask with no known bits, including 0, skips this step and returns the empty
        // string.
        if (categorys.length() > 0) {
            int i = categorys.lastIndexOf(",");
            tmp = categorys.substring(0, i);
        }

        return tmp;
    }

    /**
     * 描述：过滤符合条件的
     *
     * @param filterCategory
     * @param category
     * @return
     */
    public static boolean containCategory(int filterCategory, int category) {
        // 取交集
        return (filterCategory & category) == category;
    }
}
