/*
 * Represents one customer-service chat message as exchanged in JSON and kept locally, and supplies
 * static factories and list helpers. createNotTextMessage builds on createTextMessage, and
 * createAudioMessage then decorates such a message with a ServiceChatMsgExtra carrying the voice
 * length. findSessionKey derives the key that groups messages into one conversation, and
 * getShowShotMsg turns a message into the one-line preview for a message list. Every new instance,
 * including factory-built ones, starts with sendStatus SUCCESS.
 */
package com.prisavel.app.car.entity;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ServiceChatMessage implements Serializable {
    /**
     * Fixed Java serialization stream version; changing it makes previously serialized messages
     * fail to deserialize.
     */
    private static final long serialVersionUID = 5L;
    /**
     * 客户/服务端 id
     */
    private String adminid;

    /**
     * 当 type = text，则含有该字段
     */
    private String content;
    /**
     * "from" : 同一组操作中使用， 比如处理 presence节的message，仅包含该字段 可选值：
     * user或admin，不可为空
     */
    private String direct;
    /**
     * "from" : "jid", "from":"admin", 消息来源处理
     */
    private String from;
    /**
     * type = file, reocrd, img, audio 则含有该字段
     */
    private String filename;
    /**
     * "new_thread": true,
     * 如果是客服先主动给用户发起的会话,此字段为true
     */
    private String newThread;
    /**
     * "timestamp":"2016-09-14 11:59:32", 消息时间
     */
    private String timestamp;
    /**
     * {
     * "type":"text",
     * 可选类型:
     * text,
     * img,
     * audio,
     * file, record, webpage, newsList, 你说我表
     * meeting （会议通知）,
     * money (转账消息),
     * meetingCancel (会议取消)
     * ......
     * }
     */
    private String type;
    /**
     * 用户id
     */
    private String userid;

    /**
     * 已经下载的路径
     */
    private String fileLocalPath;
    /**
     * 判断文件类型
     */
    private String mineType;
    /**
     * messageid传值给服务端方便其判断是否添加
     */
    private String messageid;
    /**
     * 消息状态。初始为发送成功。
     */
    private ChatMsgSendStatus sendStatus = ChatMsgSendStatus.SUCCESS;
    /**
     * 会话唯一标示
     */
    @JsonProperty("idtIMSession")
    private int idtIMSession;

    /**
     * The extra object only carries voiceLength; factory-built messages have it null unless
     * createAudioMessage attaches one.
     */
    @JsonProperty("extra")
    private ServiceChatMsgExtra extra;

    /**
     * 数据库Id
     */
    private String idtImRecord;
    /**
     * messageId is a separate field from messageid above, with its own getMessageId and
     * setMessageId, so setting one never changes the other.
     */
    private String messageId;

    /**
     * The JSON key play maps onto isRead, read through isRead() and written through setRead.
     */
    @JsonProperty("play")
    private boolean isRead;
    /**
     * [服务端转用]对应存数据库里的id
     */
    @JsonProperty("adminSender")
    private int senderId;

    /**
     * sender is a free String kept apart from the int senderId that createTextMessage fills.
     */
    private String sender;

    public int getIdtIMSession() {
        return idtIMSession;
    }

    public void setIdtIMSession(int idtIMSession) {
        this.idtIMSession = idtIMSession;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public ServiceChatMsgExtra getExtra() {
        return extra;
    }

    public void setExtra(ServiceChatMsgExtra extra) {
        this.extra = extra;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public ChatMsgSendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(ChatMsgSendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public String getIdtImRecord() {
        return idtImRecord;
    }

    public void setIdtImRecord(String idtImRecord) {
        this.idtImRecord = idtImRecord;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    public String getMineType() {
        return mineType;
    }

    public void setMineType(String mineType) {
        this.mineType = mineType;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getNewThread() {
        return newThread;
    }

    public void setNewThread(String newThread) {
        this.newThread = newThread;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDirect() {
        return direct;
    }

    public void setDirect(String direct) {
        this.direct = direct;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAdminid() {
        return adminid;
    }

    public void setAdminid(String adminid) {
        this.adminid = adminid;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
    
    /**
     * 创建文本消息，时间戳取当前时间
     *
     * @param adminId
     * @param type
     * @param content
     * @param userId
     * @param direct
     * @return
     */
    public static ServiceChatMessage createTextMessage(String adminId, String type, String content, String userId, String direct) {
        ServiceChatMessage messageInfo = new ServiceChatMessage();
        // A fresh formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
        // the pattern gives local time to the second on a 24-hour clock, the same shape as the
        // timestamp field comment.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String time = dateFormat.format(new Date());
        messageInfo.setTimestamp(time);
        messageInfo.setContent(content);
        messageInfo.setType(type);
        messageInfo.setAdminid(adminId);
        messageInfo.setUserid(userId);
        messageInfo.setDirect(direct);

        // senderId is set only for a non-empty adminId: "12" gives 12, null or "" leaves it at 0,
        // and a non-numeric value such as "a1" makes Integer.valueOf throw NumberFormatException
        // out of the factory.
        if (!TextUtils.isEmpty(adminId)) {
            messageInfo.setSenderId(Integer.valueOf(adminId));
        }
        return messageInfo;
    }

    /**
     * 创建非文本消息
     *
     * @param adminId       对应assistantId
     * @param type          消息类型对应 ChatMsgType
     * @param content
     * @param userId        用户id
     * @param fileName
     * @param fileLocalPath
     * @param direct
     * @return
     */
    public static ServiceChatMessage createNotTextMessage(String adminId, String type, String content, String userId, String fileName, String fileLocalPath, String direct) {
        // Going through createTextMessage gives non-text messages the same timestamp, content and
        // senderId handling; only the file name and the downloaded local path are added
        // afterwards.
        ServiceChatMessage notTextMessage = createTextMessage(adminId, type, content, userId, direct);
        notTextMessage.setFilename(fileName);
        notTextMessage.setFileLocalPath(fileLocalPath);
        return notTextMessage;
    }

    /**
     * 创建语音消息
     *
     * @param notTextMessage
     * @param second         录音发送的时间 单位秒
     * @return
     */
    public static ServiceChatMessage createAudioMessage(ServiceChatMessage notTextMessage, String second) {
        // The passed message is changed in place and returned; a null or empty second attaches
        // nothing and keeps any extra already set.
        if (!TextUtils.isEmpty(second)) {
            ServiceChatMsgExtra extra = new ServiceChatMsgExtra();
            extra.setVoiceLength(second);
            notTextMessage.setExtra(extra);
        }
        return notTextMessage;
    }

    /**
     * 查询会话key
     * @param messageInfo
     * @return
     */
    public static String findSessionKey(ServiceChatMessage messageInfo) {
        // A null message yields a null key.
        String sessionKey = null;
        if (messageInfo != null) {
            // Zero is the int default when no session id is set, so the key falls back to the user
            // id: userid "u1" with session 0 gives "u1", with session 7 gives "u1#7".
            if (messageInfo.getIdtIMSession() == 0) {
                sessionKey = messageInfo.getUserid();
            } else {
                sessionKey = messageInfo.getUserid() + "#" + messageInfo.getIdtIMSession();
            }
        }
        return sessionKey;
    }

    /**
     * 获取用于展示的短消息
     * 用于消息list显示
     * @param messageInfo
     * @return
     */
    public static String getShowShotMsg(ServiceChatMessage messageInfo) {
        String shotContent;
        // A null message previews as an empty string.
        if (messageInfo == null) {
            shotContent = "";
        } else {
            String type = messageInfo.getType();
            // text and system show the content itself (empty if null); img and audio show fixed
            // bracketed labels; NO_MORE shows a single space; every other type, null included,
            // falls through to the file label.
            if ("text".equals(type) || "system".equals(type)) {
                shotContent = messageInfo.getContent() != null ? messageInfo.getContent() : "";
            } else if ("img".equals(type)) {
                shotContent = "[图片]";
            } else if ("audio".equals(type)) {
                shotContent = "[语音]";
            } else if ("NO_MORE".equals(type)) {
                shotContent = " ";
            } else {
                shotContent = "[文件]";
            }
        }
        return shotContent;
    }
}
