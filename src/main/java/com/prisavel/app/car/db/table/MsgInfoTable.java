/*
 * Defines the msg_info table: an autoincrement integer _id primary key and text columns for owner,
 * message id, title, content, date, device number, type, state, business id, car code and url.
 * create builds it with SimpleSqlStatementBuilder. alter moves older databases to this schema by
 * creating the table for versions up to 15 and adding the url column for version 16.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * 消息表
 */
public class MsgInfoTable extends DatabaseTable {

	public static final String TABLE_NAME = "msg_info";
	
	public interface MsgInfoColumns extends BaseColumns {
		/**
		 * 消息挂靠用户
		 */
		final String OWNER = "owner";
		/**
		 * 消息ID
		 */
		final String MESSAGE_ID = "message_id";
		/**
		 * 消息标题
		 */
		final String TITLE = "title";
		/**
		 * 消息内容
		 */
		final String CONTENT = "content";
		/**
		 * 日期
		 */
		final String DATE = "date";
		/**
		 * 设备编号
		 */
		final String DEVICE_NUM = "device_num";

		/**
		 * 消息类型
		 */
		final String TYPE = "type";

		/**
		 * 消息状态
		 */
		final String STATE = "state";
		/**
		 * 业务ID
		 */
		final String BUSINESS_ID = "business_id";
		/**
		 * 车辆（品牌、系列）
		 */
		final String CAR_CODE = "car_code";
		/**
		 * 消息指向的地址
		 */
		final String URL = "url";
	}

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		final String statement = new SimpleSqlStatementBuilder()
				.createTable(name()).field(MsgInfoColumns._ID, SqliteField.INTEGER)
				.field(MsgInfoColumns.OWNER, SqliteField.TEXT)
				.field(MsgInfoColumns.MESSAGE_ID, SqliteField.TEXT)
				.field(MsgInfoColumns.TITLE, SqliteField.TEXT)
				.field(MsgInfoColumns.CONTENT, SqliteField.TEXT)
				.field(MsgInfoColumns.DATE, SqliteField.TEXT)
				.field(MsgInfoColumns.DEVICE_NUM, SqliteField.TEXT)
				.field(MsgInfoColumns.TYPE, SqliteField.TEXT)
				.field(MsgInfoColumns.STATE, SqliteField.TEXT)
				.field(MsgInfoColumns.BUSINESS_ID, SqliteField.TEXT)
				.field(MsgInfoColumns.CAR_CODE, SqliteField.TEXT)
				.field(MsgInfoColumns.URL, SqliteField.TEXT)
				.pk(MsgInfoColumns._ID)
				.autoincrement(MsgInfoColumns._ID)
				.toString();
		db().execSQL(statement);
	}

	@Override
	public void alter(int oldVersion, int newVersion) {
		// Version 15 or lower gets the full table, url included, from create, and an existing
		// table is left as it is because of IF NOT EXISTS. Exactly 16 gets only ALTER TABLE ...
		// ADD url TEXT, which expects the table to exist without that column. Version 17 and above
		// need nothing.
		if(oldVersion <= 15){
			create();
		} else if (oldVersion<=16){
			String statement = "ALTER TABLE " + name()+" ADD " + MsgInfoColumns.URL + " TEXT";
			db().execSQL(statement);
		}
	}

}
