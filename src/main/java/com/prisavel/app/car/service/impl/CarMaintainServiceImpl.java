/*
 * Queries vehicle maintenance records by message id or device code and converts the response into
 * a list of CarMaintainInfo.
 */
package com.prisavel.app.car.service.impl;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.CarMaintainInfo;
import com.prisavel.app.car.service.CarMaintainService;
import com.prisavel.app.car.util.Api2Util;

import java.util.List;

public class CarMaintainServiceImpl implements CarMaintainService {

    private static final String URL_QUERY_CAR_MAINTAIN = "messageBizAction.queryVehicleMaintain";

    private ApiInvoker invoker;

    public CarMaintainServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public List<CarMaintainInfo> queryCarMaintainInfo(String messageId, String devCode) {
        JsonNode array;
        // A non-empty messageId takes precedence over devCode; if both are empty, the call is made
        // with no parameters.
        if(!TextUtils.isEmpty(messageId)) {
            array = invoker.invoke(URL_QUERY_CAR_MAINTAIN, "CMessageId", messageId);
        } else if(!TextUtils.isEmpty(devCode)) {
            array = invoker.invoke(URL_QUERY_CAR_MAINTAIN, "CDevCde", devCode);
        } else {
            array = invoker.invoke(URL_QUERY_CAR_MAINTAIN);
        }

        // The anonymous TypeReference subclass keeps the List<CarMaintainInfo> element type
        // available at runtime for Jackson's conversion.
        return Api2Util.readObject("queryCarMaintainInfo", array, new TypeReference<List<CarMaintainInfo>>() {});
    }
}
