/*
 * Stores pushed news items and their index rows in local SQLite tables and reads them back one
 * page at a time, grouped. queryNewsList pages through the index table, then loads every news row
 * that shares each index's push id, so each inner list holds one push. Writes use the writable
 * database from DataBaseHelperUtil, while one readable database serves a whole page of reads.
 */
package com.prisavel.app.car.service.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.dao.NewsIndexDao;
import com.prisavel.app.car.dao.impl.NewsDaoImpl;
import com.prisavel.app.car.dao.impl.NewsIndexDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.entity.News;
import com.prisavel.app.car.entity.NewsIndex;
import com.prisavel.app.car.service.NewsService;

import java.util.ArrayList;
import java.util.List;

public class NewsServiceImpl implements NewsService{
	
	private NewsDaoImpl newsDao;
	
	private NewsIndexDao newsIndexDao;
	
	private ApiInvoker api;
	
	public NewsServiceImpl(ApiInvoker apiInvoker){
		api =  apiInvoker;
		// This table name must match the one hard-coded in findNewsByIndex's query.
		newsDao = new NewsDaoImpl("TABLE_NEWS");
		newsIndexDao = new NewsIndexDaoImpl("TABLE_NEWS_INDEX");
	}
	
	@Override
	public void insertNews(News news) {
		// A null item is ignored without any error.
		if(news != null){
			newsDao.insert(DataBaseHelperUtil.getWritableDatabase(), news);
		}
	}

	@Override
	public void insertNewsIndex(NewsIndex newsIndex) {
		if(newsIndex != null){
			newsIndexDao.insert(DataBaseHelperUtil.getWritableDatabase(), newsIndex);
		}
	}

	@Override
	public List<List<News>> queryNewsList(int begin,int pageSize) {
		SQLiteDatabase db = DataBaseHelperUtil.getReadableDatabase();
		// Note the order of arguments: pageSize comes before begin, the reverse of this method's
		// parameters.
		List<NewsIndex> page = newsIndexDao.queryForPage(db, pageSize, begin);
		List<List<News>> result = null;
		if(page != null){
			result = new ArrayList<List<News>>();
			for(NewsIndex index : page){
				List<News> list = findNewsByIndex(db,index);
				// findNewsByIndex returns null only when the cursor is null, so empty inner lists
				// can still be added. result is null only when the index page is null.
				if(list != null){
					result.add(list);
				}
			}
		}
		return result;
	}
	
	public List<News> findNewsByIndex(SQLiteDatabase db,NewsIndex newsIndex){
        Cursor cursor = null;
        try
        {
            // Selects all columns of the news rows whose news_push_id equals the index's push id.
            cursor = db.query("TABLE_NEWS", null, "news_push_id=?", new String[]{newsIndex.getPushId()}, null,null,null);
            List<News> list = null;
            if(cursor != null){
            	list = new ArrayList<News>();
    			News child = null;
                while(cursor.moveToNext()){
                   
                    child = newsDao.getWholeEntityFromCursor(cursor);
                    // A row that cannot become an entity aborts the whole lookup; the exception
                    // also propagates out of queryNewsList.
                    if(child == null)
                        throw new IllegalArgumentException("create entity from cursor is null");
                    list.add(child);
                }            
            } 
            return list;  
        }
        finally
        {
            // The cursor is closed even when the exception above is thrown.
            if(cursor != null)
                cursor.close();
        }
    }
	
}
