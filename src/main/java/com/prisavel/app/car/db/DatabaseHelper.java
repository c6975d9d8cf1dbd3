/*
 * Connects the SQLiteOpenHelper callbacks to the list of DatabaseTable objects. On first creation
 * each table is bound to the database and builds itself; on a version change each is bound and
 * asked to alter itself from the old version. A downgrade takes the same alter path, so tables can
 * receive an oldVersion above newVersion.
 */
package com.prisavel.app.car.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper{
	public List<DatabaseTable> tables;
	public DatabaseHelper(Context context, String name, int version,List<DatabaseTable>tables) {
		super(context, name, null, version);
		this.tables=tables;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if(tables!=null){
			for (DatabaseTable table : tables) {
				// Binding must come first because create and alter reach the database only through
				// what was last bound.
				table.bindDatabase(db);
				table.create();
			}
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(tables!=null){
			for (DatabaseTable table : tables) {
				table.bindDatabase(db);
				table.alter(oldVersion, newVersion);
			}
		}
	}
	
	@Override
	@SuppressLint("Override")
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Downgrading 'falls back' to upgrading.
		onUpgrade(db, oldVersion, newVersion);
	}
}
