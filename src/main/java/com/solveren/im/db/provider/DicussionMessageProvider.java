/*
 * Routes message-table queries by URI shape. A getScrollData second segment builds a paged raw
 * query, and a bare table URI with arguments but no selection builds the per-room session summary.
 * Everything else falls through to DiscussionProvider's plain query, and writes are inherited
 * unchanged.
 */
package com.solveren.im.db.provider;

import android.database.Cursor;
import android.net.Uri;

/**
 * Provider of the discussion message table, authority
 * com.solveren.enen.provider.DicussionMessageProvider. Besides plain table access (DiscussionProvider)
 * it answers the two reads SEIMMessageContentProvider answers for friends' messages: the session list
 * (table URI, no selection, the owner as the only argument: the last message of each room with its
 * unread count) and a page (.../getScrollData, selection plus offset and size as arguments).
 */
public class DicussionMessageProvider extends DiscussionProvider {

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String operation = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
		// The two trailing placeholders of limit ?,? take the last two selectionArgs, so callers
		// append the offset and then the size after their own selection arguments. sortOrder must
		// be a column name, because desc is appended to it.
		if ("getScrollData".equals(operation)) {
			String sqlStr = "select * from discussion_message" + (selection != null ? " where " + selection : "")
					+ (sortOrder != null ? " order by " + sortOrder + " desc" : "") + " limit ?,?";
			return mOpenHelper.getReadableDatabase().rawQuery(sqlStr, selectionArgs);
		}
		if (uri.getPathSegments().size() == 1 && selection == null && selectionArgs != null) {
			String sqlStr = "select * from ("
					+ "select cm_jid,cm_category, sum(case when cm_status=1 then 1 else 0 end) unread "
					+ "from discussion_message where cm_owner=? group by cm_jid,cm_category) a "
					+ "inner join (select * from discussion_message where _id in ("
					+ "select max(_id) from discussion_message where cm_owner=? and remove !=1 "
					+ "group by cm_jid,cm_category) order by sendtime desc) b "
					+ "on a.cm_jid=b.cm_jid and a.cm_category=b.cm_category";
			// The owner is bound twice: once for the unread counts and once for the newest row of
			// each room. Any further arguments are ignored.
			return mOpenHelper.getReadableDatabase().rawQuery(sqlStr, new String[] { selectionArgs[0], selectionArgs[0] });
		}
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
