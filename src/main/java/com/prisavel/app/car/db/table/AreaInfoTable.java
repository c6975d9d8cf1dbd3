/*
 * Defines the area_info table: an autoincrement integer _id primary key plus text code and name
 * columns, created through SimpleSqlStatementBuilder on the bound database. Version upgrades leave
 * this table unchanged.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

public class AreaInfoTable extends DatabaseTable{

	public static final String TABLE_NAME = "area_info";
	
	public interface AreaInfoColumns extends BaseColumns{
		
		final String NAME = "name";
		final String CODE = "code";
	}

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		// The columns appear in the order of the field calls: _id, code, name.
		final String statement = new SimpleSqlStatementBuilder()
				.createTable(name())
				.field(AreaInfoColumns._ID, SqliteField.INTEGER)
				.field(AreaInfoColumns.CODE, SqliteField.TEXT)
				.field(AreaInfoColumns.NAME, SqliteField.TEXT)
				.pk(AreaInfoColumns._ID)
				.autoincrement(AreaInfoColumns._ID)
				.toString();
		db().execSQL(statement);
	}

	@Override
	public void alter(int oldVersion, int newVersion) {
		
	}

}
