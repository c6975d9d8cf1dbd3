/*
 * Converts stored message rows to MessageInfo entities and back, and runs message queries filtered
 * by a list of types, an owner and usually a state. Each query builds its type filter with
 * getTypeIn and its owner filter with getOwnerArea, so an empty account always matches the literal
 * owner 'Anonymity'. Owner and device values pass through quote, which escapes them as SQL string
 * literals. State and type are stored as their toString text, and the date is stored as its
 * millisecond count written as a string. The read and write mappings must stay in step on these
 * forms, since reading parses the date back and looks the enums up with valueOf.
 */
package com.prisavel.app.car.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.prisavel.app.car.dao.MessageInfoDao;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoState;
import com.prisavel.app.car.entity.MessageInfoType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MsgInfoDaoImpl extends BaseDaoImpl<MessageInfo> implements MessageInfoDao {

    public MsgInfoDaoImpl(String tableName) {
        super(tableName);
    }

    @Override
    public MessageInfo getWholeEntityFromCursor(Cursor c) {
        MessageInfo info = new MessageInfo();
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a column, so
        // the cursor must carry every column read here.
        info.setDbId(c.getInt(c.getColumnIndexOrThrow("_id")));
        info.setCCnt(c.getString(c.getColumnIndexOrThrow("content")));
        info.setCMessageId(c.getString(c.getColumnIndex("message_id")));
        info.setCTitle(c.getString(c.getColumnIndexOrThrow("title")));
        // valueOf throws IllegalArgumentException unless the stored text exactly names an enum
        // constant.
        info.setMessageState(MessageInfoState.valueOf(c.getString(c.getColumnIndexOrThrow("state"))));
        info.setMessageType(MessageInfoType.valueOf(c.getString(c.getColumnIndexOrThrow("type"))));
        // The date column holds milliseconds as text; an entity saved with a null date was stored
        // as "-1" and reads back as Date(-1), one millisecond before the epoch.
        info.setTCrtTm(new Date(Long.parseLong(c.getString(c.getColumnIndexOrThrow("date")))));
        info.setOwner(c.getString(c.getColumnIndexOrThrow("owner")));
        info.setCDevCde(c.getString(c.getColumnIndexOrThrow("device_num")));
        info.setCBusinessId(c.getString(c.getColumnIndexOrThrow("business_id")));
        info.setCLcnNo(c.getString(c.getColumnIndexOrThrow("car_code")));
        info.setCUrl(c.getString(c.getColumnIndexOrThrow("url")));
        return info;
    }

    @Override
    public ContentValues getContentValuesFromEntity(MessageInfo entity) {
        ContentValues cv = new ContentValues();
        cv.put("content", entity.getCCnt());
        // The ternary yields either the string "-1" or the long millisecond count, and appending
        // "" turns both into text, so 1234 ms is stored as "1234".
        cv.put("date", (entity.getTCrtTm() == null ? "-1" : entity.getTCrtTm().getTime()) + "");
        cv.put("device_num", entity.getCDevCde());
        cv.put("message_id", entity.getCMessageId());
        cv.put("owner", entity.getOwner());
        // A null state is stored as Unknown rather than left empty.
        cv.put("state", entity.getMessageState() == null ? MessageInfoState.Unknown.toString() :
                entity.getMessageState().toString());
        cv.put("title", entity.getCTitle());
        // A null type is likewise stored as Unknown.
        cv.put("type", entity.getMessageType() == null ? MessageInfoType.Unknown.toString() :
                entity.getMessageType().toString());
        cv.put("business_id", entity.getCBusinessId());
        cv.put("car_code", entity.getCLcnNo());
        cv.put("url", entity.getCUrl());
        return cv;
    }

    @Override
    public List<MessageInfo> queryAllByType(SQLiteDatabase db, MessageInfoType[] type, String account) {
        Cursor cursor = null;
        // Stays null only if the query returns no cursor; with a cursor but no matching rows the
        // result is an empty list.
        List<MessageInfo> result = null;
        String ownerArea;
        String[] params;
        // With no account the owner is written inline as a literal, so params holds only the state
        // value; the number of params must match the number of '?' placeholders in the selection.
        if (TextUtils.isEmpty(account)) {
            ownerArea = "'Anonymity'";
            params = new String[]{MessageInfoState.Deleted.toString()};
        } else {
            ownerArea = "?";
            params = new String[]{account, MessageInfoState.Deleted.toString()};
        }
        try {
            // For types A and B and an account, the selection reads: type in ('A','B') AND owner=?
            // AND state<>?, and rows come newest first by date.
            cursor = db.query(tableName, null, "type in " + getTypeIn(type) + " AND owner="
                            + ownerArea + " AND state<>?", params,
                    null, null, "date desc");
            if (cursor != null) {
                result = new ArrayList<MessageInfo>();
                while (cursor.moveToNext()) {
                    MessageInfo child = getWholeEntityFromCursor(cursor);
                    if (child == null) {
                        throw new IllegalArgumentException("create entity from cursor is null");
                    }
                    result.add(child);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when a row fails to map and an exception
            // leaves the method.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public long getUnReadCountByType(SQLiteDatabase db, String account, MessageInfoType[] type) {
        // Counts rows in the given types that are UnRead and belong to the owner; the count is 0
        // when nothing matches.
        SQLiteStatement statement = db.compileStatement("select count(*) from " + tableName +
                " where type in " + getTypeIn(type) + " AND state" +
                "='" + MessageInfoState.UnRead.toString() + "'" + " AND owner=" +
                getOwnerArea(account));
        return statement.simpleQueryForLong();
    }

    @Override
    public long getUnReadCountByTypeAndDevId(SQLiteDatabase db, String account, String devId, MessageInfoType[] type) {
        // Same count as getUnReadCountByType, narrowed to a single device number.
        SQLiteStatement statement = db.compileStatement("select count(*) from " + tableName +
                " where type in " + getTypeIn(type) + " AND state=" +
                "'" + MessageInfoState.UnRead.toString() + "'" + " AND owner=" +
                getOwnerArea(account) + " AND device_num=" + quote(devId));
        return statement.simpleQueryForLong();
    }


    @Override
    public int updateState(SQLiteDatabase db, long id, MessageInfoState state) {
        // endTransaction commits only if setTransactionSuccessful was reached, so an exception
        // thrown by update rolls the change back.
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("state", state.toString());
            // Returns how many rows changed, which is 0 when no row has this id.
            int result = db.update(tableName, cv, "_id=?",
                    new String[]{"" + id});
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int updateStateByType(SQLiteDatabase db, MessageInfoType type, MessageInfoState state) {
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("state", state.toString());
            // The type is turned into its toString text, the same form getContentValuesFromEntity
            // stores, and every row of that type changes, whatever its owner.
            int result = db.update(tableName, cv, "type=?",
                    new String[]{"" + type});
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getLastInfoMessageId(SQLiteDatabase db, MessageInfoType[] type, String account) {
        SQLiteStatement statement;
        try {
            // Yields the largest message_id among rows of the given types for the owner, or null
            // when none match.
            statement = db.compileStatement("select max(message_id) from "
                    + tableName + " where type in " + getTypeIn(type) + " AND "
                    + "owner=" + getOwnerArea(account));
            return statement.simpleQueryForString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getLastMsgTime(SQLiteDatabase db, MessageInfoType[] type, String account, String devId) {
        SQLiteStatement statement;
        try {
            // An empty devId drops the device filter and takes the latest date over every device.
            if (TextUtils.isEmpty(devId)) {
                statement = db.compileStatement("select max(date) from "
                        + tableName + " where type in " + getTypeIn(type) + " AND "
                        + "owner=" + getOwnerArea(account) + " AND "
                        + "state!='" + MessageInfoState.Deleted.toString() + "'");
            } else {
                statement = db.compileStatement("select max(date) from "
                        + tableName + " where type in " + getTypeIn(type) + " AND "
                        + "device_num=" + quote(devId) + " AND owner="
                        + getOwnerArea(account) + " AND state!='"
                        + MessageInfoState.Deleted.toString() + "'");
            }
            // The result is the stored date string, such as "1234", not a Date.
            return statement.simpleQueryForString();
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public String getLastMsgContent(SQLiteDatabase db, MessageInfoType[] type, String account, String devId) {
        SQLiteStatement statement;
        try {
            if (TextUtils.isEmpty(devId)) {
                // The subquery finds the latest date for the types and owner, but the outer query
                // matches on date alone, so any row sharing that date value can supply the
                // content; simpleQueryForString returns the first column of the first row.
                statement = db.compileStatement("select content from "
                        + tableName + " where date in" + "(select max("
                        + "date) from " + tableName + " where "
                        + "type in " + getTypeIn(type) + " AND owner"
                        + "=" + getOwnerArea(account) + " AND state!='"
                        + MessageInfoState.Deleted.toString() + "'" + ")");
            } else {
                statement = db.compileStatement("select content from "
                        + tableName + " where date in" + "(select max("
                        + "date) from " + tableName + " where "
                        + "type in " + getTypeIn(type) + " AND device_num"
                        + "=" + quote(devId) + " AND owner=" + getOwnerArea(account)
                        + " AND state!='"
                        + MessageInfoState.Deleted.toString() + "'" + ")");
            }
            return statement.simpleQueryForString();
        } catch (Exception e) {
            return null;
        }
    }

    // Quoted SQL literal for the owner column; anonymous messages belong to 'Anonymity'.
    private String getOwnerArea(String account) {
        return TextUtils.isEmpty(account) ? "'Anonymity'" : quote(account);
    }

    // Escapes a value as a quoted SQL string literal.
    private String quote(String value) {
        // String.valueOf turns null into the text null, so a null value becomes the literal
        // 'null'; sqlEscapeString wraps the value in single quotes and doubles embedded quotes, so
        // O'Neil becomes 'O''Neil'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Builds a parenthesised list of quoted type names for a SQL IN clause: [A, B] gives
     * ('A','B'), and an empty array gives (), which matches no row.
     */
    private String getTypeIn(MessageInfoType[] type) {
        StringBuilder types = new StringBuilder();
        types.append("(");
        for (int i = 0; i < type.length; i++) {
            if (i != 0) {
                types.append(",");
            }
            types.append("'").append(type[i].toString()).append("'");
        }
        types.append(")");
        return types.toString();
    }
}
