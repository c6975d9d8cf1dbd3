/*
 * Holds the names that tie the app's SQLite schema to its content providers. For each of five
 * tables a nested class gives the provider authority, the table name, a base content URI, the
 * directory and item MIME types and the column names. DBHelper builds its CREATE TABLE statements
 * from these column constants, so every column exists under exactly the string the provider
 * clients use. The two message tables inherit one shared column set from SEIMMessageConfig and add
 * only their own URIs and extra columns. Each table class also builds per-row URIs that carry a
 * notify flag in the query string, and URIs with one property appended as a path segment.
 */
package com.solveren.im.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * <p/>
 * 文件描述：设置消息数据库的参数
 */
public class ProviderConfig {

    // 每次去10000条消息的Id
    public final static long MAX_NEWMESG_COUNT = 10000l;
    // 一次获取的消息条数
    public static final int NUMBER = 5;
    // 消息id的最大值
    public static final long MAX_MESG_INDEX = 100000000;

    /**
     * Describes the vcard table: its authority, URIs, MIME types and the profile columns stored
     * next to userJid and owner. Through BaseColumns it inherits _ID, the "_id" name that DBHelper
     * makes the INTEGER PRIMARY KEY of this table.
     */
    public static class SEIMVCardConfig implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + SEIMVCardConfig.VCARD_AUTHORITY + "/" + SEIMVCardConfig.VCARD_TABLE_NAME);

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory .
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solveren.vcard";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solveren.vcard";

        /**
         * The sugar part of the general Uri.
         */
        public static final String VCARD_AUTHORITY = "com.solveren.enen.provider.VCardProvider";
        public static final String VCARD_TABLE_NAME = "vcard";

        /**
         * The user jid
         */
        public static final String VC_USER_JID = "userJid";

        /**
         * The owner jid
         */
        public static final String VC_OWNER = "owner";

        /**
         * The object Name.
         */
        public static final String VC_FIRST_NAME = "firstName";
        /**
         * Each of these strings is used verbatim as a TEXT column name in the vcard table.
         * Renaming one changes the column only in newly created databases, because existing files
         * keep their schema until DATABASE_VERSION is raised.
         */
        public static final String VC_MIDDLE_NAME = "middleName";
        public static final String VC_LAST_NAME = "lastName";
        public static final String VC_NICK_NAME = "nickName";
        public static final String VC_AVATAR_URL = "avatarUrl";
        public static final String VC_TITLE = "title";
        public static final String VC_BDAY = "bday";
        public static final String VC_URL = "url";
        public static final String VC_SEX = "sex";
        public static final String VC_DESC = "desc";
        public static final String VC_MOBILE = "mobile";
        public static final String VC_EMAIL_HOME = "emailHome";
        public static final String VC_EMAIL_WORK = "emailWork";

        public static Uri getContentUri(long id, boolean notify) {
            // The id is not checked, so 0 or -1 simply becomes the path segment 0 or -1.
            Uri uri = Uri.parse("content://" + SEIMVCardConfig.VCARD_AUTHORITY + "/" + SEIMVCardConfig.VCARD_TABLE_NAME
                    + "/" + id + "?notify=" + notify);
            return uri;
        }

        /**
         * Appends property as one more path segment under contentUri. For example, CONTENT_URI
         * with "nickName" gives .../vcard/nickName. The result carries neither a row id nor the
         * notify parameter.
         */
        public static Uri getUriFor(Uri contentUri, String property) {
            return Uri.withAppendedPath(contentUri, property);
        }

        /**
         * Uses this table's CONTENT_URI as the base, so it always points at the vcard table.
         */
        public static Uri getUriFor(String property) {
            return getUriFor(CONTENT_URI, property);
        }
    }

    /**
     * 获取DiscussionInfo的基类配置类
     */
    public static class SEIMDiscussionConfig implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + SEIMDiscussionConfig.DISCUSSION_AUTHORITY + "/" + SEIMDiscussionConfig.DISCUSSION_TABLE_NAME);

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory .
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solveren.discussion";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solveren.discussion";

        /**
         * The sugar part of the general Uri.
         */
        public static final String DISCUSSION_AUTHORITY = "com.solveren.enen.provider.DiscussionProvider";
        /**
         * As in the vcard class, CONTENT_URI is built from this name and DISCUSSION_AUTHORITY
         * before their declarations. It stays correct only while both remain constant strings.
         */
        public static final String DISCUSSION_TABLE_NAME = "discussion";

        /**
         * The object Name.
         */
        public static final String DIS_ROOM_ID = "roomId";
        /**
         * DBHelper stores every one of these as TEXT except occupantsCount and membersCount, which
         * are INTEGER. The isNonanonymous, isMembersOnly, isPasswordProtected and isPersistent
         * flags are therefore read back as strings, not as numeric booleans.
         */
        public static final String DIS_ROOM_NAME = "roomName";
        public static final String DIS_DESCRIPTION = "description";
        public static final String DIS_ROOM_TYPE = "roomType";
        public static final String DIS_ROOM_TIME = "roomTime";
        public static final String DIS_SUBJECT = "subject";
        public static final String DIS_ROOM_OWNER = "roomOwner";
        public static final String DIS_IS_NONANONYMOUS = "isNonanonymous";
        public static final String DIS_IS_MEMBERSONLY = "isMembersOnly";
        public static final String DIS_IS_PASSWORDPROTECTED = "isPasswordProtected";
        public static final String DIS_IS_PERSISTENT = "isPersistent";
        public static final String DIS_ROOM_AVATAR = "roomAvatar";
        public static final String DIS_OCCUPANTSCOUNT = "occupantsCount";
        public static final String DIS_MEMBERSCOUNT = "membersCount";

        /**
         * Same shape as the vcard version. For example, id 3 with notify false yields
         * .../discussion/3?notify=false.
         */
        public static Uri getContentUri(long id, boolean notify) {
            Uri uri = Uri.parse("content://" + SEIMDiscussionConfig.DISCUSSION_AUTHORITY + "/" + SEIMDiscussionConfig.DISCUSSION_TABLE_NAME
                    + "/" + id + "?notify=" + notify);
            return uri;
        }

        /**
         * Adds property as a path segment after the given base, without any id or query string.
         */
        public static Uri getUriFor(Uri contentUri, String property) {
            return Uri.withAppendedPath(contentUri, property);
        }

        public static Uri getUriFor(String property) {
            return getUriFor(CONTENT_URI, property);
        }
    }

    /**
     * 获取消息的基类接口
     */
    public static class SEIMMessageConfig implements BaseColumns {
        /**
         * SEIMMessageConfig defines no URI of its own. It only supplies the column names that both
         * message config classes inherit. Adding a column here therefore means adding it to both
         * CREATE TABLE statements in DBHelper, because each statement lists the shared columns
         * separately.
         */
        public static final String UNREAD = "unread";
        /**
         * 消息撤回标示
         */
        public static final String CM_REMOVE = "remove";
        /**
         * 不固定消息参数
         */
        public static final String PARAM_1 = "param_1";
        /**
         * PARAM_1 through PARAM_5 are created as TEXT in both message tables, and the schema
         * attaches no fixed meaning to them.
         */
        public static final String PARAM_2 = "param_2";
        public static final String PARAM_3 = "param_3";
        public static final String PARAM_4 = "param_4";
        public static final String PARAM_5 = "param_5";

        /**
         * Each message row has three separate address columns: cm_owner, cm_jid and cm_user_jid.
         * The schema stores all three as TEXT and leaves their roles to the code that writes them.
         */
        public static final String CM_OWNER = "cm_owner";
        public static final String CM_JID = "cm_jid";
        public static final String CM_FRIEND_NICK_NAME = "friendNickName";
        public static final String CM_CATEGORY = "cm_category";
        /**
         * cm_packetid is a TEXT column with no unique constraint in DBHelper. A lookup by packet
         * id can therefore match more than one row if the same id was inserted twice.
         */
        public static final String CM_PACKET_ID = "cm_packetid";
        public static final String CM_STATUS = "cm_status";
        /**
         * Message direction.
         */
        public static final String CM_DIRECTION = "cm_direction";

        /**
         * The User jid
         */
        public static final String CM_USER_JID = "cm_user_jid";
        /**
         * The message sent status.
         */
        public static final String CM_SENT_STATUS = "cm_sent_status";
        /**
         * The message delivery status.
         */
        public static final String CM_DELIVERY_STATUS = "cm_delivery_status";
        /**
         * The object SendTime.
         */
        public static final String CM_SEND_TIME = "sendtime";
        /**
         * The object ReceiveTime.
         */
        public static final String CM_RECEIVE_TIME = "receivetime";

        // 文本消息loader
        public static final String CM_TYPE = "cm_type";

        /**
         * The constant names and their strings follow no single pattern: CM_EXTRA is "extra",
         * CM_TEXT is "extra_text" and CM_BODY is "cm_body". Always refer to the column through the
         * constant rather than typing the string by hand.
         */
        public static final String CM_EXTRA = "extra";
        public static final String CM_TEXT = "extra_text";
        public static final String CM_BODY = "cm_body";

        // 群邀请时使用
        public static final String CM_SUBJECT = "cm_subject";
        /**
         * DBHelper gives the invite columns different types: inviteType and inviteStatus are
         * INTEGER, while invite_extra and invite_timestamp are TEXT.
         */
        public static final String CM_INVITE_TYPE = "inviteType";
        public static final String CM_INVITE_EXTRA = "invite_extra";
        public static final String CM_INVITE_TIMESTAMP = "invite_timestamp";
        public static final String CM_INVITE_STATUS = "inviteStatus";

        // 文件消息loader
        public static final String FILE_NAME = "file_name";
        /**
         * Of the file columns, only file_fileSize and file_thumbnailSize are INTEGER. Every other
         * file_ column, including file_status and file_date, is TEXT.
         */
        public static final String FILE_MIME_TYPE = "file_mimeType";
        public static final String FILE_FILE_SIZE = "file_fileSize";
        public static final String FILE_THUMBNAIL_SIZE = "file_thumbnailSize";
        public static final String FILE_PATH = "file_path";
        public static final String FILE_LOCAL_PATH = "file_fileLocalPath";
        public static final String FILE_THUMBNAIL_LOCAL_PATH = "file_thumbnail_fileLocalPath";
        public static final String FILE_HASH = "file_hash";
        public static final String FILE_DESC = "file_desc";
        public static final String FILE_OFFLINE = "file_offline";
        public static final String FILE_CREATE_THUMBNAIL = "file_createThumbnail";
        public static final String FILE_KEY = "file_key";
        public static final String FILE_KEY2 = "file_key2";
        public static final String FILE_UPLOAD_URL = "file_uploadURL";
        public static final String FILE_DOWNLOAD_URL = "file_downloadURLL";
        public static final String FILE_STATUS = "file_status";
        public static final String FILE_ERROR_INFO = "file_errorInfo";
        /**
         * FILE_DATE is declared last here, but DBHelper places it right after file_hash. The
         * column order in the table comes from DBHelper, not from this list.
         */
        public static final String FILE_DATE = "file_date";
    }

    /**
     * 好友发送消息的配置类
     */
    public static class SEIMFriendsMessageConfig extends SEIMMessageConfig implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + SEIMFriendsMessageConfig.CHAT_MESSAGE_AUTHORITY + "/" + SEIMFriendsMessageConfig.CHAT_MESSAGE_TABLE_NAME);

        /**
         * The offset, count, status, condition and category URIs keep CONTENT_URI's authority and
         * table path and add one fixed last segment, for example /getScrollData. That is the same
         * position where getContentUri puts a numeric row id, so a word such as getCount and an id
         * share one URI slot.
         */
        public static final Uri CONTENT_URI_OFFSET = Uri.parse("content://" + SEIMFriendsMessageConfig.CHAT_MESSAGE_AUTHORITY + "/"
                + SEIMFriendsMessageConfig.CHAT_MESSAGE_TABLE_NAME + "/getScrollData");

        /**
         * Differs from CONTENT_URI only by the trailing getCount segment.
         */
        public static final Uri CONTENT_URI_COUNT = Uri.parse("content://" + SEIMFriendsMessageConfig.CHAT_MESSAGE_AUTHORITY + "/"
                + SEIMFriendsMessageConfig.CHAT_MESSAGE_TABLE_NAME + "/getCount");

        // 修改消息的发送状态和送达状态使用
        public static final Uri CONTENT_URI_STATUS = Uri.parse("content://" + SEIMFriendsMessageConfig.CHAT_MESSAGE_AUTHORITY + "/"
                + SEIMFriendsMessageConfig.CHAT_MESSAGE_TABLE_NAME + "/status");

        public static final Uri CONTENT_URI_CONDITION = Uri.parse("content://" + SEIMFriendsMessageConfig.CHAT_MESSAGE_AUTHORITY + "/"
                + SEIMFriendsMessageConfig.CHAT_MESSAGE_TABLE_NAME + "/condition");

        // 获取每条好友消息的类型数
        public static final Uri CONTENT_URI_CATEGORY = Uri.parse("content://" + SEIMFriendsMessageConfig.CHAT_MESSAGE_AUTHORITY + "/"
                + SEIMFriendsMessageConfig.CHAT_MESSAGE_TABLE_NAME + "/category");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory .
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solveren.friends_message";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solveren.friends_message";

        /**
         * The sugar part of the general Uri.
         */
        public static final String CHAT_MESSAGE_AUTHORITY = "com.solveren.enen.provider.ChatMessageProvider";
        /**
         * The URIs above read this name before its declaration, which works only because it is a
         * constant string. The same value is also the table name that DBHelper creates and drops.
         */
        public static final String CHAT_MESSAGE_TABLE_NAME = "friends_message";


        /**
         * Row URI for friends_message. For example, id 42 with notify true gives
         * .../friends_message/42?notify=true. This class redeclares CONTENT_URI and these static
         * helpers, so calls made through SEIMFriendsMessageConfig always resolve to this table.
         */
        public static Uri getContentUri(long id, boolean notify) {
            Uri uri = Uri.parse("content://" + SEIMFriendsMessageConfig.CHAT_MESSAGE_AUTHORITY + "/"
                    + SEIMFriendsMessageConfig.CHAT_MESSAGE_TABLE_NAME + "/" + id + "?notify=" + notify);
            return uri;
        }

        public static Uri getUriFor(Uri contentUri, String property) {
            return Uri.withAppendedPath(contentUri, property);
        }

        /**
         * Shortcut that uses this table's CONTENT_URI as the base.
         */
        public static Uri getUriFor(String property) {
            return getUriFor(CONTENT_URI, property);
        }
    }

    /**
     * 群成员信息的配置类
     */
    public static class SEIMDiscussionMemberInfoConfig implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + SEIMDiscussionMemberInfoConfig.DISCUSSION_MEMBERINFO_AUTHORITY + "/" + SEIMDiscussionMemberInfoConfig.DISCUSSION_MEMBERINFO_TABLE_NAME);

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory .
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solveren.discussion_memberinfo";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solveren.discussion_memberinfo";

        /**
         * The sugar part of the general Uri.
         */
        public static final String DISCUSSION_MEMBERINFO_AUTHORITY = "com.solveren.enen.provider.DicussionMemberInfoProvider";
        /**
         * Like the other table names, this is read by CONTENT_URI before its declaration and must
         * stay a constant string.
         */
        public static final String DISCUSSION_MEMBERINFO_TABLE_NAME = "discussion_memberinfo";

        /**
         * The object Name.
         */
        public static final String DMEMBER_PRIMARY_ID = "rowid";
        /**
         * DMEMBER_PRIMARY_ID names SQLite's implicit rowid, because this table declares no _id
         * column of its own. DBHelper makes roomId, userJid and owner together the primary key, so
         * the same user in two rooms, or seen under two owners, gets separate rows.
         */
        public static final String DMEMBER_ROOM_ID = "roomId";
        public static final String DMEMBER_OWNER = "owner";//自己的id
        public static final String DMEMBER_USER_JID = "userJid";
        public static final String DMEMBER_USER_NAME = "userName";
        public static final String DMEMBER_USER_AVATAR_URL = "userAvatarUrl";
        public static final String DMEMBER_AFFILIATION = "affiliation";

        /**
         * Builds a row URI the same way as the other tables. For example, id 5 with notify true
         * gives .../discussion_memberinfo/5?notify=true.
         */
        public static Uri getContentUri(long id, boolean notify) {
            Uri uri =
                    Uri.parse("content://" + SEIMDiscussionMemberInfoConfig.DISCUSSION_MEMBERINFO_AUTHORITY + "/" + SEIMDiscussionMemberInfoConfig.DISCUSSION_MEMBERINFO_TABLE_NAME
                            + "/" + id + "?notify=" + notify);
            return uri;
        }

        /**
         * Appends one path segment to the given base; no id or notify parameter is added.
         */
        public static Uri getUriFor(Uri contentUri, String property) {
            return Uri.withAppendedPath(contentUri, property);
        }

        public static Uri getUriFor(String property) {
            return getUriFor(CONTENT_URI, property);
        }
    }

    /**
     * 群组聊天的消息数据库的配置类
     */
    public static class SEIMDiscussionMessageConfig extends SEIMMessageConfig implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + SEIMDiscussionMessageConfig.DISCUSSION_MESSAGE_AUTHORITY + "/" + SEIMDiscussionMessageConfig.DISCUSSION_MESSAGE_TABLE_NAME);

        /**
         * Uses the same trailing-segment scheme as the friend message URIs. Unlike the friend
         * message class, no category URI is defined for this table.
         */
        public static final Uri CONTENT_URI_OFFSET = Uri.parse("content://" + SEIMDiscussionMessageConfig.DISCUSSION_MESSAGE_AUTHORITY + "/"
                + SEIMDiscussionMessageConfig.DISCUSSION_MESSAGE_TABLE_NAME + "/getScrollData");

        public static final Uri CONTENT_URI_COUNT = Uri.parse("content://" + SEIMDiscussionMessageConfig.DISCUSSION_MESSAGE_AUTHORITY + "/"
                + SEIMDiscussionMessageConfig.DISCUSSION_MESSAGE_TABLE_NAME + "/getCount");

        // 修改消息的发送状态和送达状态使用
        public static final Uri CONTENT_URI_STATUS = Uri.parse("content://" + SEIMDiscussionMessageConfig.DISCUSSION_MESSAGE_AUTHORITY + "/"
                + SEIMDiscussionMessageConfig.DISCUSSION_MESSAGE_TABLE_NAME + "/status");

        public static final Uri CONTENT_URI_CONDITION = Uri.parse("content://" + SEIMDiscussionMessageConfig.DISCUSSION_MESSAGE_AUTHORITY + "/"
                + SEIMDiscussionMessageConfig.DISCUSSION_MESSAGE_TABLE_NAME + "/condition");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory .
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solveren.discussion_message";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solveren.discussion_message";

        /**
         * The sugar part of the general Uri.
         */
        public static final String DISCUSSION_MESSAGE_AUTHORITY = "com.solveren.enen.provider.DicussionMessageProvider";
        /**
         * Also the table name that DBHelper creates and drops. It must stay a constant for the
         * earlier URI fields to see its value.
         */
        public static final String DISCUSSION_MESSAGE_TABLE_NAME = "discussion_message";

        /**
         * The object Name.
         */
        public static final String CM_DISCUSSION_ROOM_NAME = "roomName";
        /**
         * These are the only columns discussion_message has beyond the shared message set. Both
         * are TEXT and sit after friendNickName. They reuse the strings of the discussion table's
         * DIS_ROOM_NAME and DIS_IS_PERSISTENT columns.
         */
        public static final String CM_DISCUSSION_IS_PERSISTENT = "isPersistent";

        /**
         * For example, id 9 with notify false gives .../discussion_message/9?notify=false.
         */
        public static Uri getContentUri(long id, boolean notify) {
            Uri uri = Uri.parse("content://" + SEIMDiscussionMessageConfig.DISCUSSION_MESSAGE_AUTHORITY + "/"
                    + SEIMDiscussionMessageConfig.DISCUSSION_MESSAGE_TABLE_NAME + "/" + id + "?notify=" + notify);
            return uri;
        }

        /**
         * Appends property as one path segment after the given base URI.
         */
        public static Uri getUriFor(Uri contentUri, String property) {
            return Uri.withAppendedPath(contentUri, property);
        }

        public static Uri getUriFor(String property) {
            return getUriFor(CONTENT_URI, property);
        }
    }
}
