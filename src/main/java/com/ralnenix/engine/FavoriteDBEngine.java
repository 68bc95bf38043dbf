/*
 * Keeps favorite categories as rows of the favorites table, each with its own favoriteid, a name,
 * a parentid pointing at its parent row, a type and a checked flag. save and saveCategoryList
 * insert rows, while getFavoriteList, getFavoriteListById and getCategoryList read a parent's
 * children back as CategoryModel objects, and update sets checked to 1. deleteFavorite first asks
 * getFavoriteIds for each given row plus its direct children, then deletes them. Every method
 * works on the static db handle inherited from DBEngine.
 */
package com.ralnenix.engine;

import android.database.Cursor;

import com.ralnenix.model.CategoryModel;
import com.ralnenix.model.OnlineModel;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDBEngine extends DBEngine{
	/**
	 * A parent row is stored with parentid 1 and type 1, a child row with its parent's id and type
	 * 0; e.g. a child with id 5 under parent 2 becomes (5, name, 2, 0, check). m must be a
	 * CategoryModel, and for a child its parent must be set.
	 */
	public static boolean save(OnlineModel m,boolean isFather){
		final String sql = "insert into favorites(favoriteid ,name,parentid,type,checked) values (?,?,?,?,?)";
		db.beginTransaction();
		if(!isFather){
			db.execSQL(sql,new String[] { String.valueOf(m.id), m.name,
					String.valueOf(m.parent.id), "0",String.valueOf(((CategoryModel)m).check) });
		}else{
			db.execSQL(sql,new String[] { String.valueOf(m.id), m.name,
					"1", "1",String.valueOf(((CategoryModel)m).check) });
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		return true;
	}
	
	/**
	 * Writes all rows in one transaction so the list is committed together; each element must be a
	 * CategoryModel with a parent, and every row is stored as a child with type 0.
	 */
	public static boolean saveCategoryList(List<OnlineModel> child){
		final String sql = "insert into favorites(favoriteid ,name,parentid,type,checked) values (?,?,?,?,?)";
		db.beginTransaction();
		for(int i = 0;i < child.size();i++){
			CategoryModel m = (CategoryModel) child.get(i);
			db.execSQL(sql,new String[] { String.valueOf(m.id), m.name,
					String.valueOf(m.parent.id), "0",String.valueOf(m.check) });
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		return true;
	}
	
	/**
	 * Returns only the checked children of om, in insertion order, each with checked cleared and
	 * parent set to om; om itself must be a CategoryModel.
	 */
	public static List<OnlineModel> getFavoriteList(OnlineModel om){
		ArrayList<OnlineModel> favoritemodels = new ArrayList<OnlineModel>();
		String sql = "select id,favoriteid,name,parentid,type, checked from favorites where parentid = ? and checked = 1 order by id asc";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(om.id)});
		while(cursor.moveToNext()){
			//分类名字
			String name = cursor.getString(cursor.getColumnIndex("name"));
			//判断父亲节点,修改名称注意!
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			//自己的主键
			int id = cursor.getInt(cursor.getColumnIndex("favoriteid"));
			
			int checked = cursor.getInt(cursor.getColumnIndex("checked"));
			CategoryModel cm = new CategoryModel();
			cm.name = name;
			cm.id = id;
			cm.type = type;
			cm.check = checked;
			cm.checked = false;
			cm.parent = (CategoryModel)om;
			favoritemodels.add(cm);
		} 
		
		// Every entry shares the parent om, so this leaves om.child pointing at the returned list;
		// with no rows om.child keeps its old value.
		for(int i = 0; i < favoritemodels.size(); i++){
			favoritemodels.get(i).parent.child = favoritemodels;
		}
		
		cursor.close();
		return favoritemodels;
	}
	
	/**
	 * Unlike getFavoriteList, returns every child of the given id whatever its checked flag,
	 * filling only id, name and type.
	 */
	public static List<OnlineModel> getFavoriteListById(int favoriteid){
		List<OnlineModel> favoritemodels = new ArrayList<OnlineModel>();
		String sql = "select id,favoriteid,name,parentid,type, checked from favorites where parentid = ? order by id asc";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(favoriteid)});
		while(cursor.moveToNext()){
			//自己的主键
			int id = cursor.getInt(cursor.getColumnIndex("favoriteid"));
			CategoryModel cm = new CategoryModel();
			cm.id = id;
			cm.name = cursor.getString(cursor.getColumnIndex("name"));
			cm.type = cursor.getInt(cursor.getColumnIndex("type"));
			
			favoritemodels.add(cm);
		} 
		cursor.close();
		return favoritemodels;
	}
	
	/**
	 * Walks one level only: for each id it gathers the row itself and its direct children, then
	 * appends the id again, so a row's own id can appear twice, e.g. {3, 7, 8, 3} for row 3 with
	 * children 7 and 8.
	 */
	public static List<Integer> getFavoriteIds(List<Integer> delids){
		List<Integer> ids = new ArrayList<Integer>();
		String sql = "select id,favoriteid,name,parentid,type from favorites where parentid = ? or favoriteid = ?";
		for(int i = 0; i < delids.size(); i++){
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(delids.get(i)),String.valueOf(delids.get(i))});
			while(cursor.moveToNext()){
				//自己的主键
				int id = cursor.getInt(cursor.getColumnIndex("favoriteid"));
				ids.add(id);
			}
			ids.add(delids.get(i));
			cursor.close();
		}
		return ids;
	}
	
	/**
	 * A row named twice by getFavoriteIds simply deletes nothing the second time. Exceptions are
	 * printed and the transaction is still marked successful, so deletes that ran before a failure
	 * are committed.
	 */
	public static void deleteFavorite(List<Integer> delids){
		List<Integer> ids = FavoriteDBEngine.getFavoriteIds(delids);
		db.beginTransaction();
		try{
			if(ids == null || ids.size() == 0){
				for(int i = 0; i < delids.size(); i++){
					db.execSQL("delete from favorites where favoriteid = ? ",new String[]{ String.valueOf(delids.get(i)) });
				}
			}else{
				for(int i = 0; i < ids.size(); i++){
					db.execSQL("delete from favorites where favoriteid = ? ",new String[]{ String.valueOf(ids.get(i)) });
				}
			}
			
		
		}catch(Exception e){
			e.printStackTrace();
		}
		finally {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	/**
	 * Only ever sets checked to 1; rows that are not listed keep their flag. Each model must be a
	 * CategoryModel.
	 */
	public static void update(List<OnlineModel> models){
		db.beginTransaction();
		try {
			String sql = "update favorites set checked = 1 where favoriteid = ? ";
			for(int i =0 ; i < models.size(); i++){
				CategoryModel cm = (CategoryModel)models.get(i);
				db.execSQL(sql, new String[]{ String.valueOf(cm.id) });
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		
	}
	
	/**
	 * For each id, first reads that row, if checked, to build the parent model, then collects its
	 * checked children with that parent attached; the results for all ids are joined into one
	 * list.
	 */
	public static ArrayList<CategoryModel> getCategoryList(ArrayList<Integer> delids){
		db.beginTransaction();
		ArrayList<CategoryModel> categoryModels = new ArrayList<CategoryModel>();
		//在外层查询删除收藏下面的所有帅选目录显示出来 favoriteid和ids
		String sql = "select id,favoriteid,name,parentid,type,checked from favorites where parentid = ? and checked = 1 ";
		String parentSql = "select id,favoriteid,name,parentid,type,checked from favorites where favoriteid = ? and checked = 1  ";
		Cursor cursor = null;
		Cursor parcursor = null;
		CategoryModel pcm = null;
		try{
			for(int i = 0; i< delids.size(); i++){
				cursor = db.rawQuery(parentSql, new String[]{String.valueOf(delids.get(i))});
				while(cursor.moveToNext()){
					//分类名字
					String name = cursor.getString(cursor.getColumnIndex("name"));
					//自己的主键
					int id = cursor.getInt(cursor.getColumnIndex("favoriteid"));
					pcm = new CategoryModel();
					pcm.name = name;
					pcm.id = id;
				}
				cursor.close();
				parcursor = db.rawQuery(sql, new String[]{String.valueOf(delids.get(i))});
				
				while(parcursor.moveToNext()){
					//分类名字
					String name = parcursor.getString(parcursor.getColumnIndex("name"));
					//判断父亲节点,修改名称注意!
					int type = parcursor.getInt(parcursor.getColumnIndex("type"));
					//自己的主键
					int id = parcursor.getInt(parcursor.getColumnIndex("favoriteid"));
					
					int checked = parcursor.getInt(parcursor.getColumnIndex("checked"));
					CategoryModel cm = new CategoryModel();
					cm.name = name;
					cm.id = id;
					cm.type = type;
					cm.check = checked;
					cm.parent = pcm;
					categoryModels.add(cm);
				} 
				parcursor.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		return categoryModels;
	}
}
