/*
 * Maps Area entities to a table with code and name columns, supplying the two converters that the
 * inherited base operations call, plus a lookup by name.
 */
package com.prisavel.app.car.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.prisavel.app.car.dao.AreaInfoDao;
import com.prisavel.app.car.entity.Area;

public class AreaInfoDaoImpl extends BaseDaoImpl<Area> implements AreaInfoDao
{
    /**
     * 构造函数
     * @param tableName Area对应的数据库的表名
     */
    public AreaInfoDaoImpl(String tableName)
    {
        super(tableName);
    }

    @Override
    public Area getWholeEntityFromCursor(Cursor c)
    {
        Area data = new Area();
        data.setDbId(c.getInt(c.getColumnIndexOrThrow(BaseColumns._ID)));
        data.setAreaCode(c.getString(c.getColumnIndexOrThrow("code")));
        data.setAreaName(c.getString(c.getColumnIndexOrThrow("name")));
        return data;
    }

    @Override
    public ContentValues getContentValuesFromEntity(Area entity)
    {
        ContentValues cv = new ContentValues();
        cv.put("code", entity.getAreaCode());
        cv.put("name", entity.getAreaName());
        return cv;
    }

    /**
     * Matches the name exactly; when several rows share it, the first row of the cursor is
     * returned, and null is returned when none match.
     */
    @Override
    public Area getAreaInfoByName(SQLiteDatabase db, String name)
    {
        Cursor c = null;
        Area entity = null;
        try
        {
            // Concatenating with an empty string means a null name is not bound as null; it is
            // searched as the text null.
            c = db.query(tableName, null, "name=?", new String[] { "" + name }, null, null, null);
            if(c.getCount() > 0)
            {
                c.moveToNext();
                entity = getWholeEntityFromCursor(c);
            }
        }
        finally
        {
            if(null != c)
            {
                c.close();
            }
        }
        return entity;
    }
}
