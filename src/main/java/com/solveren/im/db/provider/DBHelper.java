/*
 * Creates and versions the SQLite file behind the content providers, with five tables: friend
 * messages, discussions, discussion messages, discussion members and vcards. Every column name
 * comes from the ProviderConfig constants, so the schema and the provider clients share one set of
 * names. SQLiteOpenHelper calls onCreate when the database has just been created and onUpgrade
 * when the stored version is below DATABASE_VERSION. The upgrade path drops every table and
 * rebuilds through onCreate, so stored rows do not survive a version change.
 */
package com.solveren.im.db.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solveren.im.db.ProviderConfig;

/**
 * Constructing this helper opens no file. The database is created or upgraded on the first
 * getReadableDatabase or getWritableDatabase call.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = DBHelper.class.getSimpleName();
    public static final String DATABASE_NAME = "seimsdk.db";
    /**
     * Raising this number is the only way existing installs get a new schema, and through
     * onUpgrade it erases all five tables. Editing onCreate alone changes only fresh installs.
     */
    public static final int DATABASE_VERSION = 4;

    /**
     * The constructor is package-private, so only classes in the provider package can build a
     * helper. Passing a null factory gives the default cursors.
     */
    DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs inside the transaction that SQLiteOpenHelper opens for creation. If any of the five
     * execSQL calls throws, all of the creation is rolled back, no version is stored, and the next
     * open tries again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        StringBuffer mesgBuffer = new StringBuffer(); // 聊天消息表
        // _id is INTEGER PRIMARY KEY, which SQLite treats as the rowid, so an insert without an
        // _id gets the next id automatically. The remove column is declared with DEFAULT -2, so
        // any insert that leaves it out stores -2.
        mesgBuffer.append("CREATE TABLE ").append(ProviderConfig.SEIMFriendsMessageConfig.CHAT_MESSAGE_TABLE_NAME).append(" (")
                .append(ProviderConfig.SEIMFriendsMessageConfig._ID).append(" INTEGER PRIMARY KEY,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_OWNER).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_SEND_TIME).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_CATEGORY).append(" INTEGER,") // 集合，语音与文字等集合，1代表groupMessage,2代表chatMessage
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_TYPE).append(" INTEGER,") // mesg_type:1
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_EXTRA).append(" TEXT,") // mesg_extra:1
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_TEXT).append(" TEXT,") // mesg_text:1
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_BODY).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_SUBJECT).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_INVITE_TYPE).append(" INTEGER,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_INVITE_EXTRA).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_INVITE_TIMESTAMP).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_INVITE_STATUS).append(" INTEGER,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_STATUS).append(" INTEGER,") // status:1
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_DIRECTION).append(" INTEGER,") // direction:1,终端与服务端交互字段;0代表接收,1代表发送
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_JID).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_USER_JID).append(" TEXT,")
                // 终端内部标识字段
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_SENT_STATUS).append(" INTEGER,") // 发送状态 send_status:1,如0为未发送，1为已发送，2为已接收，3为发送失败
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_DELIVERY_STATUS).append(" INTEGER,") // 送达状态 delivery_status:1,如0为未送达，1未通知送达，2为已通知送达
                // 终端内部标识字段
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_PACKET_ID).append(" TEXT,") // packetId:1
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_FRIEND_NICK_NAME).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_RECEIVE_TIME).append(" TEXT,") // recvtime:1
                .append(ProviderConfig.SEIMFriendsMessageConfig.CM_REMOVE).append(" INTEGER DEFAULT -2,")
                // 文件传输
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_NAME).append(" TEXT,") // file_name:1
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_MIME_TYPE).append(" TEXT,") // mimetype:1
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_FILE_SIZE).append(" INTEGER,") // file_size:1
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_THUMBNAIL_SIZE).append(" INTEGER,") // thumbnail_size:1
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_PATH).append(" TEXT,") // file_path:1
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_LOCAL_PATH).append(" TEXT,") // local_path:1
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_THUMBNAIL_LOCAL_PATH).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_HASH).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_DATE).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_DESC).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_OFFLINE).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_CREATE_THUMBNAIL).append(" TEXT,") // 是否创建缩略图
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_KEY).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_KEY2).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_UPLOAD_URL).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_DOWNLOAD_URL).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_STATUS).append(" TEXT,") // 下载、上传、初始状态
                .append(ProviderConfig.SEIMFriendsMessageConfig.FILE_ERROR_INFO).append(" TEXT,")
                // 不固定字段
                .append(ProviderConfig.SEIMFriendsMessageConfig.PARAM_1).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.PARAM_2).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.PARAM_3).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.PARAM_4).append(" TEXT,")
                .append(ProviderConfig.SEIMFriendsMessageConfig.PARAM_5).append(" TEXT);");

        // Uses a plain CREATE TABLE without IF NOT EXISTS. That cannot clash here, because this
        // method runs only on an empty database or after onUpgrade has dropped the table.
        db.execSQL(mesgBuffer.toString());


        // Each discussion gets its own _id. roomId has no unique constraint, so keeping one row
        // per room is left to the code that inserts.
        StringBuffer disBuffer = new StringBuffer(); // 群组信息表格
        disBuffer.append("CREATE TABLE ").append(ProviderConfig.SEIMDiscussionConfig.DISCUSSION_TABLE_NAME).append(" (")
                .append(ProviderConfig.SEIMDiscussionConfig._ID).append(" INTEGER PRIMARY KEY,")
                .append(ProviderConfig.SEIMDiscussionConfig.DIS_ROOM_ID).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionConfig.DIS_ROOM_NAME).append(" TEXT,") // 初始为null
                .append(ProviderConfig.SEIMDiscussionConfig.DIS_DESCRIPTION).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionConfig.DIS_ROOM_TYPE).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionConfig.DIS_ROOM_TIME).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionConfig.DIS_SUBJECT).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionConfig.DIS_ROOM_OWNER).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionConfig.DIS_IS_NONANONYMOUS).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionConfig.DIS_IS_MEMBERSONLY).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionConfig.DIS_IS_PASSWORDPROTECTED).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionConfig.DIS_IS_PERSISTENT).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionConfig.DIS_ROOM_AVATAR).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionConfig.DIS_OCCUPANTSCOUNT).append(" INTEGER,")
                .append(ProviderConfig.SEIMDiscussionConfig.DIS_MEMBERSCOUNT).append(" INTEGER);");
        db.execSQL(disBuffer.toString());

        // Same columns and order as friends_message, plus roomName and isPersistent after
        // friendNickName. The shared message columns are listed separately in each statement, so
        // when SEIMMessageConfig changes, both statements must be updated to match.
        StringBuffer disMsgBuffer = new StringBuffer(); // 群组消息表，在原来的消息表基础上扩展
        disMsgBuffer.append("CREATE TABLE ").append(ProviderConfig.SEIMDiscussionMessageConfig.DISCUSSION_MESSAGE_TABLE_NAME).append(" (")
                .append(ProviderConfig.SEIMDiscussionMessageConfig._ID).append(" INTEGER PRIMARY KEY,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_OWNER).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_SEND_TIME).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_CATEGORY).append(" INTEGER,") // 集合，语音与文字等集合，1代表groupMessage,2代表chatMessage
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_TYPE).append(" INTEGER,") // mesg_type:1
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_EXTRA).append(" TEXT,") // mesg_extra:1
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_TEXT).append(" TEXT,") // mesg_text:1
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_BODY).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_SUBJECT).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_INVITE_TYPE).append(" INTEGER,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_INVITE_EXTRA).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_INVITE_TIMESTAMP).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_INVITE_STATUS).append(" INTEGER,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_STATUS).append(" INTEGER,") // status:1
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_DIRECTION).append(" INTEGER,") // direction:1,终端与服务端交互字段;0代表接收,1代表发送
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_JID).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_USER_JID).append(" TEXT,")
                // 终端内部标识字段
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_SENT_STATUS).append(" INTEGER,") // 发送状态 send_status:1,如0为未发送，1为已发送，2为已接收，3为发送失败
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_DELIVERY_STATUS).append(" INTEGER,") // 送达状态 delivery_status:1,如0为未送达，1未通知送达，2为已通知送达
                // 终端内部标识字段
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_PACKET_ID).append(" TEXT,") // packetId:1
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_FRIEND_NICK_NAME).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_DISCUSSION_ROOM_NAME).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_DISCUSSION_IS_PERSISTENT).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_RECEIVE_TIME).append(" TEXT,") // recvtime:1
                .append(ProviderConfig.SEIMDiscussionMessageConfig.CM_REMOVE).append(" INTEGER DEFAULT -2,")
                // 文件传输
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_NAME).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_MIME_TYPE).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_FILE_SIZE).append(" INTEGER,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_THUMBNAIL_SIZE).append(" INTEGER,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_PATH).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_LOCAL_PATH).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_THUMBNAIL_LOCAL_PATH).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_HASH).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_DATE).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_DESC).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_OFFLINE).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_CREATE_THUMBNAIL).append(" TEXT,") // 是否创建缩略图
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_KEY).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_KEY2).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_UPLOAD_URL).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_DOWNLOAD_URL).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_STATUS).append(" TEXT,") // 下载、上传、初始状态
                .append(ProviderConfig.SEIMDiscussionMessageConfig.FILE_ERROR_INFO).append(" TEXT,")
                // 不固定字段
                .append(ProviderConfig.SEIMDiscussionMessageConfig.PARAM_1).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.PARAM_2).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.PARAM_3).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.PARAM_4).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMessageConfig.PARAM_5).append(" TEXT);");
        db.execSQL(disMsgBuffer.toString());

        // This table has no _id column. The table constraint at the end makes (roomId, userJid,
        // owner) the primary key, and ON CONFLICT IGNORE turns an insert with an existing triple
        // into a silent no-op. For example, inserting room r1, user u1, owner o1 twice leaves one
        // row holding the first insert's userName and userAvatarUrl. Changing those values needs
        // an update, not a second insert.
        StringBuffer disMemBuffer = new StringBuffer(); // 群组成员信息表
        disMemBuffer.append("CREATE TABLE ").append(ProviderConfig.SEIMDiscussionMemberInfoConfig.DISCUSSION_MEMBERINFO_TABLE_NAME).append(" (")
                .append(ProviderConfig.SEIMDiscussionMemberInfoConfig.DMEMBER_ROOM_ID).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMemberInfoConfig.DMEMBER_OWNER).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMemberInfoConfig.DMEMBER_USER_JID).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMemberInfoConfig.DMEMBER_USER_NAME).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMemberInfoConfig.DMEMBER_USER_AVATAR_URL).append(" TEXT,")
                .append(ProviderConfig.SEIMDiscussionMemberInfoConfig.DMEMBER_AFFILIATION).append(" TEXT,")
                .append(" primary key (").append(ProviderConfig.SEIMDiscussionMemberInfoConfig.DMEMBER_ROOM_ID).append(",")
                .append(ProviderConfig.SEIMDiscussionMemberInfoConfig.DMEMBER_USER_JID).append(",")
                .append(ProviderConfig.SEIMDiscussionMemberInfoConfig.DMEMBER_OWNER).append(") ON CONFLICT IGNORE );");
        db.execSQL(disMemBuffer.toString());

        // Neither userJid nor owner is constrained, so inserting the same contact again adds
        // another row with a new _id instead of replacing the first one.
        StringBuffer vCardBuffer = new StringBuffer(); // V卡表
        vCardBuffer.append("CREATE TABLE ").append(ProviderConfig.SEIMVCardConfig.VCARD_TABLE_NAME).append(" (")
                .append(ProviderConfig.SEIMVCardConfig._ID).append(" INTEGER PRIMARY KEY,")
                .append(ProviderConfig.SEIMVCardConfig.VC_USER_JID).append(" TEXT,")
                .append(ProviderConfig.SEIMVCardConfig.VC_OWNER).append(" TEXT,")
                .append(ProviderConfig.SEIMVCardConfig.VC_FIRST_NAME).append(" TEXT,")
                .append(ProviderConfig.SEIMVCardConfig.VC_MIDDLE_NAME).append(" TEXT,")
                .append(ProviderConfig.SEIMVCardConfig.VC_LAST_NAME).append(" TEXT,")
                .append(ProviderConfig.SEIMVCardConfig.VC_NICK_NAME).append(" TEXT,")
                .append(ProviderConfig.SEIMVCardConfig.VC_AVATAR_URL).append(" TEXT,")
                .append(ProviderConfig.SEIMVCardConfig.VC_TITLE).append(" TEXT,")
                .append(ProviderConfig.SEIMVCardConfig.VC_BDAY).append(" TEXT,")
                .append(ProviderConfig.SEIMVCardConfig.VC_URL).append(" TEXT,")
                .append(ProviderConfig.SEIMVCardConfig.VC_SEX).append(" TEXT,")
                .append(ProviderConfig.SEIMVCardConfig.VC_DESC).append(" TEXT,")
                .append(ProviderConfig.SEIMVCardConfig.VC_MOBILE).append(" TEXT,")
                .append(ProviderConfig.SEIMVCardConfig.VC_EMAIL_HOME).append(" TEXT,")
                .append(ProviderConfig.SEIMVCardConfig.VC_EMAIL_WORK).append(" TEXT);");
        db.execSQL(vCardBuffer.toString());
    }

    /**
     * Runs for any stored version lower than 4, whatever the gap: a file at version 1, 2 or 3
     * takes the same drop-and-recreate path. No migration runs, so every message, room, member and
     * vcard row is lost. A stored version above 4 does not reach this method and is handled by
     * SQLiteOpenHelper's default downgrade behaviour.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // IF EXISTS lets each drop succeed even when an older schema lacked that table. All five
        // tables must be gone before onCreate, whose plain CREATE TABLE fails on a table that
        // still exists.
        db.execSQL("DROP TABLE IF EXISTS " + ProviderConfig.SEIMFriendsMessageConfig.CHAT_MESSAGE_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ProviderConfig.SEIMDiscussionConfig.DISCUSSION_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ProviderConfig.SEIMDiscussionMessageConfig.DISCUSSION_MESSAGE_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ProviderConfig.SEIMDiscussionMemberInfoConfig.DISCUSSION_MEMBERINFO_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ProviderConfig.SEIMVCardConfig.VCARD_TABLE_NAME);
        // Rebuilds the current schema inside the same upgrade transaction. If a CREATE fails, the
        // drops roll back too and the old tables remain.
        onCreate(db);
    }
}
