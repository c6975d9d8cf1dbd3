/*
 * DAO contract for NewsIndex rows, with only the inherited base operations.
 */
package com.prisavel.app.car.dao;

import com.prisavel.app.car.entity.NewsIndex;

public interface NewsIndexDao extends BaseDao<NewsIndex>
{}
