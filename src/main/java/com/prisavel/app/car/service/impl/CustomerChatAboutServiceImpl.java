/*
 * Wraps the customer chat backend calls: it lists the admins who can serve a customer, loads the
 * chat history, marks messages as read and releases the service, each time sending a small
 * key/value map through the shared ApiInvoker. It also fetches the files that history messages
 * point to. A file already on the device is used as it is, and any other is downloaded. Each
 * message then bumps the static counter DownLoadTask.taskSize, and the listener gets "down_finish"
 * once the count equals the list size.
 */
package com.prisavel.app.car.service.impl;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.download.DownLoadTask;
import com.prisavel.app.car.download.DownloadListener;
import com.prisavel.app.car.download.HTTPDownloadUtil;
import com.prisavel.app.car.entity.AdminListMessage;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.service.CustomerChatAboutService;
import com.prisavel.app.car.util.ApiUtil;
import com.prisavel.app.car.util.File2Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CustomerChatAboutServiceImpl implements CustomerChatAboutService{
	private ApiInvoker apiInvoker;
	// 查询可提供服务的管理员
	private static final String QUERY_SERVICE_LIST = "app_query_admin_list";
	// 查询历史聊天记录
	private static final String QUERY_HISTORY_MESSAGE = "app_query_admin_history_message";
	// 消息置为已读
	private static final String CHANGE_MESSAGE_STATUS = "app_message_status";
	// 释放服务
	private static final String RELEASE_SERVICE_URL = "app_release_admin";
	
	public CustomerChatAboutServiceImpl(ApiInvoker api){
		this.apiInvoker = api;
	}
	
	@Override
	public List<AdminListMessage> queryAdminList(String customerid,
			int idtImRecord) {
		Map<String, Object> keyvals = new HashMap<String, Object>();
		keyvals.put("customerid", customerid);
		// The admin list is read from the response's "data" node, while the history query below
		// reads "records".
		List<AdminListMessage> admins = ApiUtil.readObject(QUERY_SERVICE_LIST,
				apiInvoker.invokeWithUrl(QUERY_SERVICE_LIST, QUERY_SERVICE_LIST,keyvals).get("data"),
				new TypeReference<List<AdminListMessage>>(){});
		return admins;
	}
	
	// 查询历史聊天记录
	@Override
	public List<ServiceChatMessage> queryHistoryMessage(String customerid,
			String enterpriseCode, String idtImRecord, String seatName) {
		Map<String, Object> keyvals = new HashMap<String, Object>();
		keyvals.put("customerid", customerid);//客服id
		keyvals.put("enterpriseCode", enterpriseCode);//企业(品牌)编码
		keyvals.put("seatName", seatName);
		keyvals.put("idtImRecord", idtImRecord);
		List<ServiceChatMessage> message = ApiUtil.readObject(QUERY_HISTORY_MESSAGE,
				apiInvoker.invokeWithUrl(QUERY_HISTORY_MESSAGE,QUERY_HISTORY_MESSAGE, keyvals).get("records"),
				new TypeReference<List<ServiceChatMessage>>(){});
		return message;
	}
	
	/**
	 * 下载消息文件
	 * @param listener
	 * @param messages
	 */
	@Override
	public void downMessageFile(final DownloadListener listener,ServiceChatMessage... messages){
		// A null array does nothing. An empty array still forwards an empty list, and with no
		// messages the listener is never told "down_finish".
		if(messages!=null){
			List<ServiceChatMessage> messageList = new ArrayList<ServiceChatMessage>();
			Collections.addAll(messageList, messages); 
			downMessageFile(messageList, listener);
		}
	}
	
	/**
	 * 下载消息文件，本地已存在的文件直接使用
	 * @param messageList
	 * @param listener
	 */
	@Override
	public void downMessageFile(final List<ServiceChatMessage> messageList, final DownloadListener listener){
		for(int i = 0; i < messageList.size(); i++){
			// The finish count is the full list size; messages that are skipped or resolved
			// locally are counted as finished at once, so the shared counter reaches it when every
			// message is done.
			final int taskSize = messageList.size();
			final ServiceChatMessage m = messageList.get(i);
			if(m.getContent() != null && m.getContent().startsWith("http://")){
				int index = m.getContent().lastIndexOf("/");
				if(index > 0){
					String fileName = m.getContent().substring(index + 1);
					String filePath = File2Util.existFile(fileName);
					if(filePath != null){
						m.setFileLocalPath(filePath);
						countFinished(taskSize, listener);
						continue;
					}
				}
				// The download runs through its own callback. Whatever the status, the message is
				// counted, so one failed download does not hold back "down_finish". Only
				// "down_success" records the local path.
				HTTPDownloadUtil.downLoadFileByTask(m.getContent(), File2Util.getBasePath(), new DownloadListener() {
					@Override
					public void onDownResult(String status, String filepath) {
						if(status.equals("down_success")){
							m.setFileLocalPath(filepath);
						}
						countFinished(taskSize, listener);
					}
				});
			} else {
				countFinished(taskSize, listener);
			}
		}
	}

	/**
	 * Synchronized on the class because download callbacks and the calling thread all bump the
	 * same static counter. Example: three messages, one found locally, one not http and one
	 * downloaded, reach 3 on the download callback. The counter then resets to 0 so the next batch
	 * starts fresh.
	 */
	private static synchronized void countFinished(int taskSize, DownloadListener listener){
		DownLoadTask.taskSize++;
		if(DownLoadTask.taskSize == taskSize){//全部下载完毕，清零重新计数
			DownLoadTask.taskSize = 0;
			if(listener != null){
				listener.onDownResult("down_finish", null);
			}
		}
	}

	/**
	 * 将聊天信息置为已读
	 */
	@Override
	public void changeMessageStatus(String customerId, String enterpriseCode, String seatName) {
		Map<String, Object> keyvals = new HashMap<String, Object>();
		keyvals.put("customerid", customerId);//客服id
		keyvals.put("enterpriseCode", enterpriseCode);//企业(品牌)编码
		keyvals.put("seatName", seatName);
		// The server response is discarded; the call is made only for its side effect.
		apiInvoker.invokeWithUrl(CHANGE_MESSAGE_STATUS, CHANGE_MESSAGE_STATUS, keyvals);
		return;
	}
	
	/**
	 * 释放服务
	 */
	@Override
	public void releaseService(final String customerId){
		// A null or empty id sends no request at all.
		if (TextUtils.isEmpty(customerId)) {
			return;
		}
		// The request runs on a new thread, so the caller returns at once. A failure there is only
		// printed and never reported back.
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				Map<String, Object> keyvals = new TreeMap<String, Object>();
				keyvals.put("customerid", customerId);
				try {
					apiInvoker.invokeWithUrl(
							RELEASE_SERVICE_URL, 
							RELEASE_SERVICE_URL, 
							keyvals);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(runnable).start();
	}
	
}
