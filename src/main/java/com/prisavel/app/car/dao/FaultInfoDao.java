package com.prisavel.app.car.dao;

import com.prisavel.app.car.entity.FaultInfo;

/**
 * 故障解析对象Dao
 *
 */
public interface FaultInfoDao extends BaseDao<FaultInfo>
{}
