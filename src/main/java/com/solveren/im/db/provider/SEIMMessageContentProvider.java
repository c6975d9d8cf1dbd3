/*
 * Serves the friends_message SQLite table as a content provider, with a static UriMatcher turning
 * seven URI shapes into codes that each method switches on. query sends generic requests through
 * SQLiteQueryBuilder and the column map, and runs raw SQL for conversation lists, counts, paging
 * and free conditions. insert fills default columns and then batches change notifications through
 * a Handler, so a burst of inserts produces one broadcast. The fields delayCount and lastNotify
 * are shared by insert, notifyChange and the posted Runnable, which resets the counter when it
 * fires.
 */
package com.solveren.im.db.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.db.SqlArguments;

import java.util.HashMap;

public class SEIMMessageContentProvider extends AbstractContentProvider{
    /**
     * query, update, delete and getType switch on these match codes; insert accepts only TYPE_CM.
     */
    protected static final int TYPE_CM = 1;
    protected static final int TYPE_CM_ID = 2;
    protected static final int TYPE_CM_LIMIT = 3;
    protected static final int TYPE_CM_COUNT = 4;
    protected static final int TYPE_CM_STATUS = 5;
    protected static final int TYPE_CM_CONDITION = 6;
    protected static final int TYPE_CM_CATEGORY = 7;
	/**
	 * The "#" wildcard matches only digits, so the literal segments such as getCount never collide
	 * with TYPE_CM_ID.
	 */
	protected static final UriMatcher sUriMatcher;

