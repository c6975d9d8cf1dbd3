/*
 * Adds one rule on top of DiscussionProvider: a query without a projection asks for the member
 * table's primary-id column followed by every column.
 */
package com.solveren.im.db.provider;

import android.database.Cursor;
import android.net.Uri;

import com.solveren.im.db.ProviderConfig;

/**
 * Provider of the discussion member table, authority
 * com.solveren.enen.provider.DicussionMemberInfoProvider: the same plain table access as
 * DiscussionProvider. The table has no _id column, so rows are read with their rowid.
 */
public class DicussionMemberInfoProvider extends DiscussionProvider {

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A projection given by the caller is passed through unchanged, so it must name the id
		// column itself if the caller needs that column.
		return super.query(uri, projection != null ? projection
				: new String[] { ProviderConfig.SEIMDiscussionMemberInfoConfig.DMEMBER_PRIMARY_ID, "*" },
				selection, selectionArgs, sortOrder);
	}
}
