/*
 * Keeps download tasks in the "downings" table through the db handle inherited from DBEngine; each
 * row holds a task's id, name, duration, state and parent category id and name. Writes wrap their
 * statements in one transaction per call, reads rebuild DownModel objects with a CategoryModel
 * parent, and the single-value lookups return 0 when no row matches.
 */
package com.ralnenix.engine;

import android.database.Cursor;
import android.database.SQLException;

import com.ralnenix.model.CategoryModel;
import com.ralnenix.model.DownModel;
import com.ralnenix.model.LocalModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownLoadDBEngine extends DBEngine {

	/**
	 * One row per model; parent must be set. The finally block marks the transaction successful
	 * even after an SQLException, so rows inserted before the failure are committed.
	 */
	public void save(List<DownModel> downmodels) {
		String sql = "insert into downings(id,name,duration,state,parentid,parentname) values(?,?,?,?,?,?)";
		db.beginTransaction();
		try {
			for (int i = 0; i < downmodels.size(); i++) {
				DownModel dm = downmodels.get(i);
				db.execSQL(sql, new String[] { String.valueOf(dm.id), dm.name,
						String.valueOf(dm.duration), String.valueOf(dm.state),
						String.valueOf(dm.parent.id), dm.parent.name });
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Ids with no row are left unchanged; the same commit-in-finally pattern applies.
	 */
	public void updateDuration(List<DownModel> downmodels) {
		String sql = "update downings set duration = ? where id = ?";
		db.beginTransaction();
		try {
			for (int i = 0; i < downmodels.size(); i++) {
				DownModel dm = downmodels.get(i);
				db.execSQL(sql, new String[] { String.valueOf(dm.duration),
						String.valueOf(dm.id) });
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * No ORDER BY is given, so the order is whatever SQLite returns; position and url are not
	 * stored and keep their defaults.
	 */
	public ArrayList<DownModel> getdownloadlist() {
		ArrayList<DownModel> downmodels = new ArrayList<DownModel>();
		Cursor cursor = db.query("downings", new String[] { "id", "name",
				"duration", "state", "parentid", "parentname" }, null, null,
				null, null, null);
		while (cursor.moveToNext()) {
			DownModel dm = new DownModel();
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			int duration = cursor.getInt(cursor.getColumnIndex("duration"));
			int state = cursor.getInt(cursor.getColumnIndex("state"));
			int parentid = cursor.getInt(cursor.getColumnIndex("parentid"));
			String parentname = cursor.getString(cursor
					.getColumnIndex("parentname"));
			dm.id = id;
			dm.name = name;
			dm.duration = duration;
			dm.state = state;
			CategoryModel cm = new CategoryModel();
			cm.id = parentid;
			cm.name = parentname;
			dm.parent = cm;
			downmodels.add(dm);
		}
		cursor.close();
		return downmodels;
	}

	/**
	 * Keys are task ids and values their new states, both bound as strings.
	 */
	public void updateState(HashMap<Integer, Integer> data) {
		db.beginTransaction();
		try {
			for (Integer key : data.keySet()) {
				int value = data.get(key);
				db.execSQL("update downings set state=? where id =?",
						new Object[] { String.valueOf(value), String.valueOf(key) });
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Returns the duration of the last matching row, or 0 when the id has none.
	 */
	public int getDownLoadData(int programid) {
		db.beginTransaction();
		int downloadsize = 0;

		String sql = "select id ,name ,duration,state from downings where id = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { String
				.valueOf(programid) });
		while (cursor.moveToNext()) {
			downloadsize = cursor.getInt(cursor.getColumnIndex("duration"));
		}
		cursor.close();
		db.setTransactionSuccessful();
		db.endTransaction();
		return downloadsize;
	}

	/**
	 * Returns the stored state, or 0 when the id has no row, which cannot be told apart from a
	 * stored 0.
	 */
	public int getDownLoadDataState(int programid) {
		db.beginTransaction();

		int state = 0;
		String sql = "select id ,name ,duration,state from downings where id = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { String
				.valueOf(programid) });
		while (cursor.moveToNext()) {
			state = cursor.getInt(cursor.getColumnIndex("state"));
		}
		cursor.close();
		db.setTransactionSuccessful();
		db.endTransaction();
		return state;
	}

	/**
	 * All ids are deleted in a single transaction; an empty list commits an empty transaction.
	 */
	public void delete(ArrayList<Integer> programids) {

		db.beginTransaction();
		String sql = "delete from downings where id = ?";

		for (int i = 0; i < programids.size(); i++) {

			db.execSQL(sql,
					new String[] { String.valueOf(programids.get(i)) });
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Removes the download row whose id equals the local model's id.
	 */
	public void deleteObj(LocalModel lm) {

		db.beginTransaction();
		String sql = "delete from downings where id = ?";
		try {
			db.execSQL(sql, new String[] { String.valueOf(lm.id) });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
}
