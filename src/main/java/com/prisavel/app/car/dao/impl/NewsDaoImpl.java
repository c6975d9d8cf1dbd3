/*
 * Maps news rows to News entities and back, column by column, over the same eight text columns.
 * Both methods must name the same columns, so a column added to one needs adding to the other.
 */
package com.prisavel.app.car.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;

import com.prisavel.app.car.dao.NewsDao;
import com.prisavel.app.car.entity.News;

public class NewsDaoImpl extends BaseDaoImpl<News> implements NewsDao {
    public NewsDaoImpl(String tableName) {
        super(tableName);
    }

    @Override
    public News getWholeEntityFromCursor(Cursor c) {
        News news = new News();
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // cursor must carry all eight news columns.
        news.setnId(c.getString(c.getColumnIndexOrThrow("news_id")));
        news.setnTitle(c.getString(c.getColumnIndexOrThrow("news_title")));
        news.setnContent(c.getString(c.getColumnIndexOrThrow("news_content")));
        news.setnImgUrl(c.getString(c.getColumnIndexOrThrow("news_image_url")));
        news.setnUrl(c.getString(c.getColumnIndexOrThrow("news_url")));
        news.settCrtTm(c.getString(c.getColumnIndexOrThrow("news_create_time")));
        news.settUpdTm(c.getString(c.getColumnIndexOrThrow("news_update_time")));
        news.setPushId(c.getString(c.getColumnIndexOrThrow("news_push_id")));
        return news;
    }

    @Override
    public ContentValues getContentValuesFromEntity(News entity) {
        // Null entity fields are put as null and stored as SQL NULL.
        ContentValues values = new ContentValues();
        values.put("news_id", entity.getnId());
        values.put("news_title", entity.getnTitle());
        values.put("news_content", entity.getnContent());
        values.put("news_image_url", entity.getnImgUrl());
        values.put("news_url", entity.getnUrl());
        values.put("news_create_time", entity.gettCrtTm());
        values.put("news_update_time", entity.gettUpdTm());
        values.put("news_push_id", entity.getPushId());
        return values;
    }
}
