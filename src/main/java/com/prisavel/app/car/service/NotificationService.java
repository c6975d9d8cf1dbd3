/*
 * Declares the message-notification service: a listener registry fed by notifyNotificationUpdate,
 * a remote query keyed by the last known notification id, and local lookups filtered by an action
 * string and optional message types. It also covers unread counts, read and delete marks, and
 * request methods for remote read and delete.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoType;

import java.util.List;

public interface NotificationService {

    interface OnNotificationUpdateListener {
        void onUpdate(List<MessageInfo> messageInfos);
    }

    /**
     * 提供一个方法在我们找到新消息的时候，通知所有的listener
     *
     * @param messageInfos 新的消息列表
     */
    void notifyNotificationUpdate(List<MessageInfo> messageInfos);


    /**
     * 监听消息通知事件
     *
     * @param listener
     */
    void addNotificationListener(OnNotificationUpdateListener listener);

    /**
     * 移除对消息通知时间的监听
     *
     * @param listener
     */
    void removeNotificationListener(OnNotificationUpdateListener listener);


    /**
     * 根据消息ID查询新消息
     *
     * @param lastNotificationId
     */
    List<MessageInfo> queryNotification(String lastNotificationId);

    List<MessageInfo> getLocalNotification(String action, MessageInfoType... msgTypes);

    List<MessageInfo> getLocalNotificationWithoutReply(String action);

    long getUnReadCountByDevId(String devId, String action, MessageInfoType... msgTypes);
    String getLastNotificationId(String action, MessageInfoType... msgTypes);

    String getLastMsgTime(String phoneNum, String devId, MessageInfoType... msgTypes);

    String getLastMsgContent(String phoneNum, String devId, MessageInfoType... msgTypes);

    long getUnReadCount(String action, MessageInfoType... msgTypes);

    /**
     * The read and delete marks take a local long id and report success, while the request methods
     * take String ids and return nothing.
     */
    boolean readNotification(long id);
    boolean readNotificationByType(MessageInfoType type);

    boolean deleteNotification(long id);

    void requestDeleteNotification(String... ids);

    void requestReadNotification(String... ids);



}
