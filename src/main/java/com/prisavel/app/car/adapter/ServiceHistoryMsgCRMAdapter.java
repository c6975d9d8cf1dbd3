/*
 * Backs the CRM agent's list of customer sessions, one row per HistoryMessage, each found by the
 * key HistoryMessage.findSessionKey gives. Incoming and closing messages are appended to a row
 * through addMessage, which also stamps the row's refresh time. None of the update methods re-sort
 * or redraw, so the caller runs refreshList and then notifyDataSetChanged. Rows are bound through
 * a view holder that shows the customer's name, the last message with its expressions, the
 * formatted refresh time and an unread badge.
 */
package com.prisavel.app.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prisavel.app.car.entity.GroupChat;
import com.prisavel.app.car.entity.HistoryMessage;
import com.prisavel.app.car.entity.ServiceChatCustomer;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.util.FaceConversionUtil;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The CRM agent's customer sessions, one row each (customer, last message, its time, unread
 * count), keyed by HistoryMessage.findSessionKey. refreshList orders the rows: logged-in customers
 * first, then the most recently active.
 */
public class ServiceHistoryMsgCRMAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Never null: setHistoryMessages swaps in an empty list for null, so the lookups and getCount
     * can scan it directly.
     */
    private List<HistoryMessage> historyMessages = new ArrayList<HistoryMessage>();

    public ServiceHistoryMsgCRMAdapter(Context context) {
        this.context = context;
    }

    public void setHistoryMessages(List<HistoryMessage> historyMessages) {
        this.historyMessages = historyMessages == null ? new ArrayList<HistoryMessage>() : historyMessages;
        refreshList();
    }

    /**
     * Sorts the rows (newest activity first); the caller notifies the list.
     */
    public void refreshList() {
        // Sorts descending by HistoryMessage's own compareTo, so the order of the rows depends
        // wholly on that ordering.
        Collections.sort(historyMessages, Collections.reverseOrder());
    }

    /**
     * The row of the session, or -1.
     */
    public int getUserPosition(String sessionKey) {
        if (sessionKey == null) {
            return -1;
        }
        // A linear scan in which the first row with a matching key wins, so a duplicate key
        // resolves to the upper row.
        for (int i = 0; i < historyMessages.size(); i++) {
            if (sessionKey.equals(HistoryMessage.findSessionKey(historyMessages.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new message came in for the session: it becomes the row's last message, with the unread
     * count the long connection keeps.
     */
    public void refreshLastMsgAndUnreadCount(String sessionKey, Integer unreadCount, ServiceChatMessage message) {
        int position = getUserPosition(sessionKey);
        // A message for a session that has no row is dropped rather than creating a row.
        if (position < 0) {
            return;
        }
        HistoryMessage hm = historyMessages.get(position);
        addMessage(hm, message);
        // A null count leaves the row's current unread count as it is.
        if (unreadCount != null) {
            hm.setNoReadCount(unreadCount);
        }
    }

    /**
     * After a chat was closed: the row (at position, or found under oldSessionKey when position is
     * -1) takes the chat's last message and its group, which moves it to newSessionKey; all of it
     * is read.
     */
    public void refreshLastMessage(int position, String oldSessionKey, String newSessionKey,
            ServiceChatMessage message, GroupChat groupChat) {
        // A stale position, or -1, falls back to finding the row by its old session key.
        if (position < 0 || position >= historyMessages.size()) {
            position = getUserPosition(oldSessionKey);
        }
        if (position < 0) {
            return;
        }
        HistoryMessage hm = historyMessages.get(position);
        if (groupChat != null) {
            hm.setGroupChat(groupChat);
        }
        addMessage(hm, message);
        // Reset after the message is added, so the closed chat shows as fully read.
        hm.setNoReadCount(0);
    }

    private void addMessage(HistoryMessage hm, ServiceChatMessage message) {
        if (message == null) {
            return;
        }
        // A fresh copy is built and set back, so the list the row held before is never modified in
        // place.
        List<ServiceChatMessage> messages = hm.getMessages() == null
                ? new ArrayList<ServiceChatMessage>() : new ArrayList<ServiceChatMessage>(hm.getMessages());
        messages.add(message);
        hm.setMessages(messages);
        // The refresh time is the moment of this update, not the message's own time; this is the
        // time the row shows.
        hm.setRefreshTime(System.currentTimeMillis());
    }

    public void removeHistoryMessage(String sessionKey, boolean notify) {
        int position = getUserPosition(sessionKey);
        if (position >= 0) {
            historyMessages.remove(position);
            // Callers removing several rows can pass false and notify once at the end.
            if (notify) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        return historyMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return historyMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_customer_service, parent, false);
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.userName);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.data);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.unread = (TextView) convertView.findViewById(R.id.msg_number);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        HistoryMessage hm = historyMessages.get(position);
        ServiceChatCustomer customer = hm.getCustomer();
        holder.name.setText(ServiceChatCustomer.findShowName(customer));
        List<ServiceChatMessage> messages = hm.getMessages();
        // Null when the row has no messages yet; otherwise the most recently appended message.
        ServiceChatMessage last = messages == null || messages.isEmpty() ? null : messages.get(messages.size() - 1);
        holder.lastMessage.setText(FaceConversionUtil.getInstace().getExpressionString(context,
                ServiceChatMessage.getShowShotMsg(last)));
        holder.time.setText(Utils.getFormatMmsDate(hm.getRefreshTime(), false));
        // The badge is hidden explicitly because a recycled row may still show another session's
        // count.
        if (hm.getNoReadCount() > 0) {
            holder.unread.setVisibility(View.VISIBLE);
            holder.unread.setText(String.valueOf(hm.getNoReadCount()));
        } else {
            holder.unread.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class Holder {
        TextView name;
        TextView lastMessage;
        TextView time;
        TextView unread;
    }
}
