/*
 * Gives every subclass provider one static DBHelper, built from the provider's context in onCreate
 * whenever the field is still null.
 */
package com.solveren.im.db.provider;

import android.content.ContentProvider;
import android.content.Context;

public abstract class AbstractContentProvider extends ContentProvider {

	protected static DBHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		if (mOpenHelper == null) {
			synchronized (AbstractContentProvider.class) {
				final Context context = getContext();
				mOpenHelper = new DBHelper(context);
			}
		}
		return true;
	}

}
