package com.prisavel.app.car.dao;

import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.entity.Area;

/**
 * DAO for Area rows that adds a lookup by area name to the shared operations.
 */
public interface AreaInfoDao extends BaseDao<Area>
{
    /**
     * 根据区域名称获取区域实体对象
     * @param db    数据库句柄
     * @param name  区域名称
     * @return  区域实体对象
     * @see     com.prisavel.app.car.entity.Area
     */
    Area getAreaInfoByName(SQLiteDatabase db, String name);
}
