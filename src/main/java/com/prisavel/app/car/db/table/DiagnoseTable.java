/*
 * Defines the diagnose table: an autoincrement integer _id primary key and text columns for owner,
 * diagnosis report id, start and end time, device number, type and read state. create renders the
 * schema with SimpleSqlStatementBuilder and runs it on the bound database. alter is empty, so
 * upgrades never change this table.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

public class DiagnoseTable extends DatabaseTable{

	
	public static final String TABLE_NAME = "diagnose";
	
	/**
	 * Every value, the dates and the read state included, is stored as TEXT, so callers convert to
	 * and from strings, and sorting on a date column compares the text.
	 */
	public interface DiagnoseColumns extends BaseColumns{
		/**
		 * 诊断所有人
		 */
		final String OWNER = "owner";
		/**
		 * 诊断报告ID
		 */
		final String DIAGNOSE_ID = "diagnose_id";
		/**
		 * 开始时间
		 */
		final String START_DATE = "start_date";
		/**
		 * 结束时间
		 */
		final String END_DATE = "end_date";
		/**
		 * 设备编号
		 */
		final String DEVICE_NUM = "device_num";
		/**
		 * 类型
		 */
		final String TYPE = "type";
		/**
		 * 是否已读
		 */
		final String STATE = "state";
	}
	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		final String statement = new SimpleSqlStatementBuilder()
				.createTable(name())
				.field(DiagnoseColumns._ID, SqliteField.INTEGER)
				.field(DiagnoseColumns.OWNER, SqliteField.TEXT)
				.field(DiagnoseColumns.DIAGNOSE_ID, SqliteField.TEXT)
				.field(DiagnoseColumns.START_DATE, SqliteField.TEXT)
				.field(DiagnoseColumns.END_DATE, SqliteField.TEXT)
				.field(DiagnoseColumns.DEVICE_NUM, SqliteField.TEXT)
				.field(DiagnoseColumns.TYPE, SqliteField.TEXT)
				.field(DiagnoseColumns.STATE, SqliteField.TEXT)
				.pk(DiagnoseColumns._ID)
				.autoincrement(DiagnoseColumns._ID)
				.toString();
		db().execSQL(statement);
	}

	@Override
	public void alter(int oldVersion, int newVersion) {
		
	}

}
