// Stand-in for the share library's AccessInfoHelper: keeps the bound Sina account in SQLite.
package com.liucd.share.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.liucd.share.bean.AccessInfo;

/** Holds at most one row: create replaces the stored account, delete erases it. */
public class AccessInfoHelper {
	private static final String DB_NAME = "accessinfo.db";
	private static final String TABLE = "accessinfo";

	private final DbHelper dbHelper;
	private SQLiteDatabase db;

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (userid TEXT, access_token TEXT,"
					+ " access_secret TEXT, username TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public AccessInfoHelper(Context context) {
		dbHelper = new DbHelper(context);
	}

	public AccessInfoHelper open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/** Stores the account in place of any account stored before. */
	public long create(AccessInfo info) {
		ContentValues values = new ContentValues();
		values.put("userid", info.getUserID());
		values.put("access_token", info.getAccessToken());
		values.put("access_secret", info.getAccessSecret());
		values.put("username", info.getuserNAME());
		db.delete(TABLE, null, null);
		return db.insert(TABLE, null, values);
	}

	public int delete() {
		return db.delete(TABLE, null, null);
	}

	/** The stored account, or null when none is stored. */
	public AccessInfo getAccessInfo() {
		Cursor c = db.query(TABLE, new String[] { "userid", "access_token", "access_secret",
				"username" }, null, null, null, null, null);
		AccessInfo info = null;
		if (c.moveToFirst()) {
			info = new AccessInfo();
			info.setUserID(c.getString(0));
			info.setAccessToken(c.getString(1));
			info.setAccessSecret(c.getString(2));
			info.setuserNAME(c.getString(3));
		}
		c.close();
		return info;
	}
}
