/*
 * Implements the common DAO operations once for all tables: each method works on the one table
 * named at construction, and subclasses supply only the converters from a cursor row to an entity
 * and from an entity to ContentValues. Reads close their cursor in finally; each write runs in its
 * own transaction, committed only if the statement returns without throwing. The database handle
 * is passed into every call, so the table name is the only state held.
 */
package com.prisavel.app.car.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.prisavel.app.car.dao.BaseDao;
import com.prisavel.app.car.entity.DBEntity;

import java.util.ArrayList;
import java.util.List;

/** Dao实现的基类，封装了一些常见的操作 */
public abstract class BaseDaoImpl<T extends DBEntity> implements BaseDao<T>
{
    /**
     * Table targeted by every query and write here and by subclass queries; it is public and can
     * be reassigned.
     */
    public String tableName;

    /**
     * 构造函数 执行操作的数据库的表名
     * @param tableName 操作的表名
     */
    public BaseDaoImpl(String tableName)
    {
        this.tableName = tableName;
    }

    @Override
    public List<T> getAll(SQLiteDatabase db)
    {
        // Passing -1 for both values makes queryForPage skip the limit clause and return every
        // row, highest _ID first.
        return queryForPage(db, -1, -1);
    }

    @Override
    public T findById(SQLiteDatabase db, long id)
    {
        Cursor c = null;
        T entity = null;
        try
        {
            // Returns the first row whose _ID equals id, or null when no row matches.
            c = db.query(tableName, null, BaseColumns._ID + "=?", new String[] { "" + id }, null, null, null);
            if(c != null && c.moveToFirst())
            {
                entity = getWholeEntityFromCursor(c);
            }
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }
        return entity;
    }

    @Override
    public T findSimply(SQLiteDatabase db, String[] columnKeys, String[] columnValues)
    {
        Cursor c = null;
        T entity = null;
        StringBuilder sb = new StringBuilder();
        // Builds a selection such as owner=? AND state=? for keys {owner, state}; columnValues
        // must have the same length and order. With no keys the selection is empty, so no WHERE is
        // applied and any single row of the table is returned.
        for(int i = 0; i < columnKeys.length; i++)
        {
            if(i != 0)
            {
                sb.append(" AND ");
            }
            sb.append(columnKeys[i]).append("=?");
        }
        try
        {
            c = db.query(tableName, null, sb.toString(), columnValues, null, null, null, "1");
            if(c != null && c.moveToFirst())
            {
                entity = getWholeEntityFromCursor(c);
            }
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }
        return entity;
    }

    @Override
    public int update(SQLiteDatabase db, T update)
    {
        int result = 0;
        db.beginTransaction();
        try
        {
            // Updates the row whose _ID equals the entity's dbId; the result is the number of rows
            // changed, 0 when none matched.
            result = db.update(tableName, getContentValuesFromEntity(update), BaseColumns._ID + "=?", new String[] { ""
                    + update.getDbId() });
            // Marking success before endTransaction commits; if update throws, this is skipped and
            // endTransaction rolls back.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        return result;
    }

    @Override
    public int delete(SQLiteDatabase db, long id)
    {
        int result = 0;
        db.beginTransaction();
        try
        {
            result = db.delete(tableName, BaseColumns._ID + "=?", new String[] { "" + id });
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        return result;
    }

    @Override
    public int deleteAll(SQLiteDatabase db)
    {
        int result = 0;
        db.beginTransaction();
        try
        {
            // A null where clause deletes every row and returns the count removed. Any exception
            // is printed and swallowed: the transaction then rolls back and 0 is returned.
            result = db.delete(tableName, null, null);
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }
        return result;
    }

    @Override
    public long insert(SQLiteDatabase db, T insert)
    {
        db.beginTransaction();
        long key = 0;
        try
        {
            // db.insert returns the new row id, or -1 when the insert fails without throwing.
            key = db.insert(tableName, null, getContentValuesFromEntity(insert));
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        return key;
    }

    @Override
    public long[] insertAll(SQLiteDatabase db, List<T> inserts)
    {
        // keys[i] holds the row id for inserts.get(i); all rows commit together, so if one insert
        // throws none are kept. An empty list yields an empty array.
        long[] keys = new long[inserts.size()];
        db.beginTransaction();
        try
        {
            int max = inserts.size();
            for(int i = 0; i < max; i++)
                keys[i] = db.insert(tableName, null, getContentValuesFromEntity(inserts.get(i)));
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        return keys;
    }

    /**
     * 获得一个对象实例
     * @param c Cursor对象
     */
    public abstract T getWholeEntityFromCursor(Cursor c);

    /**
     * 获得一条对应数据的ContentValues对象
     * @param entity    实体对象
     */
    public abstract ContentValues getContentValuesFromEntity(T entity);

    @Override
    public long count(SQLiteDatabase db)
    {
        return DatabaseUtils.queryNumEntries(db, tableName);
    }

    @Override
    public List<T> queryForPage(SQLiteDatabase db, int offset, int length)
    {
        List<T> result = null;
        Cursor c = null;
        try
        {
            // Paging needs both values other than -1. The limit text is length, then offset;
            // SQLite reads it as rows to skip, then rows to return, so offset 10 and length 20
            // skip 20 rows and return 10.
            if(offset != -1 && length != -1)
                c = db.query(tableName, null, null, null, null, null, BaseColumns._ID + " desc", length + " , "
                        + offset);
            else
                c = db.query(tableName, null, null, null, null, null, BaseColumns._ID + " desc");
            if(c != null)
            {
                result = new ArrayList<T>();
                T child;
                while(c.moveToNext())
                {
                    child = getWholeEntityFromCursor(c);
                    // A subclass converter returning null aborts the whole read with
                    // IllegalArgumentException; the cursor is still closed by finally.
                    if(child == null)
                        throw new IllegalArgumentException("create entity from cursor is null");
                    result.add(child);
                }
            }
        }
        finally
        {
            if(c != null)
                c.close();
        }
        return result;
    }

    @Override
    public void executeSQL(SQLiteDatabase db, String sql)
    {
        db.execSQL(sql);
    }

    @Override
    public boolean isContain(SQLiteDatabase db, String columnKey, String columnValue)
    {
        Cursor c = db.query(tableName, new String[] { BaseColumns._ID }, columnKey + "=?", new String[] { columnValue },
                null, null, null, "1");
        // Selects only _ID with a one-row limit, since only the existence of a match matters.
        boolean flag = c != null && c.moveToFirst();
        if(null != c)
            c.close();
        return flag;
    }

    @Override
    public boolean isContain(SQLiteDatabase db, String[] columnKeys, String[] columnValues)
    {
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < columnKeys.length; i++)
        {
            if(i != 0)
            {
                sb.append(" AND ");
            }
            sb.append(columnKeys[i]).append("=?");
        }

        Cursor c = db.query(tableName, new String[] { BaseColumns._ID }, sb.toString(), columnValues, null, null, null,
                "1");

        boolean flag = (null == c || !c.moveToFirst()) ? false : true;

        if(null != c)
            c.close();

        return flag;
    }
}
