/*
 * Fetches one page of a user's orders from a fixed server address and copies the paging numbers
 * and order list into a PagedResults.
 */
package com.prisavel.app.car.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.ApiOrder;
import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.service.OrderService;
import com.prisavel.app.car.util.ApiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderServiceImpl implements OrderService {
	
	private ApiInvoker apiInvoker;
	private final String url;
	
	public OrderServiceImpl(ApiInvoker apiInvoker) {
		this.apiInvoker = apiInvoker;
		// Every order query goes to Const.YNCRM_URL plus "/app_query_order", not through the
		// invoker's default endpoint.
		this.url = Const.YNCRM_URL;
	}

	@Override
	public PagedResults<ApiOrder> retrieveOrders(String userId, String orderStatus, int pageSize, int pageNo) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("userid", userId);
		// pageNo is passed ahead of pageSize here, the reverse of this method's own parameter
		// order.
		ApiInvoker.PagedResult pagedResult = this.apiInvoker.invokePagedWithUrl(url + "/app_query_order","app_query_order", pageNo, pageSize, data);
		PagedResults<ApiOrder> results = null;
		// A null paged result gives null, while any other reply gives a PagedResults whose results
		// list is at least empty.
		if (pagedResult != null) {
			results = new PagedResults<ApiOrder>();
			results.pageNo = pagedResult.pageNo;
			results.pageSize = pagedResult.pageSize;
			results.totalPage = pagedResult.totalPage;
			results.results = new ArrayList<ApiOrder>();
			JsonNode node = pagedResult.result;
			// A result without an "orders" key yields a missing node, which is not an array.
			if (node != null && node.path("orders").isArray()) {
				results.results = ApiUtil.readObject("app_query_order", node.get("orders"), new TypeReference<List<ApiOrder>>(){});
			}
		}
		return results;
	}
	
}
