/*
 * Keeps one static DatabaseHelper and the writable and readable database handles it opened, shared
 * with all callers through static getters. The getters return null until init has run, and later
 * calls to init keep the first helper with its name, version and tables.
 */
package com.prisavel.app.car.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class DataBaseHelperUtil {
	
	private static DatabaseHelper dbHelper;
	
	private static SQLiteDatabase writableDatabase;
	private static SQLiteDatabase readableDatabase;
	
	/**
	 * Each step runs only while its field is null, so calling init after closeDataBaseHelper
	 * reopens both handles through the helper kept from before.
	 */
	public static void init(Context context,String dbName,int dbVerison,List<DatabaseTable> tables){
		if(dbHelper==null){
			dbHelper=new DatabaseHelper(context, dbName, dbVerison, tables);
		}
		
		if(writableDatabase==null){
			writableDatabase=dbHelper.getWritableDatabase();
		}
		if(readableDatabase==null){
			readableDatabase=dbHelper.getReadableDatabase();
		}
	}
	/**
	 * 关闭数据库连接
	 */
	public static void closeDataBaseHelper(){
		try {
			if(writableDatabase!=null){
				writableDatabase.close();
			}
			if(readableDatabase!=null){
				readableDatabase.close();
			}
			if(dbHelper!=null){
				dbHelper.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The handles are cleared even when a close throws, so the getters then return null
			// instead of the old objects.
			writableDatabase=null;
			readableDatabase=null;
		}
	}
	
	
	public static SQLiteDatabase getWritableDatabase(){
		return writableDatabase;
	}
	
	public static SQLiteDatabase getReadableDatabase(){
		return readableDatabase;
	}
}
