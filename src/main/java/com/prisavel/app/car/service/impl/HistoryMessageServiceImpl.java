/*
 * Wraps a remote message-history API reached through the invoker at one fixed URL. It covers pages
 * of one conversation thread, the latest threads of a participant and the last sender source, and
 * maps the JSON results into entities with the shared Jackson mapper. The paged calls return null
 * when the invoker gives no result, and otherwise return a page whose list is empty if the payload
 * is not an array or fails to map. downloadFile copies a message's attachment into a folder on
 * external storage. getServiceName looks up display names for thread counterparts in one batch
 * call and writes them back onto the entities it was given.
 */
package com.prisavel.app.car.service.impl;

import android.os.Environment;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.entity.HistoryMsg;
import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.entity.QueryLatestThreadsEntity;
import com.prisavel.app.car.entity.ServiceName;
import com.prisavel.app.car.service.HistoryMessageService;
import com.prisaren.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryMessageServiceImpl implements HistoryMessageService{

	/**
	 * Replaces the invoker used by every later call; the URL stays as set in the constructor
	 * because it is final.
	 */
	public void setInvoker(ApiInvoker invoker) {
		this.invoker = invoker;
	}

	private ApiInvoker invoker;
	
	private final String url;
	
	public HistoryMessageServiceImpl(ApiInvoker invoker){
		this.invoker = invoker;
		this.url = Const.MESSAGE_HELPER_CLQ_URL;
	}
	@Override
	public PagedResults<HistoryMsg> getHistoryMessage(int pageNo, int pageSize,String send,String from, String lastId) {
		Map<String,Object> parameters = new HashMap<String,Object>();
		parameters.put("participant1",send);
		parameters.put("participant2",from);
		parameters.put("lastId", lastId);
		// Paging goes to the invoker as separate arguments, while the map carries both
		// participants and lastId; lastId is put even when null.
		ApiInvoker.PagedResult pagedResult = invoker.invokePagedWithUrl(url,"queryThread",pageNo,pageSize,parameters);
		if(pagedResult!=null){
			PagedResults<HistoryMsg> ret = new PagedResults<HistoryMsg>();
			ret.pageNo = pagedResult.pageNo;
			ret.pageSize = pagedResult.pageSize;
			ret.totalPage = pagedResult.totalPage;
			ret.results = new ArrayList<HistoryMsg>();
			JsonNode rs = pagedResult.result;
			// If the result is missing or not an array, results keeps the empty list set above, so
			// callers still get the paging numbers. A mapping failure is only logged and also
			// leaves that empty list.
			if(pagedResult.result!= null && pagedResult.result.isArray()){
				try {
					ret.results = ObjectMapperHelper.getObjectMapper().readValue(
							ObjectMapperHelper.getObjectMapper().treeAsTokens(rs),
									new TypeReference<List<HistoryMsg>>() {});
				} catch (Exception e) {
					LogUtils.e(getClass().getSimpleName(),e.getMessage(),e);
				}
			}
			return ret;
		}
		// Null means the invoker returned no paged result at all, which is different from an empty
		// page.
		return null;
	}
	@Override
	public String getLastSenderSource(String participant1,String participant2, boolean getCustomerSource) {
		Map<String,Object> parameters = new HashMap<String,Object>();
		parameters.put("participant1",participant1);
		parameters.put("participant2",participant2);
		parameters.put("query_customer",getCustomerSource);
		JsonNode result = invoker.invokeWithUrl(url, "queryLastSource", parameters);
		// The response node is returned as text; null only when the invoker returned nothing.
		return result == null ? null : result.asText();
		
	}
	@Override
	public void downloadFile(HistoryMsg fileInfo) {

		// getProp1() serves both as the local file name and as the suffix appended to the download
		// URL.
		if(fileInfo != null && !TextUtils.isEmpty(fileInfo.getDownloadUrl())){
			int byteread = 0;
			File fileFolder = new File(Environment.getExternalStorageDirectory()
					, "ynwl");
			if (!fileFolder.exists()) {
				fileFolder.mkdirs();
			}

			// The mkdirs result is not checked, so exists() is tested again; if the folder could
			// not be created, the download is skipped without any error.
			if (fileFolder.exists()) {
				File file = new File(fileFolder, fileInfo.getProp1());
				// A name such as "../a.txt" resolves outside the "ynwl" folder, so the method
				// returns without downloading.
				if (!isInsideFolder(fileFolder, file)) {
					return;
				}
				InputStream in = null;
				OutputStream os =null;
				try {
					 URL url = new URL(fileInfo.getDownloadUrl()+fileInfo.getProp1());
					 HttpURLConnection urlConnection = (HttpURLConnection)   url.openConnection();
					 urlConnection.setConnectTimeout(30000);
					 urlConnection.setReadTimeout(60000);
					 urlConnection.connect();

					  in = urlConnection.getInputStream();
					  os = new FileOutputStream(file);

					byte[] buffer = new byte[8 * 1024];

					// Copies up to 8 KB at a time, writing only the byteread bytes actually
					// filled, until read returns -1 at end of stream.
					while ((byteread = in.read(buffer, 0, buffer.length)) != -1) {
						os.write(buffer, 0, byteread);
					}
					
					urlConnection.disconnect();

					// only a completed download gets a local path
					fileInfo.setFileLocalPath(file.getAbsolutePath());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	/**
	 * Adding the separator stops a sibling such as "ynwl2/x" from passing the prefix test. Any
	 * IOException while resolving paths counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	@Override
	public PagedResults<QueryLatestThreadsEntity> getAllHistoryMsg(int page,
			int size, String participant, boolean is_customer) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("participant", participant);
		params.put("is_customer", is_customer);
		
		// Same mapping as getHistoryMessage, using the "queryLatestThreads" action with
		// participant and is_customer.
		ApiInvoker.PagedResult pagedResult = invoker.invokePagedWithUrl(url, "queryLatestThreads", page, size, params);
		if(pagedResult != null){
			PagedResults<QueryLatestThreadsEntity> ret = new PagedResults<QueryLatestThreadsEntity>();
			ret.pageNo = pagedResult.pageNo;
			ret.pageSize = pagedResult.pageSize;
			ret.totalPage = pagedResult.totalPage;
			ret.results = new ArrayList<QueryLatestThreadsEntity>();
			JsonNode rs = pagedResult.result;
			if(pagedResult.result!= null && pagedResult.result.isArray()){
				try {
					ret.results = ObjectMapperHelper.getObjectMapper().readValue(
							ObjectMapperHelper.getObjectMapper().treeAsTokens(rs),
									new TypeReference<List<QueryLatestThreadsEntity>>() {});
				} catch (Exception e) {
					LogUtils.e(getClass().getSimpleName(),e.getMessage(),e);
				}
			}
			return ret;
		}
		return null;
	}
	@Override
	public List<ServiceName> getServiceName(List<QueryLatestThreadsEntity> msgList){
		// Returns null, not an empty list, for null or empty input.
		if(msgList == null || msgList.size() == 0){
			return null;
		}
		List<ServiceName> ret = null;
		HashMap<String,QueryLatestThreadsEntity> map = new HashMap<String, QueryLatestThreadsEntity>();
		String[] ids = new String[msgList.size()];
		QueryLatestThreadsEntity entity;
		String temp;
		// The counterpart is the receiver when the customer sent the thread, otherwise the sender.
		// The map keeps only the last entity per id, but ids keeps duplicates, so with two threads
		// for "u1" only the second gets a service name.
		for(int i=0,l=msgList.size();i<l;i++){
			entity = msgList.get(i);
			if(entity.isSendByCustomer()){
				temp = entity.getReceiver();
			}else {
				temp = entity.getSender();
			}
			
			map.put(temp, entity);
			ids[i] = temp;
		}
		// One batch call sends every counterpart id under "imids".
		JsonNode rs  = invoker.invoke("telBizAction.getTelCCnm",  "imids",     ids);
		if(rs!= null && rs.isArray()){
			try {
				ret = (ObjectMapperHelper.getObjectMapper().readValue(
						ObjectMapperHelper.getObjectMapper().treeAsTokens(rs),
								new TypeReference<List<ServiceName>>() {}));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// Each returned name is written onto the matching entity, which changes elements of the
		// caller's list; ids not in the map are ignored. ret is null if the call returned no array
		// or the mapping failed.
		if(ret != null && ret.size()!=0){
			for(ServiceName s : ret){
				temp = s.getCImId();
				if(map.containsKey(temp)){
					entity = map.get(temp);
					entity.setServiceName(s.getCCnm());
				}
			}
		}
		return ret;
	}
}
