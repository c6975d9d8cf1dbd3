/*
 * Maps rows that pair a push id with a news push time to NewsIndex entities and back. Both fields
 * are kept as strings, with no parsing in either direction.
 */
package com.prisavel.app.car.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;

import com.prisavel.app.car.dao.NewsIndexDao;
import com.prisavel.app.car.entity.NewsIndex;

public class NewsIndexDaoImpl extends BaseDaoImpl<NewsIndex> implements NewsIndexDao {
    public NewsIndexDaoImpl(String tableName) {
        super(tableName);
    }

    @Override
    public NewsIndex getWholeEntityFromCursor(Cursor c) {
        NewsIndex newsIndex = new NewsIndex();
        // Throws IllegalArgumentException if the cursor lacks either column.
        newsIndex.setPushId(c.getString(c.getColumnIndexOrThrow("push_id")));
        newsIndex.setPushTime(c.getString(c.getColumnIndexOrThrow("news_push_time")));
        return newsIndex;
    }

    @Override
    public ContentValues getContentValuesFromEntity(NewsIndex entity) {
        ContentValues values = new ContentValues();
        values.put("push_id", entity.getPushId());
        values.put("news_push_time", entity.getPushTime());
        return values;
    }
}
