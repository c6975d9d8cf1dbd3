/*
 * Defines the bind_apply table: an autoincrement integer _id primary key plus text applier,
 * device, owner and state columns. create builds it with SimpleSqlStatementBuilder and runs it on
 * the database bound by the helper. alter does nothing, so upgrades keep the existing table and
 * its rows as they are.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * 申请绑定列表
 */
public class BindApplyTable extends DatabaseTable{

	public static final String TABLE_NAME = "bind_apply";
	
	/**
	 * Column name constants for queries and inserts; _id is inherited from BaseColumns.
	 */
	public interface BindApplyColumns extends BaseColumns{
		/**
		 * 申请人
		 */
		final String APPLIER = "applier";
		/**
		 * 设备id
		 */
		final String DEVICE = "device";
		/**
		 * 设备所有人
		 */
		final String OWNER = "owner";
		/**
		 * 状态（当前是已审核，否则就是未审核）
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
				.field(BindApplyColumns._ID, SqliteField.INTEGER)
				.field(BindApplyColumns.APPLIER, SqliteField.TEXT)
				.field(BindApplyColumns.DEVICE, SqliteField.TEXT)
				.field(BindApplyColumns.OWNER, SqliteField.TEXT)
				.field(BindApplyColumns.STATE, SqliteField.TEXT)
				.pk(BindApplyColumns._ID)
				.autoincrement(BindApplyColumns._ID)
				.toString();
		db().execSQL(statement);
	}

	@Override
	public void alter(int oldVersion, int newVersion) {
		
	}

}