	/**
	 * Every client column maps to the same name. It is used only on the SQLiteQueryBuilder path,
	 * where a null projection selects all mapped columns.
	 */
	protected static final HashMap<String, String> messageProjectionMap;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.solveren.enen.provider.ChatMessageProvider",
                "friends_message", TYPE_CM);
		sUriMatcher.addURI("com.solveren.enen.provider.ChatMessageProvider",
                "friends_message/#", TYPE_CM_ID);
		sUriMatcher.addURI("com.solveren.enen.provider.ChatMessageProvider",
                "friends_message/getScrollData", TYPE_CM_LIMIT);
		sUriMatcher.addURI("com.solveren.enen.provider.ChatMessageProvider",
                "friends_message/getCount", TYPE_CM_COUNT);
		sUriMatcher.addURI("com.solveren.enen.provider.ChatMessageProvider",
                "friends_message/status", TYPE_CM_STATUS);
		sUriMatcher.addURI("com.solveren.enen.provider.ChatMessageProvider",
                "friends_message/condition", TYPE_CM_CONDITION);
		sUriMatcher.addURI("com.solveren.enen.provider.ChatMessageProvider",
                "friends_message/category", TYPE_CM_CATEGORY);

		messageProjectionMap = new HashMap<String, String>();
		messageProjectionMap.put("_id", "_id");
		messageProjectionMap.put("cm_owner", "cm_owner");
		messageProjectionMap.put("cm_jid", "cm_jid");
		messageProjectionMap.put("cm_user_jid", "cm_user_jid");
		messageProjectionMap.put("sendtime", "sendtime");
		messageProjectionMap.put("cm_category", "cm_category");
		messageProjectionMap.put("cm_type", "cm_type");
		messageProjectionMap.put("extra", "extra");
		messageProjectionMap.put("extra_text", "extra_text");

		messageProjectionMap.put("cm_body", "cm_body");

		messageProjectionMap.put("cm_subject", "cm_subject");

		messageProjectionMap.put("inviteType", "inviteType");

		messageProjectionMap.put("invite_extra", "invite_extra");

		messageProjectionMap.put("invite_timestamp", "invite_timestamp");

		messageProjectionMap.put("inviteStatus", "inviteStatus");

		messageProjectionMap.put("cm_status", "cm_status");
		messageProjectionMap.put("cm_direction", "cm_direction");
		messageProjectionMap.put("cm_sent_status", "cm_sent_status");
		messageProjectionMap.put("cm_delivery_status", "cm_delivery_status");
		messageProjectionMap.put("cm_packetid", "cm_packetid");
		messageProjectionMap.put("friendNickName", "friendNickName");
		messageProjectionMap.put("receivetime", "receivetime");

		messageProjectionMap.put("remove", "remove");

		messageProjectionMap.put("file_name", "file_name");
		messageProjectionMap.put("file_mimeType", "file_mimeType");
		messageProjectionMap.put("file_fileSize", "file_fileSize");
		messageProjectionMap.put("file_thumbnailSize", "file_thumbnailSize");
		messageProjectionMap.put("file_path", "file_path");
		messageProjectionMap.put("file_fileLocalPath", "file_fileLocalPath");
		messageProjectionMap.put("file_thumbnail_fileLocalPath", "file_thumbnail_fileLocalPath");
		messageProjectionMap.put("file_hash", "file_hash");
		messageProjectionMap.put("file_date", "file_date");
		messageProjectionMap.put("file_desc", "file_desc");
		messageProjectionMap.put("file_offline", "file_offline");
		messageProjectionMap.put("file_createThumbnail", "file_createThumbnail");
		messageProjectionMap.put("file_key", "file_key");
		messageProjectionMap.put("file_key2", "file_key2");
		messageProjectionMap.put("file_uploadURL", "file_uploadURL");
		messageProjectionMap.put("file_downloadURLL", "file_downloadURLL");
		messageProjectionMap.put("file_status", "file_status");
		messageProjectionMap.put("file_errorInfo", "file_errorInfo");
		messageProjectionMap.put("param_1", "param_1");
		messageProjectionMap.put("param_2", "param_2");
		messageProjectionMap.put("param_3", "param_3");
		messageProjectionMap.put("param_4", "param_4");
		messageProjectionMap.put("param_5", "param_5");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("friends_message");
		String sqlStr;
		switch (sUriMatcher.match(uri)) {
		case TYPE_CM:
			// With arguments, selectionArgs[0] is the owner and is bound to both placeholders;
			// selection and sortOrder are ignored. Part a sums rows with cm_status=1 for each
			// (cm_jid, cm_category), including removed rows. Part b keeps the highest-_id row of
			// each pair where remove != 1. Example: three rows for one pair with statuses 1,1,0
			// give unread=2 next to the newest row's columns.
			if (selectionArgs != null) {
				sqlStr = "select * " + "from ("
						+ "select cm_jid,cm_category,"
						+ " sum(case when cm_status=1 then 1 else 0 end) unread "
						+ "from  friends_message where cm_owner=?"
						+ " group by cm_jid,cm_category) a "
						+ "inner join (" + "select * "
						+ "from friends_message " + "where _id in ("
						+ "select max(_id) from friends_message "
						+ "where cm_owner=?" + " and remove !=1 "
						+ "group by cm_jid,cm_category) "
						+ "order by sendtime desc) b "
						+ "on a.cm_jid=b.cm_jid and a.cm_category=b.cm_category";

				Log4j.debug("~~~ loginName=" + selectionArgs[0]);
				Log4j.debug("~~~ sqlStr=" + sqlStr);
				// Raw-query cursors are returned without a notification URI, unlike the builder
				// cursor at the end of this method.
				return db.rawQuery(sqlStr,
						new String[] { selectionArgs[0], selectionArgs[0] });
			} else {
				qb.setProjectionMap(messageProjectionMap);
			}
			break;

		case TYPE_CM_ID:
			qb.setProjectionMap(messageProjectionMap);
			// Segment 1 is the numeric id that the "#" pattern guarantees, so it is appended as a
			// literal rather than bound.
			qb.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
			break;
		case TYPE_CM_COUNT:
			// Returns a single column, _count; selectionArgs binds only the placeholders in
			// selection.
			sqlStr = "select count(_id) _count from friends_message "
					+ (selection != null ? " where " + selection : "");
			return db.rawQuery(sqlStr, selectionArgs);
		// sortOrder must be a bare column name, because " desc" is always appended. selectionArgs
		// must end with the offset and the row count for "limit ?,?". Example: selection
		// "cm_jid=?" with args {"x","20","10"} skips 20 rows and returns 10.
		case TYPE_CM_LIMIT:
			String where1 = "";
			if (selection != null) {
				where1 = " where " + selection;
			}

			String orderBy = "";
			if (sortOrder != null) {
				orderBy = " order by " + sortOrder + " desc";
			}

			sqlStr = "select * from friends_message" + where1 + orderBy
					+ " limit ?,?";
			Log4j.debug("~~~ sqlStr=" + sqlStr);
			return db.rawQuery(sqlStr, selectionArgs);
		case TYPE_CM_CONDITION:
			String where = "";
			if (selection != null) {
				where = " where " + selection;
			}
			sqlStr = "select * from friends_message" + where;
			return db.rawQuery(sqlStr, selectionArgs);

		case TYPE_CM_CATEGORY:
			// selectionArgs[0] is the owner and selectionArgs[1] is a comma-separated category
			// list. categoryArgs is filled in the same order as the placeholders appear: owner,
			// owner, then one entry per category. Example: "'a', 'b'" yields "?,?" and {owner,
			// owner, "a", "b"}.
			if (selectionArgs != null) {
				String[] categories = splitCategories(selectionArgs[1]);
				StringBuilder placeholders = new StringBuilder();
				String[] categoryArgs = new String[categories.length + 2];
				categoryArgs[0] = selectionArgs[0];
				categoryArgs[1] = selectionArgs[0];
				for (int i = 0; i < categories.length; i++) {
					if (i > 0) {
						placeholders.append(',');
					}
					placeholders.append('?');
					categoryArgs[i + 2] = categories[i];
				}
				sqlStr = "select * " + "from ("
						+ "select cm_jid,cm_category,"
						+ " sum(case when cm_status=1 then 1 else 0 end) unread "
						+ "from  friends_message where cm_owner=?"
						+ " group by cm_jid,cm_category) a "
						+ "inner join (" + "select * "
						+ "from friends_message " + "where _id in ("
						+ "select max(_id) from friends_message "
						+ "where cm_owner=?" + " and remove !=1 "
						+ "group by cm_jid,cm_category) and cm_category in ("
						+ placeholders + ") "
						+ "order by sendtime desc) b "
						+ "on a.cm_jid=b.cm_jid and a.cm_category=b.cm_category";
				Log4j.debug("~~~ sqlStr=" + sqlStr);
				return db
						.rawQuery(sqlStr, categoryArgs);
			} else {
				qb.setProjectionMap(messageProjectionMap);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// This builder path is reached by TYPE_CM and TYPE_CM_CATEGORY without selectionArgs, and
		// by TYPE_CM_ID. The notification URI lets observers of uri requery after changes.
		c = qb.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
		if (sUriMatcher.match(uri) != TYPE_CM) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			// The values are copied so that the defaults added below never alter the caller's
			// object.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Make sure that the fields are all set
		Long now = Long.valueOf(System.currentTimeMillis());

		if (values.containsKey("sendtime") == false) {
			// A missing sendtime is stored as an empty string, while a missing receivetime gets
			// the current epoch milliseconds.
			values.put("sendtime", "");
		}

		if (values
				.containsKey("receivetime") == false) {
			values.put("receivetime",
					now.longValue());
		}

		if (values.containsKey("param_1") == false) {
			values.put("param_1", "");
		}

		if (values.containsKey("param_2") == false) {
			values.put("param_2", "");
		}

		if (values.containsKey("param_3") == false) {
			values.put("param_3", "");
		}

		if (values.containsKey("param_4") == false) {
			values.put("param_4", "");
		}

		if (values.containsKey("param_5") == false) {
			values.put("param_5", "");
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(
				"friends_message", null,
				values);
		// SQLiteDatabase.insert returns -1 on failure, which falls through to the SQLException.
		if (rowId > 0) {
			// delayCount counts inserts since the last broadcast fired. It is packed into the
			// returned id by abind, so the URI's id is not the bare row id.
			delayCount++;
			Uri messageUri = ContentUris.withAppendedId(
                    ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI,
					abind(delayCount, rowId));
			// Debounced: the broadcast is scheduled on the handler rather than sent now.
			notifyChange();
			return messageUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SqlArguments args = new SqlArguments(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        try {
            // All rows go in one transaction. If any insert fails, the method returns 0 before
            // setTransactionSuccessful, so endTransaction in finally rolls back every row and no
            // notification is sent.
            db.beginTransaction();

            final int numValues = values.length;
            for (int i = 0; i < numValues; i++) {
                if (db.insert(args.table, null, values[i]) < 0) {
                    return 0;
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Honours a "notify" query parameter, as decided in sendNotify.
        sendNotify(uri);
        return values.length;
    }

    @Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		String segment;
		switch (sUriMatcher.match(uri)) {
		case TYPE_CM:
			count = db.delete("friends_message",
                    selection, selectionArgs);
			break;

		case TYPE_CM_ID:
			// The id is ANDed with a parenthesised selection, so an OR inside selection cannot
			// widen the match beyond that row.
			segment = uri.getPathSegments().get(1);
			count = db.delete(
                    "friends_message",
					"_id"
                            + "="
                            + segment
                            + (!TextUtils
							.isEmpty(selection) ? " AND (" + selection + ')'
							: ""), selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified after either branch, even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		String segment;
		switch (sUriMatcher.match(uri)) {
		case TYPE_CM:
			count = db.update("friends_message", values,
                    selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;

		case TYPE_CM_ID:
			segment = uri.getPathSegments().get(1);
			count = db.update("friends_message", values,
					"_id"
                            + "="
                            + segment
                            + (!TextUtils
							.isEmpty(selection) ? " AND (" + selection + ')'
							: ""), selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;

		case TYPE_CM_STATUS:
			count = db.update("friends_message", values,
                    selection, selectionArgs);
			// Unlike the other update branches, TYPE_CM_STATUS sends no change notification.
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String result;
		// Only the collection and single-row URIs have MIME types; the other match codes throw
		// here.
		switch (sUriMatcher.match(uri)) {
		case TYPE_CM:
			result = "vnd.android.cursor.dir/vnd.solveren.friends_message";
			break;

		case TYPE_CM_ID:
			result = "vnd.android.cursor.item/vnd.solveren.friends_message";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return result;
	}

    protected void sendNotify(Uri uri) {
        // An absent parameter or "true" notifies; any other value, such as "false", suppresses the
        // notification.
        String notify = uri.getQueryParameter("notify");
        if (notify == null || "true".equals(notify)) {// 需要发通知
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    private long lastNotify = 0;
    private int delayCount = 0;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the provider, so
     * mNotifyChange runs on that thread.
     */
    private Handler mNotifyHandler = new Handler();

    private Runnable mNotifyChange = new Runnable() {
        @Override
        public void run() {
            // The broadcast always targets the base CONTENT_URI, not the per-row URI returned by
            // insert.
            getContext().getContentResolver()
                    .notifyChange(
                            ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI,
                            null);
            // Resetting the counter here means the first insert after a broadcast gets delayCount
            // 1.
            delayCount = 0;
        }
    };

    private void notifyChange() {
        // Each call cancels the pending broadcast and posts it again. A call within 500 ms of the
        // previous one waits 500 ms, otherwise 200 ms. Example: inserts at t=0, 100 and 300 leave
        // a single post made at 300 with a 500 ms delay, which fires once at 800. Steady calls
        // less than 500 ms apart keep postponing the broadcast.
        mNotifyHandler.removeCallbacks(mNotifyChange);
        long ts = System.currentTimeMillis();
        if (ts <= lastNotify + 500) {
            mNotifyHandler.postDelayed(mNotifyChange, 500);
        } else {
            mNotifyHandler.postDelayed(mNotifyChange, 200);
        }
        lastNotify = ts;
    }

    private static String[] splitCategories(String list) {
        // Null or blank input gives an empty array. Each part is trimmed, and a part wrapped in
        // single quotes is unwrapped with doubled quotes collapsed. Example: " 'a''b' , c" gives
        // ["a'b", "c"]. String.split drops trailing empty parts, so "a," gives ["a"].
        if (list == null || list.trim().length() == 0) {
            return new String[0];
        }
        String[] parts = list.split(",");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.length() >= 2 && p.startsWith("'") && p.endsWith("'")) {
                p = p.substring(1, p.length() - 1).replace("''", "'");
            }
            parts[i] = p;
        }
        return parts;
    }

    // Concatenates the offset counter and the offset row id as decimal digits
    public long abind(long delayCount, long rowId) {
        // Example: delayCount 3 and rowId 57 give "10003" + "100000057", so the result is
        // 10003100000057. Both parts keep a fixed width while delayCount < 90000 and rowId <
        // 900000000.
        String res = "";
        res += (delayCount + 10000) + "" + (rowId + 100000000);
        return Long.parseLong(res);
    }
}
