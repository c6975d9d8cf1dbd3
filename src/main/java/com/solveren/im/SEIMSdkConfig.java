/*
 * Mutable settings object for the IM SDK, covering debug and encryption flags, the server address,
 * presence and subscription behaviour, push-notification options, message handling toggles, and
 * TLS and certificate modes. Most setters only assign a field and are read back through the
 * matching getter. The server IP, port and host name setters also write through
 * SEIMSdkHelper.setProperty, but only when a Context was passed to the constructor, so an instance
 * built with the no-arg constructor persists nothing. setCustomMessageElementNameAndNamespace
 * changes static state shared by every instance. The nested enums give the value types for
 * subscription, certificate trust and TLS settings.
 */
package com.solveren.im;

import android.content.Context;

import com.solveren.im.module.extension.CustomMessageExtension;
import com.solveren.im.utils.SEIMSdkHelper;

import org.jivesoftware.smack.provider.ProviderManager;

public class SEIMSdkConfig {
    public final static String APP_NAME = "SEIMSdk";
    /**
     * Unlike the neighbouring constants this one is not final, so any code can reassign it and the
     * new value is seen everywhere.
     */
    public static String APP_ID = "pre_";
    public final static String PACKAGE_NAME = "com.solveren.im";
    public final static String DB_SECRET = "<DB_SECRET>";//数据库加密秘钥
    public final static String BUILD_TYPE = "debug";

    // SDK全局设置
    // 是否开启debug模式
    private boolean debug = false;
    /**
     * Kept separate from debug; no shown code sets one from the other.
     */
    private boolean asmackDebug = false;
    private boolean encryptByMD5ForPwd = false;// 密码是否需MD5加密 true 加密  默认：false 不加密
    private boolean encryptByAESForData = true;// 加密接口返回的数据 true 加密  默认：true 加密

    // 服务器参数设置
    private String serverIp = "";
    /**
     * Has no initializer, so it reads 0 until setServerPort is called, while the string server
     * fields start as "".
     */
    private int serverPort;
    private String serverHostName = "";
    private String serverCommandHandlerAddress = "";
    /**
     * Stays null with the no-arg constructor, and the server setters test it before persisting.
     */
    private Context mContext;//用于保存服务器IP、端口和主机名

    // 信息服务参数设置
    private String identity = "android";
    private SubscriptionMode subscriptionMode = SubscriptionMode.manual;//默认为手动审批添加好友
    // ping packet 心跳间隔
    private int pingInterval = 30;//默认为半分钟一次

    // 推送消息参数设置
    //不处理的推送消息类别
    private int[] unHandleMessageCategory;
    /**
     * Written by setFilterNotifications and read by getFilterMessageCategory, whose names do not
     * match the field.
     */
    private int messageCategory = 0;//过滤通知消息选项
    private int notifyIconResid = 0;//通知栏图标
    private int notifyRingResid = 0;//通知铃声
    private boolean messageNotifyOn = false; //推送通知开关，默认为false(关闭)
    private boolean slientNotify = true;//通知默认静音
    private boolean vibraNotify = false;//默认不震动
    private boolean ledNotify = false;//默认不led灯提醒
    private boolean isTicker = false;//默认接收新通知不会显示顶部通知栏提示
    private boolean isAttachSystemRing = true;// 是否附带系统通知音
    //是否使用送达确认机制
    private boolean isDeliveryResponseOn = false;
    // 是否自动发送回执，默认是false
    private boolean isAutoDeliveryResponseOn = false;
    // 是否自动处理离线消息，默认为true
    private boolean isAutoReceiverOfflineMessage = true;
    // 是否自动接受文件传输
    private boolean isAutoReceiverFile = false;

