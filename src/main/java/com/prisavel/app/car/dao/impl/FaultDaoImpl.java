/*
 * Looks up fault descriptions in a table keyed by spnCode and fmiCode. Rows map either to Fault,
 * which carries the id and both codes, through getWholeEntityFromCursor, or to CarFaultInfo, which
 * carries only the five text fields, through getWholeEntityFromCursorEx; the two lookups differ
 * only in which mapper they use. Writes build their values from Fault entities.
 */
package com.prisavel.app.car.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.prisavel.app.car.dao.FaultDao;
import com.prisavel.app.car.entity.CarFaultInfo;
import com.prisavel.app.car.entity.Fault;

import java.util.ArrayList;
import java.util.List;

public class FaultDaoImpl extends BaseDaoImpl<Fault> implements FaultDao
{
    /**
     * 构造函数
     * @param tableName Fault对应的数据库的表名
     */
    public FaultDaoImpl(String tableName)
    {
        super(tableName);
    }

    @Override
    public Fault getWholeEntityFromCursor(Cursor c)
    {
        Fault data = new Fault();
        data.setDbId(c.getInt(c.getColumnIndexOrThrow(BaseColumns._ID)));
        data.setSpn(c.getString(c.getColumnIndexOrThrow("spnCode")));
        data.setFmi(c.getString(c.getColumnIndexOrThrow("fmiCode")));
        data.setFaultCode(c.getString(c.getColumnIndexOrThrow("faultCode")));
        data.setFaultDesc(c.getString(c.getColumnIndexOrThrow("faultDesc")));
        data.setFaultReason(c.getString(c.getColumnIndexOrThrow("faultReason")));
        data.setSpareParts(c.getString(c.getColumnIndexOrThrow("spareParts")));
        data.setRepairAdvise(c.getString(c.getColumnIndexOrThrow("repairAdvise")));
        return data;
    }

    @Override
    public CarFaultInfo getWholeEntityFromCursorEx(Cursor c)
    {
        // Reads the same columns as getWholeEntityFromCursor except _ID, spnCode and fmiCode, so
        // any cursor holding the five text columns will do.
        CarFaultInfo data = new CarFaultInfo();
        data.setFault_code(c.getString(c.getColumnIndexOrThrow("faultCode")));
        data.setFault_desc(c.getString(c.getColumnIndexOrThrow("faultDesc")));
        data.setFault_reason(c.getString(c.getColumnIndexOrThrow("faultReason")));
        data.setRecom_good(c.getString(c.getColumnIndexOrThrow("spareParts")));
        data.setDeal_advise(c.getString(c.getColumnIndexOrThrow("repairAdvise")));
        return data;
    }

    @Override
    public ContentValues getContentValuesFromEntity(Fault entity)
    {
        ContentValues cv = new ContentValues();
        cv.put("spnCode", entity.getSpn());
        cv.put("fmiCode", entity.getFmi());
        cv.put("faultCode", entity.getFaultCode());
        cv.put("faultDesc", entity.getFaultDesc());
        cv.put("faultReason", entity.getFaultReason());
        cv.put("spareParts", entity.getSpareParts());
        cv.put("repairAdvise", entity.getRepairAdvise());
        return cv;
    }

    @Override
    public List<Fault> getFaultInfo(SQLiteDatabase db, String devCode, String faultId)
    {
        List<Fault> list = new ArrayList<Fault>();
        Cursor c = null;
        try
        {
            // The two parameters are bound to spnCode and fmiCode in that order, whatever their
            // names; prefixing with an empty string turns null into the text null, so no binding
            // is null.
            c = db.rawQuery("SELECT * FROM " + tableName + " WHERE spnCode=? AND fmiCode=?",
                    new String[] { "" + devCode, "" + faultId });
            // Several rows may share one code pair; all of them are collected in cursor order.
            if(null != c && c.getCount() > 0)
            {
                while(c.moveToNext())
                {
                    list.add(getWholeEntityFromCursor(c));
                }
            }
        }
        finally
        {
            if(null != c)
            {
                c.close();
            }
        }
        // Returns null, not an empty list, when no row matches, so callers must check for null.
        return (list == null || list.size() <= 0) ? null : list;
    }

    /**
     * Runs the same query as getFaultInfo but maps each row through getWholeEntityFromCursorEx;
     * null is again returned when nothing matches.
     */
    @Override
    public List<CarFaultInfo> getFaultInfoEx(SQLiteDatabase db, String devCode, String faultId)
    {
        List<CarFaultInfo> list = new ArrayList<CarFaultInfo>();
        Cursor c = null;
        try
        {
            c = db.rawQuery("SELECT * FROM " + tableName + " WHERE spnCode=? AND fmiCode=?",
                    new String[] { "" + devCode, "" + faultId });
            if(null != c && c.getCount() > 0)
            {
                while(c.moveToNext())
                {
                    list.add(getWholeEntityFromCursorEx(c));
                }
            }
        }
        finally
        {
            if(null != c)
            {
                c.close();
            }
        }
        return (list == null || list.size() <= 0) ? null : list;
    }
}
