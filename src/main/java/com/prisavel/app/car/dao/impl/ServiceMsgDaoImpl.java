/*
 * Maps rows of server message ids and their state flags to ServerMsg entities and back, and looks
 * a single message up by its id. Only msg_id and state_flag are written; _id is read back but
 * never put, so it is left to the table.
 */
package com.prisavel.app.car.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.dao.ServiceMsgDao;
import com.prisavel.app.car.entity.ServerMsg;

public class ServiceMsgDaoImpl extends BaseDaoImpl<ServerMsg> implements ServiceMsgDao {

    public ServiceMsgDaoImpl(String tableName) {
        super(tableName);
    }

    @Override
    public ServerMsg getWholeEntityFromCursor(Cursor c) {
        ServerMsg data = new ServerMsg();
        data.setDbId(c.getInt(c.getColumnIndexOrThrow("_id")));
        data.setMsgID(c.getString(c.getColumnIndexOrThrow("msg_id")));
        // The state_flag column is carried in the entity's frag field.
        data.setFrag(c.getString(c.getColumnIndexOrThrow("state_flag")));
        return data;
    }

    @Override
    public ContentValues getContentValuesFromEntity(ServerMsg entity) {
        ContentValues cv = new ContentValues();
        cv.put("msg_id", entity.getMsgID());
        cv.put("state_flag", entity.getFrag());
        return cv;
    }

    @Override
    public ServerMsg getMsgInfoByID(SQLiteDatabase db, String msgID) {
        ServerMsg result = null;
        Cursor cursor = null;
        try {
            // Appending the id to "" turns a null msgID into the text null, so the lookup then
            // matches only a stored msg_id of null.
            cursor = db.query(tableName, null, "msg_id=?",
                    new String[]{"" + msgID}, null, null, null);
            // moveToNext moves from before the first row onto the first one; when several rows
            // share the id, only that first row is returned, and with no match the result stays
            // null.
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                result = getWholeEntityFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
