/*
 * Reads and writes vehicle maintenance records by calling named actions on the invoker, with
 * parameters given either as a map or as argument lists of names and values. Single records are
 * mapped by Api2Util.readObject. The maintenance-type list and the car mileage data are built by
 * hand from the JSON.
 */
package com.prisavel.app.car.service.impl;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.Maintain;
import com.prisavel.app.car.entity.MaintainInfo;
import com.prisavel.app.car.entity.MaintainSave;
import com.prisavel.app.car.entity.MaintenTye;
import com.prisavel.app.car.service.MaintenanceService;
import com.prisavel.app.car.util.Api2Util;
import com.prisavel.app.car.util.JsonGetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaintenanceServiceImpl implements MaintenanceService {

	private ApiInvoker api;
	
	public MaintenanceServiceImpl(ApiInvoker api){
		this.api = api;
	}
	
	public Maintain getMaintain(String cUserId, String dtuId) {
		// The array gives each parameter name followed by its value: "CUserId", then the user id,
		// then "dtu_id", then the device id.
		JsonNode node = api.invoke("messageBizAction.getmaintain", new Object[]{"CUserId",cUserId,"dtu_id",dtuId});
		return Api2Util.readObject("messageBizAction.getmaintain", node, Maintain.class);
	}
	
	@Override
	public MaintainInfo getMaintainDetail(String cUserId, String dtuId) {
		// cUserId is not sent; only the device id goes out, as "CDevCde".
		JsonNode node = api.invoke("messageBizAction.getmaintainDetail",
				"CDevCde", dtuId);
		return Api2Util.readObject(
				"messageBizAction.getmaintainDetail", node,
				MaintainInfo.class);
		
	}

	@Override
	public void maintainSave(MaintainSave m) {
		Map<String,Object> prod = new HashMap<String, Object>();
		prod.put("CUserId", m.getUserId());
		prod.put("dtu_id", m.getDtuId());
		prod.put("maintain_time", m.getMaintainTime());
		// next_time and next_mileage are optional and are left out when empty or null; the other
		// fields are always sent.
		if(!TextUtils.isEmpty(m.getNextTime()))
		prod.put("next_time", m.getNextTime());
		if(m.getNextMileage() != null)
		prod.put("next_mileage", m.getNextMileage());
		prod.put("next_type", m.getNextType());
		api.invoke("messageBizAction.savemaintain",prod);
		
	}

	@Override
	public List<MaintenTye> queryMaintainType(String cUserId) {
		JsonNode node = api.invoke("messageBizAction.querymaintaintype",
				"CUserId", cUserId);
		// Returns null when the response is not an array, but an empty list for an empty array.
		// Each element must carry "maintain_type".
		List<MaintenTye> list =null;
		if(node!= null && node.isArray()){
			list = new ArrayList<MaintenTye>();
			for(int i =0 ; i< node.size();i++){	
				list.add(new MaintenTye(node.get(i).get("maintain_type").asText()));
			}
		}
		
		return list;
	}

	@Override
	public Maintain getMaintainByMessageId(String messageId) {
		JsonNode node = api.invoke("messageBizAction.getMaintainByMessageId", "CMessageId",messageId);
		return Api2Util.readObject("messageBizAction.getMaintainByMessageId", node, Maintain.class);
	}

	@Override
	public void adjustMaintain(String deviceId, int totalMileage,
			int lastByMileage, String lastByTime, String buyTime) {
		// The two mileages are sent as boxed ints inside the name/value array.
		api.invoke("messageBizAction.adjustMaintain", new Object[]{
				"CDevCde",deviceId, "totalMileage",totalMileage,
				"lastbyMileage",lastByMileage,
				"lastbyTime",lastByTime,
				"buyTime",buyTime										  
		});
		
	}

	@Override
	public Car queryMaintain(String deviceId) {
		JsonNode node = api.invoke("messageBizAction.queryMaintain", "CDevCde",deviceId);
		Car car = new Car();
		// Fields missing from the response get the fallback passed to JsonGetUtils: 0 for the
		// mileages and "" for the dates. A null response gives a null Car rather than an empty
		// one.
		if(node!= null){
			car.setTotalMileage(JsonGetUtils.getAsInt(node, "total_mileage", 0));
			car.setLastbyMileage(JsonGetUtils.getAsInt(node, "lastby_mileage", 0));
			car.setLastbyTime(JsonGetUtils.getAsString(node, "lastby_time", ""));
			car.setBuyTime(JsonGetUtils.getAsString(node, "buy_date", ""));
		}else{
			car = null;
		}
		return car;
	}

}
