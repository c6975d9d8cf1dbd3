package com.prisavel.app.car.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.entity.CarFaultInfo;
import com.prisavel.app.car.entity.Fault;

import java.util.List;

/**
 * DAO for fault description rows, looked up by the spn and fmi pair.
 */
public interface FaultDao extends BaseDao<Fault>
{
    /**
     * 获得用户的故障集合
     * @param db    数据库句柄
     * @param spn   故障字段代码1
     * @param fmi   故障字段代码2
     * @return  用户故障集合
     * @see com.prisavel.app.car.entity.Fault
     */
    List<Fault> getFaultInfo(SQLiteDatabase db, String spn, String fmi);

    /**
     * 获得用户的故障集合
     * @param db    数据库句柄
     * @param spn   故障字段代码1
     * @param fmi   故障字段代码2
     * @return  用户故障集合
     * @see com.prisavel.app.car.entity.CarFaultInfo
     */
    List<CarFaultInfo> getFaultInfoEx(SQLiteDatabase db, String spn, String fmi);

    /**
     * 解析Cursor的数据
     * @param c Cursor
     * @return  故障数据
     * @see com.prisavel.app.car.entity.CarFaultInfo
     * android.database.Cursor
     */
    CarFaultInfo getWholeEntityFromCursorEx(Cursor c);
}
