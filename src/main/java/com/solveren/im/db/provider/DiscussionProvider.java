/*
 * Every operation maps its URI through SqlArguments and runs the matching SQLiteDatabase call on
 * mOpenHelper. Queries register the URI on the cursor, so resolver observers learn of later
 * changes. Writes then call sendNotify on the same URI.
 */
package com.solveren.im.db.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.solveren.im.db.SqlArguments;

/**
 * Provider of the discussion (group) table, authority com.solveren.enen.provider.DiscussionProvider.
 * Plain table access: the table is the URI's first path segment (see SqlArguments); changes notify
 * the URI unless it carries notify=false.
 */
public class DiscussionProvider extends AbstractContentProvider {

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		Cursor c = mOpenHelper.getReadableDatabase().query(args.table, projection, args.where, args.args, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SqlArguments args = new SqlArguments(uri);
		long rowId = mOpenHelper.getWritableDatabase().insert(args.table, null, values);
		// SQLiteDatabase.insert returns -1 on failure. On success, the new row's URI is the
		// request URI with the row id appended.
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		sendNotify(uri);
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SqlArguments args = new SqlArguments(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// All rows go in one transaction. If any insert fails, the method returns 0 before
		// setTransactionSuccessful, so endTransaction rolls back every row and no notification is
		// sent.
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				if (db.insert(args.table, null, value) < 0) {
					return 0;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		sendNotify(uri);
		return values.length;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		int count = mOpenHelper.getWritableDatabase().delete(args.table, args.where, args.args);
		sendNotify(uri);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		int count = mOpenHelper.getWritableDatabase().update(args.table, values, args.where, args.args);
		sendNotify(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		SqlArguments args = new SqlArguments(uri);
		// A URI with only the table segment gets a directory type and anything longer gets an item
		// type; for example, discussion gives vnd.android.cursor.dir/vnd.solveren.discussion.
		return (uri.getPathSegments().size() == 1 ? "vnd.android.cursor.dir/vnd.solveren." : "vnd.android.cursor.item/vnd.solveren.") + args.table;
	}

	protected void sendNotify(Uri uri) {
		// Any notify value other than the exact string false, including no value at all, sends the
		// notification.
		if (!"false".equals(uri.getQueryParameter("notify"))) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}
}
