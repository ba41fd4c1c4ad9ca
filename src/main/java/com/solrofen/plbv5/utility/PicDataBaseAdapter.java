/*
 * Caches picture ids with their source URLs in pic.db. openorCreateDB must be called before any
 * query or change, since db stays null until then; close shuts the helper's database.
 */
package com.solrofen.plbv5.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The picture cache table: each picture id with the "picUrl" its cached file came from. */
public class PicDataBaseAdapter {
	private static final String TABLE = "pic";
	private SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public PicDataBaseAdapter(Context context) {
		helper = new SQLiteOpenHelper(context, "pic.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE pic (picId TEXT PRIMARY KEY, picUrl TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void openorCreateDB() {
		db = helper.getWritableDatabase();
	}

	public Cursor queryOne(String picId) {
		// picId is the primary key, so the cursor holds at most one row; the caller closes it.
		return db.query(TABLE, new String[] { "picId", "picUrl" }, "picId = ?", new String[] { picId }, null, null, null);
	}

	public void insertData(String picId, String picUrl) {
		ContentValues values = new ContentValues();
		values.put("picId", picId);
		values.put("picUrl", picUrl);
		// An existing picId is replaced instead of making the insert fail.
		db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateData(String picId, String picUrl) {
		ContentValues values = new ContentValues();
		values.put("picUrl", picUrl);
		// An unknown picId updates no row and adds none.
		db.update(TABLE, values, "picId = ?", new String[] { picId });
	}

	public void deleteAllData() {
		// Empties the table; the table itself remains.
		db.delete(TABLE, null, null);
	}

	public void close() {
		helper.close();
	}
}
