/*
 * Stores local audio in the localaudios table as a two-level tree: column rows have parentid 1 and
 * an empty path, and audio rows carry the localid of their column as parentid. Rows are matched by
 * localid throughout, not by the table's own id. Changes run on the static db handle from
 * DBEngine. The delete methods that read paths also remove the audio files from disk before the
 * rows go.
 */
package com.ralnenix.engine;

import android.database.Cursor;
import android.util.Log;

import com.ralnenix.Utils.Utils;
import com.ralnenix.model.CategoryModel;
import com.ralnenix.model.LocalModel;

import java.util.ArrayList;
import java.util.List;

public class LocalEngine extends DBEngine{
	/**
	 * With isParent true only the column row is written, taken from lm.parent; otherwise lm is
	 * written as an entry of that column. Exceptions are printed and the transaction is still
	 * committed.
	 */
	public static void insert(LocalModel lm, boolean isParent) {
		Log.i("id", "id="+lm.id);
		String sql = "insert into localaudios(localid,name , path,lrcpath,parentid) values(?,?,?,?,?)";
		db.beginTransaction();
		try{
			if(isParent)
				db.execSQL(sql, new String[]{String.valueOf(lm.parent.id),lm.parent.name, "","","1"});
			else
				db.execSQL(sql, new String[]{String.valueOf(lm.id),lm.name, lm.path,lm.lrcPath,String.valueOf(lm.parent.id)});
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	public static ArrayList<LocalModel> queryAllList(){
		ArrayList<LocalModel> lists = new ArrayList<LocalModel>();
		// Rows whose localid is 0 or below are left out, and parent is not set on the models.
		String sql = "select id, localid,name,path,lrcpath,parentid from localaudios  where localid > ? order by id asc";
		Cursor cursor = db.rawQuery(sql, new String[]{"0"});
		while(cursor.moveToNext()){
			LocalModel lm = new LocalModel();
			lm.id = cursor.getInt(cursor.getColumnIndex("localid"));
			lm.name = cursor.getString(cursor.getColumnIndex("name"));
			lm.path = cursor.getString(cursor.getColumnIndex("path"));
			lm.lrcPath = cursor.getString(cursor.getColumnIndex("lrcpath"));
			lm.checked = false;
			lists.add(lm);
		}
		cursor.close();
		return lists;
	}
	
	/**
	 * Lists rows whose parentid is 1, that is the columns, in insertion order.
	 */
	public static ArrayList<LocalModel> querylist(){
		ArrayList<LocalModel> lists = new ArrayList<LocalModel>();
		String sql = "select id, localid,name,path,lrcpath ,parentid from localaudios  where  parentid = ? order by id asc";
		Cursor cursor = db.rawQuery(sql, new String[]{"1"});
		while(cursor.moveToNext()){
			LocalModel lm = new LocalModel();
			lm.id = cursor.getInt(cursor.getColumnIndex("localid"));
			lm.name = cursor.getString(cursor.getColumnIndex("name"));
			lm.path = cursor.getString(cursor.getColumnIndex("path"));
			lm.lrcPath = cursor.getString(cursor.getColumnIndex("lrcpath"));
			lm.checked = false;
			lists.add(lm);
		}
		cursor.close();
		return lists;
    }
	
	/**
	 * Lists the entries of the given column with localid above 0; each gets a new parent model
	 * carrying the column's id and the entry's own name.
	 */
	public static ArrayList<LocalModel> querySecondlist(LocalModel localModel){
		ArrayList<LocalModel> lists = new ArrayList<LocalModel>();
		String sql = "select id, localid,name,path,lrcpath ,parentid  from localaudios  where localid > ? and parentid = ? order by id asc";
		Cursor cursor = db.rawQuery(sql, new String[]{"0",String.valueOf(localModel.id)});
		
		while(cursor.moveToNext()){
			LocalModel lm = new LocalModel();
			lm.id = cursor.getInt(cursor.getColumnIndex("localid"));
			lm.name = cursor.getString(cursor.getColumnIndex("name"));
			lm.path = cursor.getString(cursor.getColumnIndex("path"));
			lm.lrcPath = cursor.getString(cursor.getColumnIndex("lrcpath"));
			lm.checked = false;
			lm.parent = new CategoryModel();
			lm.parent.id = localModel.id;
			lm.parent.name = lm.name;
			lists.add(lm);
		}
		cursor.close();
		return lists;
    }
	
	public static ArrayList<LocalModel> isExist(int parentid){
		ArrayList<LocalModel> lists = new ArrayList<LocalModel>();
		String sql = "select id, localid,name,path,lrcpath,parentid from localaudios  where parentid = ?";
		// The result holds every row with parentid 1, in no set order.
		Cursor cursor = db.rawQuery(sql, new String[]{"1"});
		while(cursor.moveToNext()){
			LocalModel lm = new LocalModel();
			lm.id = cursor.getInt(cursor.getColumnIndex("localid"));
			lm.name = cursor.getString(cursor.getColumnIndex("name"));
			lm.path = cursor.getString(cursor.getColumnIndex("path"));
			lm.lrcPath = cursor.getString(cursor.getColumnIndex("lrcpath"));
			lm.checked = false;
			lists.add(lm);
		}
		cursor.close();
		return lists;
	}
	
	/**
	 * Returns the localid of every row, columns and entries alike, in no set order.
	 */
	public static ArrayList<Integer> querylistId(){
		ArrayList<Integer> lists = new ArrayList<Integer>();
		String sql = "select localid,name,path,lrcpath from localaudios";
		Cursor cursor = db.rawQuery(sql, null);
		while(cursor.moveToNext()){
			int id = cursor.getInt(cursor.getColumnIndex("localid"));
			lists.add(id);
		}
		cursor.close();
		return lists;
	}
	
	/**
	 * Each row's path must be read before its row is removed, so the file is deleted first; all
	 * ids are handled in one transaction, and an id with no row deletes nothing.
	 */
	public static void delete(ArrayList<Integer> delids){
		String query = "select id,name,path,lrcpath ,parentid from localaudios where localid = ? ";
		final String del = "delete from localaudios where localid = ?";
		db.beginTransaction();
		for (int i = 0; i < delids.size(); i++) {
			Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(delids.get(i)) });
			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndex("path"));
				Utils.deleteFile(path);
			}
			cursor.close();
			db.execSQL(del,new String[] { String.valueOf(delids.get(i)) });
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	//本地模块删除栏目
	public static void deleteColumn(ArrayList<Integer> delids){
		// Removes only the listed rows: no files are deleted, and rows whose parentid names a
		// removed column are left in place.
		final String del = "delete from localaudios where localid = ?";
		db.beginTransaction();
		for (int i = 0; i < delids.size(); i++) {
			db.execSQL(del,new String[] { String.valueOf(delids.get(i)) });
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	//删除本地模块下的栏目及本地栏目内容
	public static void deleteLocalsByParentId(ArrayList<Integer> delids){
		// Matches both the column row itself and its direct entries, deletes each matched file,
		// then removes all those rows; the column row's path is the empty string.
		String query = "select id,name,path,lrcpath ,parentid from localaudios where localid = ? or parentid = ?";
		final String del = "delete from localaudios where localid = ? or parentid = ?";
		db.beginTransaction();
		for (int i = 0; i < delids.size(); i++) {
			Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(delids.get(i)),String.valueOf(delids.get(i)) });
			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndex("path"));
				Utils.deleteFile(path);
			}
			cursor.close();
			db.execSQL(del,new String[] { String.valueOf(delids.get(i)) ,String.valueOf(delids.get(i))});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	//重命名
	public static void updateName(String name,Integer id){
		String update = "update localaudios set name = ? where localid = ?";
		db.beginTransaction();
		db.execSQL(update, new String[]{ name,String.valueOf(id)});
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Moves each listed entry under the column parentid; only each model's id is read.
	 */
	public static void updateColumn(List<LocalModel> movelist,int parentid){
		String update = "update localaudios set parentid = ? where localid = ?";
		db.beginTransaction();
		for(int i = 0; i < movelist.size(); i++){
			db.execSQL(update, new String[]{String.valueOf(parentid),String.valueOf(movelist.get(i).id)});
		}
			db.setTransactionSuccessful();
			db.endTransaction();
	}
	
	public static int getMinLocalId(){
		String queryMin = "select min(localid) as minlocalid from localaudios";
		// The aggregate yields one row, whose value the loop reads.
		Cursor c = db.rawQuery(queryMin, null);
		int id = 0;
		while(c.moveToNext()){
			id = c.getInt(c.getColumnIndex("minlocalid"));
		}
		c.close();
		return id;
	}
	
	public static void insertColumn(LocalModel lm){
		String sql = "insert into localaudios(localid,name , path,lrcpath,parentid) values(?,?,?,?,?)";
		// New column ids count down from the smallest localid in use, so the new id is below every
		// existing localid; e.g. with a minimum of -3 the column gets -4, and with a minimum of 7
		// it gets 6.
		int id = LocalEngine.getMinLocalId();
		db.beginTransaction();
		try{
			db.execSQL(sql, new String[]{String.valueOf(id - 1),lm.name, "","","1"});
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
}
