package com.prisavel.app.car.dao;

import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.entity.ServerMsg;

/**
 * DAO for system messages, with a lookup by device code.
 */
public interface ServiceMsgDao extends BaseDao<ServerMsg>
{
    /**
     * 根据ID获取一条系统管理消息
     * @param db    数据库句柄
     * @param devCode   设备代码
     * @return  包含这个的消息
     */
    ServerMsg getMsgInfoByID(SQLiteDatabase db , String devCode);
}
