/*
 * Opens the app's single SQLite database once, when the class is first loaded, and holds it in a
 * static field shared by subclasses such as BookMarkEngine. If opening the existing file fails,
 * the file is created with all four tables at schema version 1. An existing file still at version
 * 0 is migrated to version 1. close releases the connection.
 */
package com.ralnenix.engine;

import android.database.sqlite.SQLiteDatabase;

import com.ralnenix.Utils.LogInfo;
import com.ralnenix.main.Application;
import com.ralnenix.main.R;

public class DBEngine {

	public static final String TAG = "DBEngine";
	static SQLiteDatabase db;

	static {
		try {
			// Opening without the create flag fails when the file is missing, which sends a first
			// run into the catch.
			db = SQLiteDatabase.openDatabase("/sdcard/NewBook/tldb.db", null,SQLiteDatabase.OPEN_READWRITE);
			LogInfo.LogOut("DBEngine open db");
		} catch (Exception e) {
			LogInfo.LogOut("DBEngine open db error and create db start ");
			db = SQLiteDatabase
					.openOrCreateDatabase("/sdcard/NewBook/tldb.db", null);

			// create table
			createTableDowning();
			createTableLocal();
			createTableBookmarks();
			createTableFavorites();

			// Setting version 1 here keeps the migration below from altering tables that were just
			// created with the parentid columns already present.
			db.setVersion(1);

			LogInfo.LogOut("DBEngine open db error and create db end");
		}
		
		try{
			if (db.getVersion() == 0) {
				updateDataBaseFrom0To1();
				db.setVersion(1);
			}
		}catch(Exception e){
			LogInfo.LogOut("DBEngine update db error " + e.getMessage());
		}
	}

	private static void updateDataBaseFrom0To1() {
		db.beginTransaction();
		try {
			// All statements run in one transaction, so a failing alter leaves the schema
			// unchanged. The exception then reaches the catch in the static block, version stays
			// 0, and the migration is tried again the next time the class loads.
			db.execSQL("alter table localaudios add column  parentid INTEGER");
			db.execSQL("update localaudios set parentid=-1");

			db.execSQL("alter table downings add column  parentid INTEGER");
			db.execSQL("alter table downings add column  parentname TEXT");

			// Existing rows get parent id -1 and the localized no-category label as their parent
			// name.
			db.execSQL("update downings set parentid=-1,parentname='"
					+ Application.application.getString(R.string.noCategory) + "'");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Each create method logs and returns false when its statement fails, for example because the
	 * table already exists.
	 */
	private static boolean createTableLocal() {
		boolean created = false;
		try {
			db.execSQL("CREATE TABLE localaudios (id INTEGER PRIMARY KEY autoincrement, localid INTEGER,name TEXT ,path TEXT ,lrcpath TEXT ,parentid INTEGER);");
			LogInfo.LogOut("DBEngine Create Table localaudios ok");
			created = true;
		} catch (Exception e) {
			LogInfo.LogOut("DBEngine Create Table localaudios err,table exists."
					+ e.getMessage());
		}
		return created;
	}

	private static boolean createTableDowning() {
		boolean created = false;
		try {
			db.execSQL("CREATE TABLE downings (id INTEGER PRIMARY KEY ,name TEXT ,duration INTEGER ,state INTEGER ,parentid INTEGER,parentname TEXT);");
			LogInfo.LogOut("DBEngine Create Table downings ok");
			created = true;
		} catch (Exception e) {
			LogInfo.LogOut("DBEngine Create Table downings err,table exists."
					+ e.getMessage());
		}
		return created;
	}

	private static boolean createTableBookmarks() {
		boolean created = false;
		try {
			db.execSQL("CREATE TABLE bookmarks (id INTEGER,name TEXT ,indexorder INTEGER,position INTEGER,duration INTEGER, time_stamp INTEGER );");
			LogInfo.LogOut("DBEngine Create Table bookmarks ok");
			created = true;
		} catch (Exception e) {
			LogInfo.LogOut("DBEngine Create Table bookmarks err,table exists."
					+ e.getMessage());
		}
		return created;
	}

	private static boolean createTableFavorites() {
		boolean created = false;
		try {
			db.execSQL("CREATE TABLE favorites ( id INTEGER PRIMARY KEY autoincrement , favoriteid INTEGER, name varchar(20) , parentid INTEGER,checked INTEGER, type INTEGER );");
			LogInfo.LogOut("DBEngine Create Table bookmarks ok");
			created = true;
		} catch (Exception e) {
			LogInfo.LogOut("DBEngine Create Table bookmarks err,table exists."
					+ e.getMessage());
		}
		return created;
	}

	public static void close() {
		// Nothing here reopens db afterwards, so every engine sharing it is left with the closed
		// connection.
		SQLiteDatabase.releaseMemory();
		db.close();
	}
}
