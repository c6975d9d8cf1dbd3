/*
 * Fetches the menu list from the server and turns each array element into a Menu with the shared
 * Jackson mapper.
 */
package com.prisavel.app.car.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.entity.Menu;
import com.prisavel.app.car.service.OfficialAccountService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OfficialAccountServiceImpl implements OfficialAccountService {
	
	private static final String MENU_URL = "menuBizAction.createMenus";
	
	private ApiInvoker api;
	
	public OfficialAccountServiceImpl(ApiInvoker apiInvoker) {
		api = apiInvoker;
	}
	
	@Override
	public List<Menu> getMenuFromNetwork(boolean isCache) {
		// Returns null when the call yields nothing, an empty list for an empty response, and
		// otherwise one Menu for each element that maps, skipping those that fail.
		List<Menu> list = null;
		JsonNode jsonNode = api.invoke(MENU_URL, null, isCache);
		if(jsonNode != null) {
			list = new ArrayList<Menu>();
			if(jsonNode.size() >0){
				for(int i = 0; i < jsonNode.size(); i++ ) {
					Menu info;
					try {
						info = ObjectMapperHelper.getObjectMapper().readValue(jsonNode.get(i).toString(), Menu.class);

						list.add(info);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return list;
	}

}
