/*
 * Wraps the customer-service transfer and group-chat admin actions. Each method sends one action
 * through ApiInvoker.invokeWithUrl, passing the action constant as both of its first two
 * arguments. Each query then hands one named field of the response to Api2Util.readObject,
 * together with the action constant, to get a typed list. The queries supply filters for one
 * another: seat types, provinces, and cities for a chosen province feed queryChangeService, whose
 * results help pick the target for changeService.
 */
package com.prisavel.app.car.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.IMSessuinGroup;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.service.ChangeService;
import com.prisavel.app.car.util.Api2Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 换服务
 */
public class ChangeServiceImpl implements ChangeService {

	/**
	 * The only invoker; every method goes through invokeWithUrl.
	 */
	private ApiInvoker invoker;
	/**
	 * Each constant below is an action name, passed as both the first and second argument to
	 * invokeWithUrl.
	 */
	private static final String getSeatType = "app_admin_get_seat_type";
	private static final String getProvinceList = "app_admin_get_province";
	private static final String getCityList = "app_admin_get_city";
	private static final String getTranServiceInfo = "app_admin_get_service";
	private static final String CHANGE_SERVICE_URL = "app_admin_tran_service";
	private static final String ADD_SERVICE_URL = "app_create_group_chat";
	private static final String DELETE_SERVICE_URL = "app_delete_group_chat";

	public ChangeServiceImpl(ApiInvoker invoker) {
		this.invoker = invoker;
	}

	@Override
	public List<String> querySeatType() {
		// No request parameters are needed, so null is passed. The list is read from the
		// response's "seatType" field.
		JsonNode result = invoker.invokeWithUrl(getSeatType, getSeatType, null);
		List<String> list_seatType = Api2Util.readObject(getSeatType,
				result.get("seatType"), new TypeReference<List<String>>() {
				});
		return list_seatType;
	}

	@Override
	public List<String> queryProvinceList() {
		// The province list is read from the "provinceList" field; its entries are what
		// queryCityList expects as provinceName.
		JsonNode result = invoker.invokeWithUrl(getProvinceList,
				getProvinceList, null);
		List<String> list_provinceList = Api2Util.readObject(getProvinceList,
				result.get("provinceList"), new TypeReference<List<String>>() {
				});
		return list_provinceList;
	}

	@Override
	public List<String> queryCityList(String provinceName) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("provinceName", provinceName);
		// The list is read from the "cityList" field of the response.
		JsonNode result = invoker.invokeWithUrl(getCityList, getCityList,params);
		List<String> list_cityList =Api2Util.readObject(getCityList,result.get("cityList"), 
				new TypeReference<List<String>>() {
				});
		return list_cityList;
	}

	@Override
	public List<ServiceCrm> queryChangeService(String seatType, String provinceName,
			String cityName, String adminId) {
		// All four filters are always sent, even when null. The admin id goes under the lowercase
		// key "adminid", the same key changeService uses.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("seatType", seatType);
		params.put("provinceName", provinceName);
		params.put("cityName", cityName);
		params.put("adminid", adminId);
		JsonNode result = invoker.invokeWithUrl(getTranServiceInfo,
				getTranServiceInfo, params);
		List<ServiceCrm> list_ServiceCrm = Api2Util.readObject(getTranServiceInfo,
				result.get("results"), new TypeReference<List<ServiceCrm>>() {});
		return list_ServiceCrm;
	}

	/**
	 * @param adminId
	 *            状态为1的客服工号
	 * @param nextAdminId
	 *            状态为0的客服工号
	 * @param enterpriseCode
	 *            状态为1的业务工号
	 * @param nextEnterpriseCode
	 *            状态为0的业务工号
	 * @param targetJid
	 *            用户的JID
	 */
	@Override
	public void changeService(String adminId, String nextAdminId,
			String enterpriseCode, String nextEnterpriseCode, String targetJid) {
		// Key spelling must stay as shown ("targetJID", "nextAdminid", "adminid"). Any response is
		// ignored, so success is signalled only by the call returning normally.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("targetJID", targetJid);
		params.put("nextEnterpriseCode", nextEnterpriseCode);
		params.put("enterpriseCode", enterpriseCode);
		params.put("nextAdminid", nextAdminId);
		params.put("adminid", adminId);
		invoker.invokeWithUrl(CHANGE_SERVICE_URL, CHANGE_SERVICE_URL, params);
	}

	@Override
	public List<IMSessuinGroup> addChatService(String adminids, String customerId) {
		// adminids is passed as a single string exactly as given. The created groups are read from
		// the "result" field.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("adminids", adminids);
		params.put("customerId", customerId);
		JsonNode result = invoker.invokeWithUrl(ADD_SERVICE_URL, ADD_SERVICE_URL, params);
		List<IMSessuinGroup> list_imSessionGroup = Api2Util.readObject(ADD_SERVICE_URL,
				result.get("result"), new TypeReference<List<IMSessuinGroup>>() {});
		return list_imSessionGroup;
	}

	@Override
	public List<IMSessuinGroup> deleteChatGroupService(String adminids,
			String idtIMSession) {
		// Sends the session id together with the admins. Like addChatService, it returns the
		// groups read from the "result" field.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("adminids", adminids);
		params.put("idtIMSession", idtIMSession);
		JsonNode result = invoker.invokeWithUrl(DELETE_SERVICE_URL, DELETE_SERVICE_URL, params);
		List<IMSessuinGroup> list_imSessionGroup = Api2Util.readObject(DELETE_SERVICE_URL,
				result.get("result"), new TypeReference<List<IMSessuinGroup>>() {});
		return list_imSessionGroup;
	}

}
