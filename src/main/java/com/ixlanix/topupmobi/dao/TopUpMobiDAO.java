package com.ixlanix.topupmobi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own key/value store, one SQLite table. RegisterActivity saves the registered cell
 * number under "LOGIN.USERNAME" and the login screen reads it back. close() is the helper's own
 * and closes the database.
 */
public class TopUpMobiDAO extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "topupmobi.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_RESOURCES = "resources";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_VALUE = "value";

	public TopUpMobiDAO(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_RESOURCES + " ("
				+ COLUMN_NAME + " TEXT PRIMARY KEY, "
				+ COLUMN_VALUE + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}

	/**
	 * Stores value under key, replacing any value the key already had.
	 */
	public void setResourceValue(String key, String value) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, key);
		values.put(COLUMN_VALUE, value);
		getWritableDatabase().insertWithOnConflict(TABLE_RESOURCES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The value stored under key, or null when nothing is stored under it.
	 */
	public String getResourceValue(String key) {
		String value = null;
		Cursor cursor = getReadableDatabase().query(TABLE_RESOURCES, new String[] { COLUMN_VALUE },
				COLUMN_NAME + " = ?", new String[] { key }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return value;
	}
}
