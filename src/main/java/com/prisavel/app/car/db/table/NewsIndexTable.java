/*
 * Defines the TABLE_NEWS_INDEX table, which holds push_id and news_push_time text columns under an
 * autoincrement integer _id. create builds it through SimpleSqlStatementBuilder. alter calls
 * create for any upgrade from version 13 or lower, and this does nothing where the table already
 * exists because the statement uses IF NOT EXISTS.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

public class NewsIndexTable extends DatabaseTable {

	public static final String TABLE_NAME = "TABLE_NEWS_INDEX";

	public interface NewsIndexTableColumns extends BaseColumns {
		final String PUSH_ID = "push_id";
		final String PUSH_TIME = "news_push_time";
	}

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		final String createNewsTable = new SimpleSqlStatementBuilder()
				.createTable(name())
				.field(NewsIndexTableColumns._ID, SqliteField.INTEGER)
				.field(NewsIndexTableColumns.PUSH_ID, SqliteField.TEXT)
				.field(NewsIndexTableColumns.PUSH_TIME, SqliteField.TEXT)
				.pk(NewsIndexTableColumns._ID)
				.autoincrement(NewsIndexTableColumns._ID)
				.toString();
		db().execSQL(createNewsTable);
	}

	@Override
	public void alter(int oldVersion, int newVersion) {
		if(oldVersion<=13){
			create();
		}
		
	}

}