    // 其他信息参数设置
    // 是否自动接受邀请加入会话
    private boolean isAutoJoinDiscussion = true;
    // 是否缓存未被处理的好友订阅信息
    private boolean isAutoCacheSubscriptionInfo = true;
    // 登录后是否同步已加入的群聊列表
    private boolean syncJoinedRoomsListAfterLogin = false;
    // 是否过滤好友会话消息
    private boolean filterFriendSessionMessageEnable = true;
    // 是否屏幕锁定时显示离开状态
    private boolean awayWhenScreenOff = true;
    // 是否使用流管理
    private boolean useStreamManagement = true;
    // 在多设备下，回执信息处理，是否过滤同id其他设备发出的回执消息
    private boolean filterTheSameStanzaIdMessage = false;
    // TLS安全模式
    private TLSSecurityMode securityMode = TLSSecurityMode.disabled;

    private MTMDecisionMode decisionMode = MTMDecisionMode.ALWAYS;

    // 自定义消息通知提示语
    private String customeMessageNotifyContent = "[自定义内容]";

    /**
     * Leaves mContext null, so the server setters only update fields in memory.
     */
    public SEIMSdkConfig() {
    }

    /**
     * Keeps the given Context so the server setters can also store their values through
     * SEIMSdkHelper.
     */
    public SEIMSdkConfig(Context context) {
        mContext = context;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public boolean isAsmackDebug() {
        return asmackDebug;
    }

    public void setAsmackDebug(boolean asmackDebug) {
        this.asmackDebug = asmackDebug;
    }

    public boolean isEncryptByMD5ForPwd() {
        return encryptByMD5ForPwd;
    }

    public void setEncryptByMD5ForPwd(boolean encryptByMD5ForPwd) {
        this.encryptByMD5ForPwd = encryptByMD5ForPwd;
    }

    public boolean isEncryptByAESForData() {
        return encryptByAESForData;
    }

    public void setEncryptByAESForData(boolean encryptByAESForData) {
        this.encryptByAESForData = encryptByAESForData;
    }

    public String getServerIp() {
        return serverIp;
    }

    /**
     * Assigns the field first and then stores the same value under "server_ip". getServerIp only
     * returns the field and never reads the stored property back.
     */
    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
        if (mContext != null) {
            SEIMSdkHelper.setProperty(mContext, "server_ip", this.serverIp);
        }
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * The port is stored as its decimal text, for example 5222 becomes "5222" under "server_port".
     * No range check is made, so 0 or negative values are kept as given.
     */
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
        if (mContext != null) {
            SEIMSdkHelper.setProperty(mContext, "server_port", String.valueOf(this.serverPort));
        }
    }

    public String getServerHostName() {
        return serverHostName;
    }

    /**
     * Same pattern as setServerIp, using the key "server_hostname".
     */
    public void setServerHostName(String serverHostName) {
        this.serverHostName = serverHostName;
        if (mContext != null) {
            SEIMSdkHelper.setProperty(mContext, "server_hostname", this.serverHostName);
        }
    }

    public String getServerCommandHandlerAddress() {
        return serverCommandHandlerAddress;
    }

    /**
     * Unlike the IP, port and host name, this address is only held in memory and never passed to
     * SEIMSdkHelper.
     */
    public void setServerCommandHandlerAddress(String serverCommandHandlerAddress) {
        this.serverCommandHandlerAddress = serverCommandHandlerAddress;
    }

    public int[] getUnHandleMessageCategory() {
        return unHandleMessageCategory;
    }

