package com.prisavel.app.car.dao;

import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.entity.DiagnosticReport;

/**
 * DAO for diagnostic reports.
 */
public interface DiagnoseDao extends BaseDao<DiagnosticReport>
{
    /**
     * 获取该类型的未读的量
     * @param db    数据库句柄
     * @param account   用户名
     * @return  未读的数量
     */
    long getUnReadCountByType(SQLiteDatabase db, String account);
}
