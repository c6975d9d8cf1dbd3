/*
 * Defines the fault_info table of spn and fmi text values, keyed by an autoincrement integer _id.
 * create builds it through SimpleSqlStatementBuilder, and alter calls create only when upgrading
 * from version 1.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

public class FaultInfoTable extends DatabaseTable{

	public static final String TABLE_NAME = "fault_info";
	
	
	public interface FaultInfoColumns extends BaseColumns{
		
		final String SPN = "spn";
		final String FMI = "fmi";
	}
	
	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		final String statement = new SimpleSqlStatementBuilder()
				.createTable(name())
				.field(FaultInfoColumns._ID, SqliteField.INTEGER)
				.field(FaultInfoColumns.SPN, SqliteField.TEXT)
				.field(FaultInfoColumns.FMI, SqliteField.TEXT)
				.pk(FaultInfoColumns._ID)
				.autoincrement(FaultInfoColumns._ID)
				.toString();
		db().execSQL(statement);
	}

	@Override
	public void alter(int oldVersion, int newVersion) {
		// Only databases at version 1 get the table here; because the statement uses IF NOT
		// EXISTS, running it where the table already exists changes nothing.
		if(oldVersion==1){
			create();
		}
	}

}
