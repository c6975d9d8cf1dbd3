/*
 * Wraps the customer-service chat endpoints of the backend. Each public method packs its arguments
 * into a parameter map and sends it through the shared ApiInvoker under an endpoint name. Where a
 * reply is expected, it maps one field of the returned JSON to entity objects through ApiUtil. The
 * four send methods differ only in message type and extra keys, and all of them pass into one
 * private builder that adds the common routing fields. uploadFile returns the url, file name and
 * MIME type that the image, audio and file senders take. downMessageFile gives received file
 * messages a local path, either by reusing an existing file or by starting a background download.
 */
package com.prisavel.app.car.service.impl;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.download.DownloadListener;
import com.prisavel.app.car.download.HTTPDownloadUtil;
import com.prisavel.app.car.entity.CommonWord;
import com.prisavel.app.car.entity.HistoryMessage;
import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.entity.ServiceInfoCrm;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.ServiceChatAboutService;
import com.prisavel.app.car.util.ApiUtil;
import com.prisavel.app.car.util.File2Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ServiceChatAboutServiceImpl implements ServiceChatAboutService {
	private static final String TAG = ServiceChatAboutServiceImpl.class.getSimpleName();
	/**
	 * Parameter names for sent messages, used by index: the send methods set 3 (type), 5
	 * (filename) and 7 (mimeType), and sendMessage fills 0, 1, 2, 4, 6 and, only when a session id
	 * is set, 8. Reordering the array changes which key each value is sent under.
	 */
	public static final String[] SEND_MSG_KEY = { "targetJID", "adminid", "enterpriseCode", "type", "body", "filename", "seq", "mimeType", "idtIMSession" };
 
	private static final String QUERY_MESSAGE_BY_USER_ID = "app_query_customer_history_message";
	private static final String QUERY_CUSTOMER_LIST = "app_query_customer_list";
	private static final String SEND_MSG_URL = "app_send_im_message";
	private static final String AUDIO_STATUS_URL = "app_audio_status";
	private static final String GET_LATEST_MESSAGE_URL = "app_get_im_message";
	private static final String GET_SERVICE_INFO_URL = "app_admin_info";
	private static final String GET_COMMON_LANGUAGE = "app_admin_get_common_language";
	private static final String GET_GROUP_SERVICE_INFO = "app_query_group_chat_info";
	private ApiInvoker apiInvoker;

	public ServiceChatAboutServiceImpl(ApiInvoker apiInvoker) {
		this.apiInvoker = apiInvoker;
	}

	public List<ServiceChatMessage> queryHistoryMessageListByUserId(String userId, String adminId, String enterpriseCode, String idtImRecord,int groupId) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("adminid", adminId);
		data.put("enterpriseCode", enterpriseCode);
		data.put("customerid", userId);
		data.put("idtImRecord", idtImRecord);
		data.put("idtIMSession", groupId);
		JsonNode node = apiInvoker.invokeWithUrl(QUERY_MESSAGE_BY_USER_ID, QUERY_MESSAGE_BY_USER_ID, data);
		// The reply's "records" array is mapped to a list of chat messages.
		return ApiUtil.readObject(QUERY_MESSAGE_BY_USER_ID, node.get("records"), new TypeReference<List<ServiceChatMessage>>() {
		});
	}

	public List<HistoryMessage> getHistoryRosterAndMessage(String adminId, String enterpriseCode) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("adminid", adminId);
		data.put("enterpriseCode", enterpriseCode);
		JsonNode node = apiInvoker.invokeWithUrl(QUERY_CUSTOMER_LIST, QUERY_CUSTOMER_LIST, data);
		return ApiUtil.readObject(QUERY_CUSTOMER_LIST, node.get("data"), new TypeReference<List<HistoryMessage>>() {
		});
	}

	public String[] uploadFile(String seq, String filePath) {
		JsonNode jsonNode = apiInvoker.invokeUpload(seq, filePath);
		// The result order is fixed: index 0 is the url, 1 the file name, 2 the MIME type.
		// asText("") turns a JSON null into an empty string.
		String f[] = { jsonNode.get("url").asText(""), jsonNode.get("filename").asText(""), jsonNode.get("mimeType").asText("") };
		return f;
	}

	public void sendTextMessage(String targetJID, String adminId, String enterpriseCode, String body, String seq, String idtIMSession) {
		Map<String, Object> pm = new TreeMap<String, Object>();
		pm.put(SEND_MSG_KEY[3], "text");
		sendMessage(pm, targetJID, adminId, enterpriseCode, seq, body, idtIMSession);
	}

	public void sendImgMessage(String targetJID, String adminId, String enterpriseCode, String url, String seq, String fileName, String mineType, String idtIMSession) {
		Map<String, Object> pm = new TreeMap<String, Object>();
		pm.put(SEND_MSG_KEY[3], "img");
		pm.put(SEND_MSG_KEY[5], fileName);
		pm.put(SEND_MSG_KEY[7], mineType);
		sendMessage(pm, targetJID, adminId, enterpriseCode, seq, url, idtIMSession);
	}

	public void sendAudioMessage(String targetJID, String adminId, String enterpriseCode, String url, String seq, String fileName, String mineType, String second, String idtIMSession) {
		Map<String, Object> pm = new TreeMap<String, Object>();
		pm.put(SEND_MSG_KEY[3], "audio");
		pm.put(SEND_MSG_KEY[5], fileName);
		pm.put(SEND_MSG_KEY[7], mineType);
		if (!TextUtils.isEmpty(second)) {
			// The voice length is embedded as a JSON string in the "extra" key, so second "12"
			// gives {"voiceLength":"12"}. A null or empty length leaves "extra" out.
			pm.put("extra", String.format("{\"voiceLength\":\"%s\"}", second));
		}
		sendMessage(pm, targetJID, adminId, enterpriseCode, seq, url, idtIMSession);
	}

	public void sendOtherFileMessage(String targetJID, String adminId, String enterpriseCode, String url, String seq, String fileName, String mineType, String idtIMSession) {
		Map<String, Object> pm = new TreeMap<String, Object>();
		pm.put(SEND_MSG_KEY[3], "file");
		pm.put(SEND_MSG_KEY[5], fileName);
		pm.put(SEND_MSG_KEY[7], mineType);
		sendMessage(pm, targetJID, adminId, enterpriseCode, seq, url, idtIMSession);
	}

	/**
	 * Completes a message map whose type-specific keys are already set and posts it. The varargs
	 * order is targetJID, adminId, enterpriseCode, seq, body or url, idtIMSession. For example,
	 * sendTextMessage("a","b","c","hi","7","0") posts type=text, targetJID=a, adminid=b,
	 * enterpriseCode=c, body=hi, seq=7 and no idtIMSession.
	 */
	private void sendMessage(Map<String, Object> pm, String... pmEX) {
		pm.put(SEND_MSG_KEY[0], pmEX[0]);
		pm.put(SEND_MSG_KEY[1], pmEX[1]);
		pm.put(SEND_MSG_KEY[2], pmEX[2]);
		pm.put(SEND_MSG_KEY[4], pmEX[4]);
		// The indexes cross here: argument 3 is seq and argument 4 is the body or url, so they go
		// to key indexes 6 and 4.
		pm.put(SEND_MSG_KEY[6], pmEX[3]);
		// The session id is sent only when it is set; null, empty and "0" all mean no session.
		if (!TextUtils.isEmpty(pmEX[5]) && !"0".equals(pmEX[5])) {
			pm.put(SEND_MSG_KEY[8], pmEX[5]);
		}
		apiInvoker.invokeWithUrl(SEND_MSG_URL, SEND_MSG_URL, pm);
	}

	public void downMessageFile(DownloadListener listener, ServiceChatMessage... mes) {
		// A null array does nothing; otherwise the messages are copied into a list for the list
		// overload.
		if (mes != null) {
			List<ServiceChatMessage> mesList = new ArrayList<ServiceChatMessage>();
			Collections.addAll(mesList, mes);
			downMessageFile(mesList, listener);
		}
	}

	public void downMessageFile(final List<ServiceChatMessage> list, final DownloadListener listener) {
		for (int i = 0; i < list.size(); i++) {
			final ServiceChatMessage m = list.get(i);
			if (m.getContent() != null && m.getContent().startsWith("http://")) {
				int lastIndex = m.getContent().lastIndexOf("/");
				if (lastIndex > 0) {
					String fileName = m.getContent().substring(lastIndex + 1);
					String filePath = File2Util.existFile(fileName);
					if (filePath != null) {
						m.setFileLocalPath(filePath);
						continue;
					}
				}
				// Otherwise the file is downloaded into the base directory. The message's local
				// path is set only on "down_success", and the caller's listener, when not null, is
				// told every result type.
				HTTPDownloadUtil.downLoadFileByTask(m.getContent(), File2Util.getBasePath(), new DownloadListener() {
					public void onDownResult(String type, String filePath) {
						if (type.equals("down_success")) {
							m.setFileLocalPath(filePath);
						} else if (type.equals("down_fail")) {
						}
						if (listener != null)
							listener.onDownResult(type, filePath);
					}
				});
			}
		}
	}

	public List<ServiceChatMessage> getLatestMessage(String adminId, String enterpriseCode, String seq, boolean delete, String messageId, String customerId) {
		Map<String, Object> data = new TreeMap<String, Object>();
		data.put("adminid", adminId);
		data.put("enterpriseCode", enterpriseCode);
		data.put("seq", seq);
		data.put("messageid", messageId);
		// The delete flag is sent only when false; when it is true the key is left out entirely.
		if (!delete) {
			data.put("delete", false);
		}
		// customerid is added only when non-empty, which lets a call skip the customer filter.
		if (!TextUtils.isEmpty(customerId)) {
			data.put("customerid", customerId);
		}
		JsonNode jsonNode = apiInvoker.invokeWithUrl(GET_LATEST_MESSAGE_URL, GET_LATEST_MESSAGE_URL, data);
		// The new messages are read from the reply's "msgs" array.
		return ApiUtil.readObject(GET_LATEST_MESSAGE_URL, jsonNode.get("msgs"), new TypeReference<List<ServiceChatMessage>>() {
		});
	}

	public ServiceInfoCrm getServiceInfo(String enterpriseCode, String seatName) {
		Map<String, Object> data = new TreeMap<String, Object>();
		data.put("enterpriseCode", enterpriseCode);
		data.put("seatName", seatName);
		JsonNode jsonNode = apiInvoker.invokeWithUrl(GET_SERVICE_INFO_URL, GET_SERVICE_INFO_URL, data);
		// The reply's "data" object is mapped to a single service-info entity.
		return ApiUtil.readObject(GET_SERVICE_INFO_URL, jsonNode.get("data"), ServiceInfoCrm.class);
	}

	public void changeAudioMessageStatus(String idtImRecord, String content, String enterpriseCode, boolean isCustomer) {
		Map<String, Object> data = new HashMap<String, Object>();
		// A record id, when given, identifies the audio message by itself. Without one, the
		// content and enterprise code are sent instead.
		if (!TextUtils.isEmpty(idtImRecord)) {
			data.put("idtImRecord", idtImRecord);
		} else {
			data.put("content", content);
			data.put("enterpriseCode", enterpriseCode);
		}
		data.put("isCustomer", isCustomer);
		apiInvoker.invokeWithUrl(AUDIO_STATUS_URL, AUDIO_STATUS_URL, data);
	}

	public PagedResults<CommonWord> queryCommonWordForService(int page, int pageSize, boolean type) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("flag", type);
		ApiInvoker.PagedResult pagedResult = apiInvoker.invokePagedWithUrl(GET_COMMON_LANGUAGE, GET_COMMON_LANGUAGE, page, pageSize, data);
		// The reply must contain results.list; otherwise an ApiInvocationException with code "-3"
		// is thrown before any conversion.
		if (!pagedResult.result.has("results") || !pagedResult.result.get("results").has("list")) {
			throw new ApiInvocationException(GET_COMMON_LANGUAGE, "-3", "数据解析异常");
		}
		// The list node is passed to ApiUtil together with the paged result to build the typed
		// page.
		return ApiUtil.change2Results(GET_COMMON_LANGUAGE, pagedResult, pagedResult.result.get("results").get("list"), CommonWord.class);
	}

	@Override
	public List<ServiceCrm> queryAllServiceInfoInGroup(int groupId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("idtIMSession", groupId);
		JsonNode jsonNode = apiInvoker.invokeWithUrl(GET_GROUP_SERVICE_INFO, GET_SERVICE_INFO_URL, params);
		// Group members are read from the reply's "result" array as service accounts.
		return ApiUtil.readObject(GET_SERVICE_INFO_URL, jsonNode.get("result"), new TypeReference<List<ServiceCrm>>(){});
	}


}
