/*
 * Turns batches of incoming chat messages into system notifications, one per conversation key. A
 * key is the sender JID joined with the seatName read from the message's JSON text. A synchronized
 * static map keeps a running unread count and the latest message for each key. Each notification
 * uses key.hashCode() as its id, so a new batch replaces the earlier notification for that key,
 * and removeNotificationByKey cancels it by the same hash. stopNotificationByKey suppresses one
 * key until startNotificationByKey clears it.
 */
package com.prisavel.app.car.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.ServiceCenterActivity;
import com.solveren.enen.R;
import com.solveren.im.entry.SEIMMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//通知栏的处理
public class NotificationUtil {

	/**
	 * 未读信息的总数
	 * String:cmUserJid+seatName
	 * objects[0]:(Integer)数据
	 * objects[1]:（SEIMMessage）
	 */
	private static Map<String, Object[]> unreadMsgCountMap
			= Collections.synchronizedMap(new HashMap<String, Object[]>());
	/**
	 * showNotification checks this flag, and nothing is posted while it is false.
	 */
	private static boolean showNotification=true;//是否发送notification
	/**
	 * Only one key can be suppressed at a time; setting it again replaces the previous one.
	 */
	private static String stopNotifyKey;//停止发送通知的key


	/**
	 * Resets only the count; the notification stays posted until removeNotificationByKey cancels
	 * it.
	 */
	public static void clearMsgCountByKey(String key){
		if(unreadMsgCountMap.containsKey(key)){
			unreadMsgCountMap.remove(key);
		}
	}

	public static void stopNotificationByKey(String key){
		stopNotifyKey=key;
	}


	/**
	 * 删除通知栏发送的通知
	 */
	public static void removeNotificationByKey(String key,Context context) {
		// A null or empty key does nothing.
		if (!TextUtils.isEmpty(key)) {
			NotificationManager nm = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
			nm.cancel(key.hashCode());
		}
	}



	public static void cleanAllNotificationForUser(Context context){
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification of every key that has a count, then clears all counts so the
		// next messages start from zero.
		for (String key : unreadMsgCountMap.keySet()) {
			nm.cancel(key.hashCode());
		}
		unreadMsgCountMap.clear();
	}


	public static void startNotificationByKey(){
		stopNotifyKey=null;
	}


	public static void handleMsgForNotification(List<SEIMMessage> list) {
		//消息分类
		if (list == null || list.size() == 0) {
			return;
		}
		Map<String, List<SEIMMessage>> groupedMsgList = new HashMap<>();

		for (SEIMMessage seimMessage : list) {
			// Messages whose text has no seatName, or fails to parse, are skipped and never
			// notified.
			String storageKey=getServiceRoleNameByExtraText(seimMessage.text);
			if(!TextUtils.isEmpty(storageKey)){
				// For example, cmUserJid "a@host" with seatName "sales" gives the key
				// "a@hostsales".
				String key=seimMessage.cmUserJid+storageKey;
				// A suppressed key never gets a list, so its messages are neither counted nor
				// notified.
				if (!groupedMsgList.containsKey(key) && !key.equals(stopNotifyKey)) {
					groupedMsgList.put(key, new ArrayList<SEIMMessage>());
				}
				if(!key.equals(stopNotifyKey)){
					groupedMsgList.get(key).add(seimMessage);
				}
			}
		}
		Iterator<Map.Entry<String, List<SEIMMessage>>> iterator = groupedMsgList.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<SEIMMessage>> entry = iterator.next();
			//+0 起始数目  +1 最后一条数据
			int msgNum = entry.getValue().size();
			if(msgNum>0) {
				// The last message in batch order becomes the notification body.
				SEIMMessage lastMsg = entry.getValue().get(msgNum - 1);
				if (!unreadMsgCountMap.containsKey(entry.getKey())) {
					unreadMsgCountMap.put(entry.getKey(), new Object[]{0, null});
				}
				Object[] value = unreadMsgCountMap.get(entry.getKey());
				// For example, a stored count of 3 plus a batch of 2 gives 5, and the title ends
				// in "(5)".
				value[0] = (Integer) value[0] + msgNum;
				value[1] = lastMsg;
				unreadMsgCountMap.put(entry.getKey(), value);
				String showTitle;
				if (!TextUtils.isEmpty(lastMsg.friendNickName)) {
					// The title is the nickname, seatName and running count, for example "nick
					// sales(5)".
					showTitle = lastMsg.friendNickName + " " + getServiceRoleNameByExtraText(lastMsg.text) + "(" + value[0] + ")";
				} else {
					showTitle = "(" + value[0] + ")";
				}
				// Reusing the key's hash as the id replaces the key's existing notification
				// instead of adding another.
				showNotification(entry.getKey().hashCode(), getLastMsg(lastMsg), showTitle, AndroidApplication.getContext());
			}
		}
	}


	/**
	 * Returns "" for empty text, a missing seatName, or text that is not valid JSON.
	 */
	private static String getServiceRoleNameByExtraText(String text){
		String roleName="";
		if(TextUtils.isEmpty(text)){
			return roleName;
		}
		try {
			JsonNode tree = ObjectMapperHelper.getObjectMapper().readTree(text);
			JsonNode node = tree.get("seatName");
			if (node != null) {
				roleName = node.asText();
			}
		}catch (IOException e){
			e.printStackTrace();
		}
		return roleName;
	}



	/**
	 * timeStr carries the title built by handleMsgForNotification.
	 */
	private static void showNotification(int mid, String content, String timeStr,Context context) {
		if(showNotification) {
			final NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
			final Intent intent = new Intent(context, ServiceCenterActivity.class);
			final PendingIntent contentIntent =
					PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

			final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

			mBuilder
					.setContentText(content)
					.setContentTitle(timeStr)
					.setAutoCancel(true)
					.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.logo);
			Notification notification = mBuilder.build();
			mNotificationManager.notify(mid, notification);
		}
	}


	private static String getLastMsg(SEIMMessage message){
		String lastMsg="";
		// Type 1 shows the text body, and types 2, 3 and 5 show bracketed placeholders; any other
		// type gives an empty body.
		switch (message.cmType){
			case 2:
				lastMsg="[图片]";
				break;
			case 1:
				lastMsg=message.cmBody;
				break;
			case 3:
				lastMsg="[语音]";
				break;
			case 5:
				lastMsg = "[文件]";
				break;
			default:
				break;
		}
		return lastMsg;
	}

}
