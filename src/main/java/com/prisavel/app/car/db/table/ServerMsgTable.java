/*
 * Defines the server_msg_info table of server message ids and their state flags, both text, keyed
 * by an autoincrement integer _id. create builds the schema with SimpleSqlStatementBuilder and
 * runs it on the bound database.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * 消息表
 */
public class ServerMsgTable extends DatabaseTable {

	public static final String TABLE_NAME = "server_msg_info";

	public interface ServerMsgInfoColumns extends BaseColumns {
		/**
		 * 服务器的消息ID
		 */
		final String MSG_ID = "msg_id";
		/**
		 * 服务消息状态标志
		 */
		final String STATE_FLAG = "state_flag";
	}

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		final String statement = new SimpleSqlStatementBuilder()
				.createTable(name())
				.field(ServerMsgInfoColumns._ID, SqliteField.INTEGER)
				.field(ServerMsgInfoColumns.MSG_ID, SqliteField.TEXT)
				.field(ServerMsgInfoColumns.STATE_FLAG, SqliteField.TEXT)
				.pk(ServerMsgInfoColumns._ID)
				.autoincrement(ServerMsgInfoColumns._ID).toString();
		db().execSQL(statement);
	}

	@Override
	public void alter(int oldVersion, int newVersion) {
		// Only an upgrade that starts at version 1 reaches create; every other old version leaves
		// the schema as it is.
		if(oldVersion == 1){
			create();
		}
	}
}
