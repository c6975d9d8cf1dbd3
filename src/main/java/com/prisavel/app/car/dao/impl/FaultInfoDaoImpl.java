/*
 * Maps FaultInfo entities to a table holding only spn and fmi columns beside _ID; everything else
 * comes from the inherited base operations, which call these two converters.
 */
package com.prisavel.app.car.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.prisavel.app.car.dao.FaultInfoDao;
import com.prisavel.app.car.entity.FaultInfo;

public class FaultInfoDaoImpl extends BaseDaoImpl<FaultInfo> implements FaultInfoDao
{
    /**
     * 构造函数
     * @param tableName FaultInfo对应的数据库的表名
     */
    public FaultInfoDaoImpl(String tableName)
    {
        super(tableName);
    }

    @Override
    public FaultInfo getWholeEntityFromCursor(Cursor c)
    {
        FaultInfo data = new FaultInfo();
        data.setDbId(c.getInt(c.getColumnIndexOrThrow(BaseColumns._ID)));
        data.setSpn(c.getString(c.getColumnIndexOrThrow("spn")));
        data.setFmi(c.getString(c.getColumnIndexOrThrow("fmi")));
        return data;
    }

    @Override
    public ContentValues getContentValuesFromEntity(FaultInfo entity)
    {
        ContentValues cv = new ContentValues();
        // The id is not written here; update uses dbId only to find the row to change.
        cv.put("spn", entity.getSpn());
        cv.put("fmi", entity.getFmi());
        return cv;
    }
}
