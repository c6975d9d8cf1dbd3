/*
 * Turns a content URI plus the caller's selection into the table, where clause and arguments that
 * every DiscussionProvider operation hands to SQLite.
 */
package com.solveren.im.db;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * The table, where clause and arguments a provider URI stands for: the first path segment names the
 * table; a numeric second segment selects the row with that _id; any other second segment (status,
 * condition, ...) leaves the caller's selection as it is.
 */
public class SqlArguments {

	public final String table;
	public final String where;
	public final String[] args;

	public SqlArguments(Uri url) {
		this(url, null, null);
	}

	public SqlArguments(Uri url, String where, String[] args) {
		List<String> segments = url.getPathSegments();
		if (segments.isEmpty()) {
			throw new IllegalArgumentException("Invalid URI: " + url);
		}
		this.table = segments.get(0);
		// Example: path discussion/7 with where "roomId=?" gives "_id=7 AND (roomId=?)". The
		// parentheses stop an OR inside the caller's clause from bypassing the _id test. The
		// arguments are passed through unchanged.
		if (segments.size() > 1 && TextUtils.isDigitsOnly(segments.get(1))) {
			this.where = "_id=" + segments.get(1) + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
		} else {
			this.where = where;
		}
		this.args = args;
	}
}
