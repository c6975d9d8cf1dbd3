/*
 * Defines the TABLE_NEWS table: title, id, content, create and update times, image address, link
 * address and owning push id, all TEXT, under an autoincrement integer _id primary key. create
 * renders it with SimpleSqlStatementBuilder and executes it on the bound database. alter runs
 * create for upgrades from version 13 or lower, the same threshold NewsIndexTable uses, and leaves
 * later versions untouched.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * 新闻
 */
public class NewsTable extends DatabaseTable {

	public static final String TABLE_NAME = "TABLE_NEWS";

	public interface NewsTableColumns extends BaseColumns {
		/**
		 * 新闻标题
		 */
		final String NEWS_TITLE = "news_title";
		/**
		 * 新闻ID
		 */
		final String NEWS_ID = "news_id";
		/**
		 * 新闻内容
		 */
		final String NEWS_CONTENT = "news_content";
		/**
		 * 新闻创建时间
		 */
		final String NEWS_CREATE_TIME = "news_create_time";
		/**
		 * 新闻更新时间
		 */
		final String NEWS_UPDATE_TIME = "news_update_time";
		/**
		 * 新闻图片地址
		 */
		final String NEWS_IMAGE_URL = "news_image_url";
		/**
		 * 新闻跳转地址
		 */
		final String NEWS_URL = "news_url";
		/**
		 * 新闻所属push
		 */
		final String NEWS_PUSH_ID = "news_push_id";
	}

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		final String createNewsTable = new SimpleSqlStatementBuilder()
				.createTable(name())
				.field(NewsTableColumns._ID, SqliteField.INTEGER)
				.field(NewsTableColumns.NEWS_TITLE, SqliteField.TEXT)
				.field(NewsTableColumns.NEWS_ID, SqliteField.TEXT)
				.field(NewsTableColumns.NEWS_CONTENT, SqliteField.TEXT)
				.field(NewsTableColumns.NEWS_CREATE_TIME, SqliteField.TEXT)
				.field(NewsTableColumns.NEWS_UPDATE_TIME, SqliteField.TEXT)
				.field(NewsTableColumns.NEWS_IMAGE_URL, SqliteField.TEXT)
				.field(NewsTableColumns.NEWS_URL, SqliteField.TEXT)
				.field(NewsTableColumns.NEWS_PUSH_ID, SqliteField.TEXT)
				.pk(NewsTableColumns._ID)
				.autoincrement(NewsTableColumns._ID)
				.toString();
		db().execSQL(createNewsTable);
	}

	@Override
	public void alter(int oldVersion, int newVersion) {
		// Because the statement uses IF NOT EXISTS, a database at version 13 or lower that already
		// has TABLE_NEWS keeps its rows and columns unchanged.
		if(oldVersion<=13){
			create();
		}
		
	}

}
