/*
 * Defines the message_info table: an autoincrement integer _id primary key and text columns for
 * owner, message id, title, content, date, device number, type, state and business id. create
 * builds the schema with SimpleSqlStatementBuilder. alter drops and recreates the table when
 * upgrading from version 14 or lower, so any rows stored before are discarded.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

public class MessageInfoTable extends DatabaseTable{

	
	public static final String TABLE_NAME = "message_info";
	
	/**
	 * Apart from car_code and url, these are the same column names that MsgInfoTable uses.
	 */
	public interface MessageInfoColumns extends BaseColumns{
		/**
		 * 消息所有人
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
		
	}

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		final String statement = new SimpleSqlStatementBuilder()
				.createTable(name())
				.field(MessageInfoColumns._ID, SqliteField.INTEGER)
				.field(MessageInfoColumns.OWNER, SqliteField.TEXT)
				.field(MessageInfoColumns.MESSAGE_ID, SqliteField.TEXT)
				.field(MessageInfoColumns.TITLE, SqliteField.TEXT)
				.field(MessageInfoColumns.CONTENT, SqliteField.TEXT)
				.field(MessageInfoColumns.DATE, SqliteField.TEXT)
				.field(MessageInfoColumns.DEVICE_NUM, SqliteField.TEXT)
				.field(MessageInfoColumns.TYPE, SqliteField.TEXT)
				.field(MessageInfoColumns.STATE, SqliteField.TEXT)
				.field(MessageInfoColumns.BUSINESS_ID, SqliteField.TEXT)
				.pk(MessageInfoColumns._ID)
				.autoincrement(MessageInfoColumns._ID)
				.toString();
		db().execSQL(statement);
	}

	@Override
	public void alter(int oldVersion, int newVersion) {
		// Example: an upgrade from 14 to 16 drops message_info and recreates it empty, while an
		// upgrade from 15 leaves the table and its rows alone.
		if(oldVersion<=14){
			db().execSQL("DROP TABLE "+name());
			create();
		}
	}

}
