/*
 * Keeps a local database cache of server messages and answers list, unread-count and
 * latest-message queries from it. queryNotification asks the server for messages newer than the
 * newest cached id, parses them, and passes them through cacheInDB, which stores only those not
 * yet held for the same owner. Local read and delete calls change a row's state, while the
 * request* methods only send the matching server call, so callers that want both must make both
 * calls. When no types are given, an empty userId is limited to Notification and any other userId
 * covers every type.
 */
package com.prisavel.app.car.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.dao.MessageInfoDao;
import com.prisavel.app.car.dao.impl.MsgInfoDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoState;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.NotificationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NotificationServiceImpl implements NotificationService {

	/**
	 * One formatter, reused for every parsed message, that reads the server's minute-precision
	 * TCrtTm strings such as "2020-01-31 08:05".
	 */
	private SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
	private ApiInvoker api;
	private Context context;
	/**
	 * A HashSet, so registering the same listener twice still gives it one onUpdate call per
	 * notify.
	 */
	private Set<OnNotificationUpdateListener> listeners;
	private MessageInfoDao messageInfoDao ;
	
	public NotificationServiceImpl(Context context, ApiInvoker api) {
		this.context = context;
		this.api = api;
		listeners = new HashSet<NotificationService.OnNotificationUpdateListener>();
		this.messageInfoDao = new MsgInfoDaoImpl("msg_info");
	}
	
	@Override
	public List<MessageInfo> getLocalNotification(String userId, MessageInfoType... types) {
		
		// An empty type list means "everything this account may see": Notification alone for an
		// empty userId, otherwise every type.
		MessageInfoType[] finalTypes = types == null || types.length == 0 ? getMessageTypeByAccount(userId) : types;
		
		return this.messageInfoDao.queryAllByType(DataBaseHelperUtil.getReadableDatabase(), finalTypes, userId);
	}

	@Override
	public List<MessageInfo> getLocalNotificationWithoutReply(String userId) {
		// Passes every type explicitly, so even an empty userId gets all types here, unlike the
		// default in getLocalNotification.
		return getLocalNotification(userId, MessageInfoType.values());
	}

	@Override
	public List<MessageInfo> queryNotification(String userId) {
		
		// The newest cached id is looked up with the same default types the request uses below, so
		// the server is asked only for what the cache lacks; with nothing cached, "0" is sent.
		String lastMessageId = getLastNotificationId(userId);
		if (TextUtils.isEmpty(lastMessageId)) {
			lastMessageId = "0";
		}
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("CUserId", userId);
		MessageInfoType[] types;
		if (TextUtils.isEmpty(userId)) {
			types = new MessageInfoType[] { MessageInfoType.Notification };
		} else {
			types = MessageInfoType.values();
		}
		String[] codes = new String[types.length];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = types[i].getCode();
		}
		data.put("CType", codes);
		data.put("CMessageId", lastMessageId);
		
		List<MessageInfo> result = new ArrayList<MessageInfo>();
		JsonNode jn = this.api.invoke("messageBizAction.getHistoryMessageList", data);
		if (jn != null && jn.isArray()) {
			int max = jn.size();
			for (int i = 0; i < max; i++) {
				JsonNode m = jn.get(i);
				MessageInfo info = new MessageInfo();
				// CMessageId, CTitle, CCnt, CType and TCrtTm are read without a has() check,
				// unlike the optional fields, which fall back to "" (CLcnNo to null).
				info.setCMessageId(m.get("CMessageId").asText());
				info.setCTitle(m.get("CTitle").asText());
				info.setCCnt(m.get("CCnt").asText());
				info.setMessageType(MessageInfoType.parse(m.get("CType").asText()));
				info.setCDevCde(m.has("CDevCde") ? m.get("CDevCde").asText() : "");
				info.setCLcnNo(m.has("CLcnNo") ? m.get("CLcnNo").asText() : null);
				try {
					info.setTCrtTm(format.parse(m.get("TCrtTm").asText()));
				} catch (ParseException e) {
					e.printStackTrace();
					// A time that doesn't match the format is stored as the moment of parsing
					// instead.
					info.setTCrtTm(new Date());
				}
				info.setCBusinessId(m.has("CBusinessId") ? m.get("CBusinessId").asText() : "");
				info.setCUrl(m.has("CUrl") ? m.get("CUrl").asText() : "");
				// Only an explicit true BRead marks the message Read; a missing or false flag
				// leaves it UnRead.
				info.setMessageState(m.has("BRead") && m.get("BRead").asBoolean() ? MessageInfoState.Read : MessageInfoState.UnRead);
				
				result.add(info);
			}
		}
		
		// cacheInDB removes already-cached messages from result in place, so the caller receives
		// only new messages, each with its database id set.
		cacheInDB(result, userId);
		
		return result;
	}

	private void cacheInDB(List<MessageInfo> result, String userId) {
		// Messages fetched without a user are stored under the fixed owner "Anonymity", which
		// keeps them apart from any signed-in user's copy of the same message id.
		String owner = TextUtils.isEmpty(userId) ? "Anonymity" : userId;
		ArrayList<MessageInfo> toBeInsert = new ArrayList<MessageInfo>();
		for (Iterator<MessageInfo> iterator = result.iterator(); iterator.hasNext();) {
			MessageInfo messageInfo = iterator.next();
			// A message counts as a duplicate only when both message_id and owner match, so the
			// same server message can be cached once per owner.
			if (messageInfoDao.isContain(DataBaseHelperUtil.getReadableDatabase(), new String[] { "message_id", "owner" }, new String[] { messageInfo.getCMessageId(), owner })) {
				iterator.remove();
			} else {
				messageInfo.setOwner(owner);
				toBeInsert.add(messageInfo);
			}
		}
		
		long[] ids = this.messageInfoDao.insertAll(DataBaseHelperUtil.getWritableDatabase(), toBeInsert);
		
		// Ids are matched to toBeInsert by position, so insertAll's ids must follow the order of
		// the list it was given.
		for (int i = 0; i < ids.length; i++) {
			toBeInsert.get(i).setDbId(ids[i]);
		}
	}
	
	@Override
	public void addNotificationListener(OnNotificationUpdateListener l) {
		listeners.add(l);
	}

	@Override
	public void removeNotificationListener(OnNotificationUpdateListener l) {
		listeners.remove(l);
	}

	@Override
	public void notifyNotificationUpdate(List<MessageInfo> updates) {
		// Walks the live set, so a listener must not add or remove listeners from inside onUpdate.
		for (OnNotificationUpdateListener l : listeners) {
			l.onUpdate(updates);
		}
	}

	@Override
	public long getUnReadCount(String userId, MessageInfoType... types) {
		
		MessageInfoType[] finalTypes = types == null || types.length == 0 ? getMessageTypeByAccount(userId) : types;
		
		return this.messageInfoDao.getUnReadCountByType(DataBaseHelperUtil.getReadableDatabase(), userId, finalTypes);
	}

	@Override
	public long getUnReadCountByDevId(String userId, String devId, MessageInfoType... types) {
		if (types == null || types.length == 0) {
			types = getMessageTypeByAccount(userId);
		}
		
		// With an empty devId, the count covers every device rather than filtering on one.
		if (TextUtils.isEmpty(devId)) {
			return this.messageInfoDao.getUnReadCountByType(DataBaseHelperUtil.getReadableDatabase(), userId, types);
		} else {
			return this.messageInfoDao.getUnReadCountByTypeAndDevId(DataBaseHelperUtil.getReadableDatabase(), userId, devId, types);
		}
		
	}
	
	private MessageInfoType[] getMessageTypeByAccount(String userId) {
		return TextUtils.isEmpty(userId) ? new MessageInfoType[] { MessageInfoType.Notification } : MessageInfoType.values();
	}

	@Override
	public String getLastNotificationId(String userId, MessageInfoType... types) {
		
		if (types == null || types.length == 0) {
			// Repeats the default from getMessageTypeByAccount inline; changing one without the
			// other would make these lookups disagree with the list and count queries.
			types = TextUtils.isEmpty(userId) ? new MessageInfoType[] { MessageInfoType.Notification } : MessageInfoType.values();
		}

		return this.messageInfoDao.getLastInfoMessageId(DataBaseHelperUtil.getReadableDatabase(), types, userId);
	}

	@Override
	public String getLastMsgTime(String userId,String devId, MessageInfoType... types) {
		
		if (types == null || types.length == 0) {
			types = TextUtils.isEmpty(userId) ? new MessageInfoType[] { MessageInfoType.Notification } : MessageInfoType.values();
		}
		
		return this.messageInfoDao.getLastMsgTime(DataBaseHelperUtil.getReadableDatabase(), types, userId, devId);
		
	}
	
	@Override
	public String getLastMsgContent(String userId, String devId, MessageInfoType... types) {
		
		if (types == null || types.length == 0) {
			types = TextUtils.isEmpty(userId) ? new MessageInfoType[] { MessageInfoType.Notification } : MessageInfoType.values();
		}
		return messageInfoDao.getLastMsgContent(DataBaseHelperUtil.getReadableDatabase(), types, userId, devId);
	}

	@Override
	public boolean readNotification(long id) {
		// True only when exactly one row changed; an id that matches no row gives false.
		return updateNotificationState(id, MessageInfoState.Read);
	}
	
	@Override
	public void requestReadNotification(String... messageId) {
		// Only informs the server, and its reply is ignored; the cached row keeps its state until
		// readNotification is called.
		this.api.invoke("messageBizAction.readMessages", "CMessageIds", messageId);
	}
	
	@Override
	public boolean readNotificationByType(MessageInfoType type) {
		return updateNotificationStateByType(type, MessageInfoState.Read);
	}
	
	@Override
	public boolean deleteNotification(long id) {
		// Deleting is a state change to Deleted, not a row removal, so the message id stays cached
		// and the same message is not inserted again.
		return updateNotificationState(id, MessageInfoState.Deleted);
	}
	
	@Override
	public void requestDeleteNotification(String... messageId) {
		this.api.invoke("messageBizAction.deleteMessages", "CMessageIds", messageId);
	}
	
	private boolean updateNotificationState(long id, MessageInfoState state) {
		return this.messageInfoDao.updateState(DataBaseHelperUtil.getWritableDatabase(), id, state) == 1;
	}
	
	private boolean updateNotificationStateByType(MessageInfoType type, MessageInfoState state) {
		// Reports true when at least one row changed, so a type that matches several rows
		// returns true once they are updated.
		return this.messageInfoDao.updateStateByType(DataBaseHelperUtil.getWritableDatabase(), type, state) > 0;
	}
	
}
