/*
 * Stores bind applications as rows of applier, device, owner and state, with the state kept as
 * enum text. The two converters below are shared by the inherited operations and the extra queries
 * for reading and writing rows.
 */
package com.prisavel.app.car.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.prisavel.app.car.dao.BindApplyDao;
import com.prisavel.app.car.entity.ApplyState;
import com.prisavel.app.car.entity.BindApply;

import java.util.ArrayList;
import java.util.List;

public class BindApplyDaoImpl extends BaseDaoImpl<BindApply> implements BindApplyDao
{
    /**
     * 构造函数
     * @param tableName BindApply对应的数据库的表名
     */
    public BindApplyDaoImpl(String tableName)
    {
        super(tableName);
    }

    @Override
    public int updateState(SQLiteDatabase db, long applyId, ApplyState state)
    {
        int result = 0;
        db.beginTransaction();
        try
        {
            ContentValues cv = new ContentValues();
            // Stored as state.toString(), the text that getWholeEntityFromCursor later hands to
            // ApplyState.valueOf.
            cv.put("state", state.toString());
            result = db.update(tableName, cv, BaseColumns._ID + "=?", new String[] { "" + applyId });
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        return result;
    }

    @Override
    public BindApply getBindApply(SQLiteDatabase db, String applier, String device, String owner)
    {
        Cursor c = null;
        BindApply result = null;
        try
        {
            // Needs an exact match on all three columns; when several rows match only the first is
            // returned, and null when none do. The early return still closes the cursor through
            // finally.
            c = db.query(tableName, null, "applier=? AND device=? AND owner=?", new String[] { applier, device, owner },
                    null, null, null);
            if(null == c || !c.moveToFirst())
            {
                return null;
            }
            result = getWholeEntityFromCursor(c);
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }
        return result;
    }

    @Override
    public BindApply getWholeEntityFromCursor(Cursor c)
    {
        BindApply ba = new BindApply();
        ba.setDbId(c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID)));
        ba.setCUserId(c.getString(c.getColumnIndexOrThrow("applier")));
        ba.setCDevCde(c.getString(c.getColumnIndexOrThrow("device")));
        ba.setOwner(c.getString(c.getColumnIndexOrThrow("owner")));
        String state = c.getString(c.getColumnIndexOrThrow("state"));
        // valueOf throws IllegalArgumentException when the stored text names no ApplyState
        // constant; nothing here catches it, so one such row fails the whole read.
        ba.setState(ApplyState.valueOf(state));
        return ba;
    }

    @Override
    public ContentValues getContentValuesFromEntity(BindApply entity)
    {
        ContentValues cv = new ContentValues();
        cv.put("applier", entity.getCUserId());
        cv.put("device", entity.getCDevCde());
        cv.put("owner", entity.getOwner());
        // getState() must not be null, or toString throws NullPointerException before any write.
        cv.put("state", entity.getState().toString());
        return cv;
    }

    @Override
    public long getUnReadApplyCount(SQLiteDatabase db, String account)
    {
        // Counts rows owned by account whose state equals the Applying constant's text; the
        // constant is spliced into the SQL while only the owner is bound.
        SQLiteStatement statement = db.compileStatement("select count(*) from " + tableName + " where state='"
                + ApplyState.Applying + "' AND owner=?");
        // A null account is bound as the text null instead of reaching bindString as null.
        statement.bindString(1, "" + account);
        return statement.simpleQueryForLong();
    }

    @Override
    public List<BindApply> getAccountBindApply(SQLiteDatabase db, String account)
    {
        Cursor c = null;
        List<BindApply> list = new ArrayList<BindApply>();
        try
        {
            // Returns an empty list, not null, when the owner has no applications; rows come in
            // cursor order.
            c = db.query(tableName, null, "owner=?", new String[] { account }, null, null, null);
            if(null != c)
            {
                while(c.moveToNext())
                {
                    list.add(getWholeEntityFromCursor(c));
                }
            }
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }
        return list;
    }
}
