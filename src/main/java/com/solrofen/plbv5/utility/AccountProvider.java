/*
 * Stores logged-in accounts in one SQLite table of account.db and exposes it through a
 * ContentProvider. Only query and insert work; each first checks that the URI's last path segment
 * is "account", and delete and update throw UnsupportedOperationException.
 */
package com.solrofen.plbv5.utility;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The accounts that have logged in, behind ConstString.ACCOUNT_LOOKUP at the path "account", with
 * the columns of ComposedStyleActivity.ACCOUNT_PROJECTION.
 */
public class AccountProvider extends ContentProvider {
	private static final String TABLE = "account";
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// The table is created on the first getReadableDatabase or getWritableDatabase call, not
		// here; version 1 has nothing to upgrade.
		helper = new SQLiteOpenHelper(getContext(), "account.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
						+ " account_icon TEXT, description TEXT, address TEXT, nickname TEXT, sex TEXT, mobile TEXT,"
						+ " qq TEXT, msn TEXT, mail TEXT, version TEXT, password TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static void checkPath(Uri uri) {
		// Only the last segment is compared, so ".../account" and ".../x/account" both pass.
		if (!TABLE.equals(uri.getLastPathSegment())) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		checkPath(uri);
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null,
				sortOrder == null ? "_id" : sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkPath(uri);
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		// The row id is appended, e.g. ".../account/5"; SQLite's insert gives -1 on failure, which
		// yields ".../account/-1".
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
