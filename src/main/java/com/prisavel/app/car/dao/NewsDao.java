/*
 * DAO contract for News rows, adding nothing to the base operations.
 */
package com.prisavel.app.car.dao;

import com.prisavel.app.car.entity.News;

public interface NewsDao extends BaseDao<News>
{}
