/*
 * Fetches one car fault message's details: it calls "messageBizAction.queryFaultData" with the id
 * sent as "CBusinessId" and maps the returned JSON into a CarFaultDetailsApi through
 * Api2Util.readObject, passing the method name as the first argument.
 */
package com.prisavel.app.car.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.CarFaultDetailsApi;
import com.prisavel.app.car.service.GetMsgDetailsService;
import com.prisavel.app.car.util.Api2Util;

public class GetMsgDetailsServiceImpl implements GetMsgDetailsService{
	
	private static final String GET_MSG_DETAIL_URL = "messageBizAction.queryFaultData";
	
	private ApiInvoker api;

	public GetMsgDetailsServiceImpl(ApiInvoker apiInvoker) {
		api =  apiInvoker;
	}
	
	@Override
	public CarFaultDetailsApi queryCarFaultMsgDetailById(String id){
		JsonNode jsonNode = api.invoke(GET_MSG_DETAIL_URL,"CBusinessId",id);
		CarFaultDetailsApi result = Api2Util.readObject(
				"queryCarFaultMsgDetailById",
				jsonNode, CarFaultDetailsApi.class);
		return result;
	}
}
