package com.prisavel.app.car.dao;

import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.entity.DBEntity;

import java.util.List;

/**
 * Common contract for table DAOs; each implementation is bound to one table by name.
 */
public interface BaseDao<T extends DBEntity>
{
    /**
     * 获得DAO操作的所有数据
     * @param db    数据库句柄
     * @return  所有数据，当无数据时返回空List集合
     */
    List<T> getAll(SQLiteDatabase db);

    /**
     * 根据ID获得一条数据
     * @param db    数据库句柄
     * @param id    数据ID
     * @return  一条数据，当无数据是返回NULL
     */
    T findById(SQLiteDatabase db, long id);

    /**
     * 简单的查找一条数据
     * @param db            数据库句柄
     * @param columnKeys    条件的字段集合
     * @param columnValues  字段对应的值集合
     * @return  一条数据，当无数据是返回NULL
     */
    T findSimply(SQLiteDatabase db, String[] columnKeys, String[] columnValues);

    /**
     * 更新一条数据
     * @param db        数据库句柄
     * @param update    被更新的数据
     * @return  修改的数目
     */
    int update(SQLiteDatabase db, T update);

    /**
     * 根据ID删除一条数据
     * @param db    数据库句柄
     * @param id    数据ID
     * @return  删除的数目
     */
    int delete(SQLiteDatabase db, long id);

    /**
     * 删除所有数据
     * @param db    数据库句柄
     * @return  删除的数目
     */
    int deleteAll(SQLiteDatabase db);

    /**
     * 插入一条数据
     * @param db    数据库句柄
     * @param insert    插入的数据
     * @return  插入的数据ID
     */
    long insert(SQLiteDatabase db, T insert);

    /**
     * 插入全部数据
     * @param db    数据库句柄
     * @param inserts   插入的数据
     * @return  插入数据ID的数组
     */
    long[] insertAll(SQLiteDatabase db, List<T> inserts);

    /**
     * 获得数据的数目
     * @param db    数据库的句柄
     * @return  数据的数目
     */
    long count(SQLiteDatabase db);

    /**
     * 通过分页的方式获取数据集合
     * @param db    数据库句柄
     * @param offset    每页的数目
     * @param length    第一条的数据
     * @return  查询的结果集合，无数据是返回空List集合
     */
    List<T> queryForPage(SQLiteDatabase db, int offset, int length);

    /**
     * 执行原生的SQL语句
     * @param db    数据库句柄
     * @param sql   执行的语句
     */
    void executeSQL(SQLiteDatabase db, String sql);

    /**
     * 判断该表中是否存在这条记录
     * @param db        数据库句柄
     * @param column    查询的字段名
     * @param value     查询的字段值
     * @return  是否存在这条数据
     */
    boolean isContain(SQLiteDatabase db, String column, String value);

    /**
     * 判断该表中是否包含相应的数据
     * @param db        数据库句柄
     * @param columns   查询的字段名集合
     * @param values    查询的字段值
     * @return  是否存在这条数据
     */
    boolean isContain(SQLiteDatabase db, String[] columns, String[] values);
}