    /**
     * Keeps the caller's array reference without copying it, and null is accepted.
     */
    public void setUnHandleMessageCategory(int[] handleMessageCategory) {
        unHandleMessageCategory = handleMessageCategory;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public SubscriptionMode getSubscriptionMode() {
        return subscriptionMode;
    }

    public void setSubscriptionMode(SubscriptionMode subscriptionMode) {
        this.subscriptionMode = subscriptionMode;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    /**
     * Stores the value as given with no lower bound, so 0 or a negative interval is kept.
     */
    public void setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
    }

    public int getFilterMessageCategory() {
        return messageCategory;
    }

    /**
     * Sets the field that getFilterMessageCategory returns.
     */
    public void setFilterNotifications(int messageCategory) {
        this.messageCategory = messageCategory;
    }

    public int getNotifyIconResid() {
        return notifyIconResid;
    }

    public int getNotifyRingResid() {
        return notifyRingResid;
    }

    public void setNotifyRingResid(int notifyRingResid) {
        this.notifyRingResid = notifyRingResid;
    }

    /**
     * Declared after setNotifyRingResid, but it pairs with getNotifyIconResid.
     */
    public void setNotifyIconResid(int notifyIconResid) {
        this.notifyIconResid = notifyIconResid;
    }

    public boolean isMessageNotifyOn() {
        return messageNotifyOn;
    }

    public void setMessageNotifyOn(boolean messageNotifyOn) {
        this.messageNotifyOn = messageNotifyOn;
    }

    public boolean isSlientNotify() {
        return slientNotify;
    }

    public void setSlientNotify(boolean slientNotify) {
        this.slientNotify = slientNotify;
    }

    public boolean isVibraNotify() {
        return vibraNotify;
    }

    public void setVibraNotify(boolean vibraNotify) {
        this.vibraNotify = vibraNotify;
    }

    public boolean isLedNotify() {
        return ledNotify;
    }

    public void setLedNotify(boolean ledNotify) {
        this.ledNotify = ledNotify;
    }

    public boolean isTicker() {
        return isTicker;
    }

    public void setTicker(boolean ticker) {
        this.isTicker = ticker;
    }

    public boolean isAttachSystemRing() {
        return isAttachSystemRing;
    }

    public void setAttachSystemRing(boolean attachSystemRing) {
        isAttachSystemRing = attachSystemRing;
    }

    public boolean isDeliveryResponseOn() {
        return isDeliveryResponseOn;
    }

    public void setDeliveryResponseOn(boolean isDeliveryResponseOn) {
        this.isDeliveryResponseOn = isDeliveryResponseOn;
    }

    public boolean isAutoDeliveryResponseOn() {
        return isAutoDeliveryResponseOn;
    }

    public void setAutoDeliveryResponseOn(boolean isAutoDeliveryResponseOn) {
        this.isAutoDeliveryResponseOn = isAutoDeliveryResponseOn;
    }

    public boolean isAutoReceiverOfflineMessage() {
        return isAutoReceiverOfflineMessage;
    }

    public void setAutoReceiverOfflineMessage(boolean isAutoReceiverOfflineMessage) {
        this.isAutoReceiverOfflineMessage = isAutoReceiverOfflineMessage;
    }

    public boolean isAutoReceiverFile() {
        return isAutoReceiverFile;
    }

    public void setAutoReceiverFile(boolean isAutoReceiverFile) {
        this.isAutoReceiverFile = isAutoReceiverFile;
    }

    public boolean isAutoJoinDiscussion() {
        return isAutoJoinDiscussion;
    }

    public void setAutoJoinDiscussion(boolean isAutoJoinDiscussion) {
        this.isAutoJoinDiscussion = isAutoJoinDiscussion;
    }

    public boolean isAutoCacheSubscriptionInfo() {
        return isAutoCacheSubscriptionInfo;
    }

    public void setAutoCacheSubscriptionInfo(boolean autoCacheSubscriptionInfo) {
        isAutoCacheSubscriptionInfo = autoCacheSubscriptionInfo;
    }

    public boolean isSyncJoinedRoomsListAfterLogin() {
        return syncJoinedRoomsListAfterLogin;
    }

    public void setSyncJoinedRoomsListAfterLogin(boolean syncJoinedRoomsListAfterLogin) {
        this.syncJoinedRoomsListAfterLogin = syncJoinedRoomsListAfterLogin;
    }

    public boolean isFilterFriendSessionMessageEnable() {
        return filterFriendSessionMessageEnable;
    }

    public void setFilterFriendSessionMessageEnable(boolean filterFriendSessionMessageEnable) {
        this.filterFriendSessionMessageEnable = filterFriendSessionMessageEnable;
    }

    public boolean isAwayWhenScreenOff() {
        return awayWhenScreenOff;
    }

    public void setAwayWhenScreenOff(boolean awayWhenScreenOff) {
        this.awayWhenScreenOff = awayWhenScreenOff;
    }

    public String getCustomeMessageNotifyContent() {
        return customeMessageNotifyContent;
    }

    public void setCustomeMessageNotifyContent(String customeMessageNotifyContent) {
        this.customeMessageNotifyContent = customeMessageNotifyContent;
    }

    /**
     * Acts on static fields of CustomMessageExtension and on Smack's global ProviderManager, so it
     * affects all instances and not just this one. The provider is removed under the current name
     * and namespace before the statics are replaced. Reversing that order would remove the new
     * pair instead and leave the old provider registered. For example, changing from (a, x) to (b,
     * y) unregisters (a, x) and then registers a new Provider for (b, y).
     */
    public void setCustomMessageElementNameAndNamespace(String elementName, String namespace) {
        ProviderManager.removeExtensionProvider(CustomMessageExtension.ELEMENTNAME, CustomMessageExtension.NAMESPACE);
        CustomMessageExtension.ELEMENTNAME = elementName;
        CustomMessageExtension.NAMESPACE = namespace;
        ProviderManager.addExtensionProvider(CustomMessageExtension.ELEMENTNAME, CustomMessageExtension.NAMESPACE, new CustomMessageExtension.Provider());
    }

    public boolean isUseStreamManagement() {
        return useStreamManagement;
    }

    public void setUseStreamManagement(boolean useStreamManagement) {
        this.useStreamManagement = useStreamManagement;
    }

    public boolean isFilterTheSameStanzaIdMessage() {
        return filterTheSameStanzaIdMessage;
    }

    public void setFilterTheSameStanzaIdMessage(boolean filterTheSameStanzaIdMessage) {
        this.filterTheSameStanzaIdMessage = filterTheSameStanzaIdMessage;
    }

    public TLSSecurityMode getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(TLSSecurityMode securityMode) {
        this.securityMode = securityMode;
    }

    public MTMDecisionMode getMTMDecisionMode() {
        return decisionMode;
    }

    public void setMTMDecisionMode(MTMDecisionMode decisionMode) {
        this.decisionMode = decisionMode;
    }

    /**
     * 订阅状态的参数设置
     */
    public enum SubscriptionMode {
        /**
         * Codes are 0, 1 and 2, and each message string matches the constant's name.
         */
        manual(0, "manual"), accept_all(1, "accept_all"), reject_all(2, "reject_all");
        private int code;
        private String msg;

        SubscriptionMode(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getValue() {
            return this.code;
        }

        public String getMessage() {
            return this.msg;
        }

        /**
         * 返回订阅状态枚举
         */
        public static SubscriptionMode setValue(int code) {
            for (SubscriptionMode status : SubscriptionMode.values()) {
                if (code == status.getValue()) {
                    return status;
                }
            }
            return manual;
        }
    }

    /**
     * Held only through getMTMDecisionMode and setMTMDecisionMode; no shown code in this class
     * acts on the chosen mode.
     */
    public enum MTMDecisionMode {
        ABORT, // not trust unknown Certificate
        ONCE,  // trust unknown Certificate the first time
        ALWAYS, // always trust unknown Certificate
        INTERACT // interact to ask for trusting
    }


    /**
     * The constants are lowercase, so name() yields "required", "ifpossible" or "disabled".
     */
    public enum TLSSecurityMode {
        required,       // 必须使用TLS连接
        ifpossible,     // 可能时使用TLS连接
        disabled        // 不使用TLS连接
    }
}
