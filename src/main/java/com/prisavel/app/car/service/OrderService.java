/*
 * Declares a paged order lookup for a user and access token, from start for size items.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.ApiOrder;
import com.prisavel.app.car.entity.PagedResults;

public interface OrderService {
    PagedResults<ApiOrder> retrieveOrders(String userId, String accessToken, int start, int size);
}
