/*
 * Holds one chat session for a history list: the customer, the group chat, a member list, the
 * message records, an unread count and a customer-login flag, with most fields read by Jackson
 * from the keys named on them. Sessions sort by login flag and then by refresh time through
 * compareTo. The refresh time starts at the moment the object is built unless it is set later.
 * createHistoryMessage builds one from parts, and findSessionKey turns one into the string that
 * identifies its session.
 */
package com.prisavel.app.car.entity;

import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class HistoryMessage implements Serializable,Comparable<HistoryMessage> {

    private static final long serialVersionUID = 5396821574354352957L;
    /**
     * 机主信息
     */
    @JsonProperty(value = "customer")
    private ServiceChatCustomer customer;

    @JsonProperty(value = "groupchat" )
    private GroupChat groupChat;

    private List<Parcelable> groupChatMember;

    /**
     * 上次发言时间或者系统刷新时间
     */
    private long refreshTime = System.currentTimeMillis();

    /**
     * 机主是否登录
     */
    @JsonProperty(value = "isCustomerLogin")
    private boolean isCustomerLogin;

    /**
     * 未读消息
     */
    @JsonProperty(value = "noReadCount")
    private int noReadCount;

    public List<Parcelable> getGroupChatMember() {
        return groupChatMember;
    }

    public void setGroupChatMember(List<Parcelable> groupChatMember) {

        this.groupChatMember = groupChatMember;
    }

    public GroupChat getGroupChat() {
        return groupChat;
    }

    public void setGroupChat(GroupChat groupChat) {
        this.groupChat = groupChat;
    }

    /**
     * 消息记录
     */
    @JsonProperty(value = "records")
    private List<ServiceChatMessage> messages;

    /**
     * Sessions without a logged-in customer sort before those with one, and within the same login
     * state by ascending refreshTime, so an ascending sort ends with the most recent logged-in
     * session. Example: A logged in at 100 and B not logged in at 200 gives A.compareTo(B) = 1;
     * two logged-in sessions at 100 and 200 give -1. A null argument counts as smaller and returns
     * 1.
     */
    @Override
    public int compareTo(HistoryMessage another) {
        if (another != null) {
            if (this.isCustomerLogin && !another.isCustomerLogin) {
                return 1;
            } else if (!this.isCustomerLogin && another.isCustomerLogin) {
                return -1;
            } else if (this.refreshTime > another.refreshTime) {
                return 1;
            } else if (this.refreshTime < another.refreshTime) {
                return -1;
            } else {
                return 0;
            }
        } else {
            return 1;
        }
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    public boolean isCustomerLogin() {
        return isCustomerLogin;
    }

    public void setCustomerLogin(boolean customerLogin) {
        isCustomerLogin = customerLogin;
    }

    public int getNoReadCount() {
        return noReadCount;
    }

    public void setNoReadCount(int noReadCount) {
        this.noReadCount = noReadCount;
    }

    public ServiceChatCustomer getCustomer() {
        return customer;
    }

    public void setCustomer(ServiceChatCustomer customer) {
        this.customer = customer;
    }

    public List<ServiceChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<ServiceChatMessage> messages) {
        this.messages = messages;
    }

    /**
     * Always sets the login flag to true, whatever the source data says; groupChatMember is not
     * set and stays null.
     */
    public static HistoryMessage createHistoryMessage(ServiceChatCustomer customer,
                                                      GroupChat groupChat,
                                                      long refreshTime,
                                                      int noReadCount,
                                                      List<ServiceChatMessage> messages) {
        HistoryMessage hm = new HistoryMessage();
        hm.setCustomer(customer);
        hm.setGroupChat(groupChat);
        hm.setNoReadCount(noReadCount);
        hm.setRefreshTime(refreshTime);
        hm.setCustomerLogin(true);
        hm.setMessages(messages);
        return hm;
    }

    /**
     * 通过HistoryMessage获取该会话的id
     */
    public static String findSessionKey(HistoryMessage messages) {
        // Returns null when there is no object or no customer, since every key starts with the
        // customer's user id.
        if (messages == null || messages.getCustomer() == null) {
            return null;
        }
        // Only a group chat appends its idtIMSession after a "#", so one customer gets a separate
        // key per group: user id "u1" with idtIMSession 7 gives "u1#7", while a non-group or
        // missing group chat gives just "u1".
        if (messages.getGroupChat() != null && messages.getGroupChat().isGroup()) {
            return messages.getCustomer().getUserId() + "#" + messages.getGroupChat().getIdtIMSession();
        } else {
            return messages.getCustomer().getUserId();
        }
    }
}
