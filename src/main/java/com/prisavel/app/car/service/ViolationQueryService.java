/*
 * Declares a single lookup that returns QueryInfo results for a city and a car's identifiers, all
 * passed as strings.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.QueryInfo;

import java.util.List;

public interface ViolationQueryService {
    List<QueryInfo> query(String city, String carNumber, String carEngineNo,
                          String carFrameNo, String auto);

}
