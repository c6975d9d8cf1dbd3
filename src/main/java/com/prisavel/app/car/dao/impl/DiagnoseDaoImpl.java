/*
 * Persists diagnostic reports, storing begin and end dates as millisecond counts in text and type
 * and state as enum text. The inherited operations use the two converters below;
 * getUnReadCountByType counts a user's reports still in the UnRead state.
 */
package com.prisavel.app.car.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.prisavel.app.car.dao.DiagnoseDao;
import com.prisavel.app.car.entity.DiagnoseState;
import com.prisavel.app.car.entity.DiagnoseType;
import com.prisavel.app.car.entity.DiagnosticReport;

import java.util.Date;

public class DiagnoseDaoImpl extends BaseDaoImpl<DiagnosticReport> implements DiagnoseDao
{
    /**
     * 构造函数
     * @param tableName DiagnoseReport对应的数据库的表名
     */
    public DiagnoseDaoImpl(String tableName)
    {
        super(tableName);
    }

    @Override
    public DiagnosticReport getWholeEntityFromCursor(Cursor c)
    {
        DiagnosticReport re = new DiagnosticReport();
        re.setDbId(c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID)));
        re.setOwner(c.getString(c.getColumnIndexOrThrow("owner")));
        re.setDiagnoseId(c.getString(c.getColumnIndexOrThrow("diagnose_id")));
        String beginStr = c.getString(c.getColumnIndexOrThrow("start_date"));
        // A null or empty start_date leaves the begin date unset; otherwise the text is parsed as
        // milliseconds, so "1000" becomes new Date(1000). Non-numeric text throws
        // NumberFormatException.
        if(!TextUtils.isEmpty(beginStr))
            re.setBeginDate(new Date(Long.parseLong(beginStr)));
        String endStr = c.getString(c.getColumnIndexOrThrow("end_date"));
        if(!TextUtils.isEmpty(endStr))
            re.setEndDate(new Date(Long.parseLong(endStr)));
        re.setDevice(c.getString(c.getColumnIndexOrThrow("device_num")));
        // Unlike state, type text that names no constant is not caught, so valueOf's exception
        // ends the read.
        re.setDiagnoseType(DiagnoseType.valueOf(c.getString(c.getColumnIndexOrThrow("type"))));
        try
        {
            re.setState(DiagnoseState.valueOf(c.getString(c
                    .getColumnIndexOrThrow("state"))));
        }
        catch (Exception e)
        {
            // Any failure reading or parsing the state, including text that names no constant,
            // falls back to Unknown.
            re.setState(DiagnoseState.Unknown);
        }
        return re;
    }

    @Override
    public ContentValues getContentValuesFromEntity(DiagnosticReport entity)
    {
        ContentValues cv = new ContentValues();
        cv.put("owner", entity.getOwner());
        cv.put("diagnose_id", entity.getDiagnoseId());
        // Null dates are left out of the values, so an insert leaves the column at its default and
        // an update leaves the stored value unchanged.
        if(entity.getBeginDate() != null)
            cv.put("start_date", "" + entity.getBeginDate().getTime());
        if(entity.getEndDate() != null)
            cv.put("end_date", "" + entity.getEndDate().getTime());
        cv.put("device_num", entity.getDevice());
        cv.put("type", entity.getDiagnoseType().toString());
        cv.put("state", entity.getState().toString());
        return cv;
    }

    @Override
    public long getUnReadCountByType(SQLiteDatabase db, String account)
    {
        // UnRead is spliced into the SQL text while the owner is bound; a null account is bound as
        // the text null.
        SQLiteStatement statement = db.compileStatement("select count(*) from " + tableName + " where state='"
                + DiagnoseState.UnRead.toString() + "' AND owner=?");
        statement.bindString(1, "" + account);
        return statement.simpleQueryForLong();
    }

}
