/*
 * Looks up traffic violation records. It first asks the ApiInvoker for a list of endpoints, each
 * with a type code and a base URL, and keeps those whose type equals queryType. For each kept
 * endpoint it builds a GET query from either the plate number and car type or the name and id
 * number, then calls the endpoint. From the first usable response it parses the
 * "redata.erracc.err" array into QueryInfo objects, sorted newest first. The date helpers turn
 * each record's epoch-seconds time into year and month.day strings.
 */
package com.prisavel.app.car.service.impl;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.QueryInfo;
import com.prisavel.app.car.entity.ViolationInfo;
import com.prisavel.app.car.service.ViolationQueryService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ViolationQueryServiceImpl implements ViolationQueryService {

	private ApiInvoker api;

	public ViolationQueryServiceImpl (ApiInvoker api) {
		this.api = api;
	};
	
	@Override
	public List<QueryInfo> query(String queryType, String plateNumbe, String carType,
			String name, String idNumber) {
		// The reply should be an array of objects with "CType" and "ViolationURL"; a null or
		// non-array reply leaves the list empty, so the method ends by returning null.
		JsonNode rn = api.invoke("telematicsBizAction.getViolationURL");
		List<ViolationInfo> list = new ArrayList<ViolationInfo>();
		if (rn != null && rn.isArray()) {
			for (int i = 0; i < rn.size(); i++) {
				ViolationInfo info = new ViolationInfo();
				info.setType(rn.get(i).get("CType").asText());
				info.setViolationURL(rn.get(i).get("ViolationURL").asText());
				list.add(info);
			}
		}
		for (ViolationInfo vInfo : list) {
			// queryType must be non-null, since equals is called on it; endpoints of other types
			// are skipped.
			if (!queryType.equals(vInfo.getType())) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			// "1": query by plate number, "2": query by driver name and id number
			if (queryType.equals("1")) {
				// Each parameter name is always appended, so an empty plate gives
				// "plate_number=&car_type=".
				sb.append("?uid=YOUR_UID&pwd=YOUR_PASSWORD&plate_number=");
				
				try {
					if (!TextUtils.isEmpty(plateNumbe)) {
						// Only the plate number here and the name below are URL-encoded; car type
						// and id number are appended as passed in.
						sb.append(URLEncoder.encode(plateNumbe, "UTF-8"));
					}
				} catch (UnsupportedEncodingException e1) {
					
					e1.printStackTrace();
				}
				sb.append("&car_type=");
				if (!TextUtils.isEmpty(carType)) {
					sb.append(carType);
				}
				sb.append("&ziparea=null&certificate=null&color=null");
				
			} else if (queryType.equals("2")) {
				sb.append("?uid=YOUR_UID&pwd=YOUR_PASSWORD&name=");
				
				try {
					if (!TextUtils.isEmpty(name)) {
						sb.append(URLEncoder.encode(name, "UTF-8"));
					}
				} catch (UnsupportedEncodingException e1) {
					
					e1.printStackTrace();
				}
				sb.append("&id_number=");
				if (!TextUtils.isEmpty(idNumber)) {
					sb.append(idNumber);
				}
				sb.append("&ziparea=null");
			}
			
			// The query string starts with "?", so the stored ViolationURL is expected to carry no
			// query of its own.
			HttpGet httpRequest = new HttpGet(vInfo.getViolationURL() + sb.toString());
			HttpResponse	httpResponse;
			HttpClient httpClient;
			try {
				httpClient = new DefaultHttpClient();
				
				// Connecting may take up to 15 seconds, and each read may wait up to 30 seconds.
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
				
				httpResponse = httpClient.execute(httpRequest);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// A network failure on one endpoint ends the whole lookup with null; later
				// matching endpoints are not tried.
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// A non-200 status falls through the loop to the next matching endpoint.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				List<QueryInfo> qlist = new ArrayList<QueryInfo>();
				
				String strResult;
				try {
					strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					if (strResult == null) {
						continue;
					}
					ObjectMapper mapper = new ObjectMapper();
					JsonNode node = mapper.readTree(strResult);
					JsonNode node1 = node.get("redata");
					// A 200 reply without "redata" returns the empty list built above rather than
					// null.
					if (node1 != null) {
						// If "redata" is present but "erracc" is missing, node2 is null and the
						// err list is treated as missing.
						JsonNode node2 = node1.get("erracc");
						JsonNode node3 = node2 == null ? null : node2.get("err");
						// A missing or empty err array moves on to the next matching endpoint
						// instead of returning.
						if (node3 == null || node3.size() <= 0) {
							continue;
						}
						for (int i = 0; i < node3.size(); i++) {
							QueryInfo info = new QueryInfo();
							info.setErrNum(node3.get(i).get("err_num").asText());
							info.setDsr(node3.get(i).get("dsr").asText());
							info.setDemeritPoints(node3.get(i).get("demerit_points").asText());
							info.setPunishMoney(node3.get(i).get("punish_money").asText());
							info.setErrAddr(node3.get(i).get("err_addr").asText());
							info.setErrAction(node3.get(i).get("err_action").asText());
							// err_time is read as seconds since the epoch, and the date helpers
							// rely on that.
							long time = node3.get(i).get("err_time").asLong();
							info.setTime(time);
							try {
								info.setYear(getYear(time));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							try {
								info.setMd(getMD(time));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							qlist.add(info);
						}
						// The list is ordered newest first by the comparator below.
						Collections.sort(qlist, queryInfoComparator);
					}
				} catch (org.apache.http.ParseException e) {
					e.printStackTrace();
					// A body that cannot be read or parsed turns the result into null.
					qlist = null;
				} catch (IOException e) {
					e.printStackTrace();
					qlist = null;
				}
				return qlist;
			}
		}
		// Reached when no matching endpoint returned a 200 that ended in a return above.
		return null;
	}
	/**
	 * Orders by getTime descending: times 100 and 200 put the record at 200 first. If either side
	 * is null, the pair compares equal.
	 */
	private Comparator<QueryInfo> queryInfoComparator = new Comparator<QueryInfo>() {

		@Override
		public int compare(QueryInfo lhs, QueryInfo rhs) {
			if (lhs == null || rhs == null) {
				return 0;
			}
			long time1 = lhs.getTime();
			long time2 = rhs.getTime();
			if (time1 > time2) {
				return -1;
			} else if (time1 == time2){
				return 0;
			} else {
				return 1;
			}
		}
		
	};
	@SuppressLint("SimpleDateFormat")
	public String getYear(long time) throws ParseException {
		SimpleDateFormat  sf = new SimpleDateFormat("yyyy");
		return sf.format( new Date(time*1000L));
	}
	@SuppressLint("SimpleDateFormat")
	public String getMD(long time) throws ParseException {
		SimpleDateFormat  sf = new SimpleDateFormat("MM.dd");
		return sf.format( new Date(time*1000L));
	}
}
