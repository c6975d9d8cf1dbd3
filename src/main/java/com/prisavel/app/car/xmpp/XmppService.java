/*
 * Defines the chat service over XMPP, built on the SEIM SDK types. It covers configuration, login
 * and logout, and sending text, custom and file messages. It also covers registering message and
 * login-success listeners, contact, session and message queries, read status, and clearing
 * notifications. Queries come in two forms: some return lists directly, while the others deliver
 * results through a SEIMOperationCallback. XmppHelp calls sendCustomMessage with JSON payloads it
 * builds, and NotificationUtil-style cleanup is exposed per JID through
 * cleanNotificationByUserJid.
 */
package com.prisavel.app.car.xmpp;

import android.content.Context;

import com.solveren.im.SEIMSdk.SEIMLoginStatusListener;
import com.solveren.im.SEIMSdk.SEIMOperationCallback;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMGroup;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 客服聊天XMPP接口
 */
public interface XmppService {

    /**
     * Receives the Context that the implementation is configured with.
     */
    void initConfig(Context context);

    // 无参数登陆
    void login();

    // 有参数登陆
    void login(String username, String pwd, SEIMLoginStatusListener loginStatusListener);

    // 注销
    void logout();

    //发送消息(String jid,String 消息,String 扩展消息);
    boolean sendMessage(String toUserId, String text, String extra);

    //发送自定义消息
    boolean sendCustomMessage(String toUserId, String text);

    // 接收消息 获取消息
    void addMessageListener(XmppMessageListener messageListener);

    /**
     * This pairs with addMessageListener, and the same instance must be passed to stop delivery.
     */
    void removeMessageListener(XmppMessageListener messageListener);

    // 查询在线
    void checkUserStatus(String[] jidArray, SEIMOperationCallback seimOperationCallback);

    //文件下载
    void downloadFile(SEIMFileTransferInfo fileTransferInfo);

    //文件上传
    void uploadFile(SEIMFileTransferInfo fileTransferInfo);

    //发送文件消息
    void sendFileTransferMessage(SEIMFileTransferInfo fileTransferInfo);

    //查询所有组列表
    List<SEIMGroup> queryRosterList();

    //保存数据到数据库
    void saveMessageToDB(SEIMMessage seimMessage);

    boolean isLogin();

    boolean isConnected();

    // 获取所有联系人列表
    List<SEIMUserInfo> queryAllContactList();

    //异步方式获取 联系人列表（回调）
    void queryAllContactList(SEIMOperationCallback seimOperationCallback);

    //异步方式获取 会话消息列表（回调）
    void querySessionMessageList(int chatType, SEIMOperationCallback operationCallback);

    /**
     * Reports every unread chat message through the callback instead of returning it.
     */
    void queryAllUnReadChatMsg(SEIMOperationCallback seimOperationCallback);

    void queryUnReadChatMsg(ArrayList<String> jids,SEIMOperationCallback operationCallback);

    void queryAllUnreadMsgByUserId(int pageSize, SEIMOperationCallback operationCallback);

    String getUserId();

    /**
     * offset and limit select a page of one JID's messages.
     */
    void queryChatMessageByLimit(String jid, int offset, int limit, SEIMOperationCallback operationCallback);

    void setMessageStatusRead(String jid, SEIMOperationCallback operationCallback);

    void queryLastChatMessageByLimit(ArrayList<String> msgScopes, SEIMOperationCallback operationCallback);

    void cleanNotificationByUserJid(String jid);

    /**
     * These listeners are notified through onSEIMLoginSuccess, and add and remove take the same
     * instance.
     */
    void addOnSEIMLoginSuccessListener(OnSEIMLoginSuccessListener onSEIMLoginSuccessListener);
    void removeOnSEIMLoginSuccessListener(OnSEIMLoginSuccessListener onSEIMLoginSuccessListener);

   interface OnSEIMLoginSuccessListener{
        void onSEIMLoginSuccess();
    }

   //根据关键字查询相关的联系人
   ArrayList<String> queryWebContact(String keyword);


}
