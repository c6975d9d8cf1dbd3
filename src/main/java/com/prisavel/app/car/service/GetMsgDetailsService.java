/*
 * Contract for fetching one car fault detail record by message id.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.CarFaultDetailsApi;

public interface GetMsgDetailsService {

	/**
	 * 故预详情接口
	 */
	CarFaultDetailsApi queryCarFaultMsgDetailById(String cMessageId);
}
