/*
 * Defines the fault table: spn and fmi codes, a fault code, description, reason, spare parts and
 * repair advice, all TEXT, keyed by an autoincrement integer _id primary key. create renders the
 * schema with SimpleSqlStatementBuilder and executes it on the bound database. alter creates the
 * table only for a database coming from version 1, and other upgrades leave it untouched.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * 故障表
 */
public class FaultTable extends DatabaseTable{

	public static final String TABLE_NAME = "fault";
	
	/**
	 * These column names are camelCase strings such as spnCode, unlike the snake_case names of the
	 * other tables, and queries must use them exactly as written.
	 */
	public interface FaultColumns extends BaseColumns{
		/**
		 * spn码
		 */
		final String SPN_CODE = "spnCode";
		/**
		 * fmi码
		 */
		final String FMI_CODE = "fmiCode";
		/**
		 * 故障码
		 */
		final String FAULT_CODE = "faultCode";
		/**
		 * 故障描述
		 */
		final String FAULT_DESC = "faultDesc";
		/**
		 * 故障原因
		 */
		final String FAULT_REASON = "faultReason";
		/**
		 * 备件
		 */
		final String SPARE_PARTS = "spareParts";
		/**
		 * 出故障建议
		 */
		final String REPAIR_ADVISE = "repairAdvise";
	}
	
	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		final String statement = new SimpleSqlStatementBuilder()
				.createTable(name())
				.field(FaultColumns._ID, SqliteField.INTEGER)
				.field(FaultColumns.SPN_CODE, SqliteField.TEXT)
				.field(FaultColumns.FMI_CODE, SqliteField.TEXT)
				.field(FaultColumns.FAULT_CODE, SqliteField.TEXT)
				.field(FaultColumns.FAULT_DESC, SqliteField.TEXT)
				.field(FaultColumns.FAULT_REASON, SqliteField.TEXT)
				.field(FaultColumns.SPARE_PARTS, SqliteField.TEXT)
				.field(FaultColumns.REPAIR_ADVISE, SqliteField.TEXT)
				.pk(FaultColumns._ID)
				.autoincrement(FaultColumns._ID)
				.toString();
		db().execSQL(statement);
		
	}

	@Override
	public void alter(int oldVersion, int newVersion) {
		if(oldVersion==1){
			create();
		}
	}

}
