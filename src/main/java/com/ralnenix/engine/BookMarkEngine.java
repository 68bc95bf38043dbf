/*
 * Stores and reloads playback bookmarks in the SQLite database shared through DBEngine. Each
 * bookmark is one row in the bookmarks table, keyed by parent id, list index and play position.
 * Each bookmark also gets its own table, named bookmark_<id>_<index>_<pos>, which holds a snapshot
 * of the whole play list. addBookmark writes both, queryBookmarks reads every row back with its
 * list, and deleteBookmarks drops both for the checked items.
 */
package com.ralnenix.engine;

import android.content.ContentValues;
import android.database.Cursor;

import com.ralnenix.Utils.Utils;
import com.ralnenix.model.BookmarkModel;
import com.ralnenix.model.PlayModel;

import java.util.ArrayList;

public class BookMarkEngine extends DBEngine {

	/**
	 * Scratch fields that addBookmark and queryBookmarks overwrite on every call; after a call
	 * they just hold the last values written.
	 */
	String tableName;
	ContentValues values;
	PlayModel model;

	
	/**
	 * 删除书签
	 * @param arr 
	 */
	public boolean deleteBookmarks(ArrayList<BookmarkModel> arr)
	{
		ArrayList<BookmarkModel> arrSel=new ArrayList<BookmarkModel>();
		for(BookmarkModel bm:arr)
		{
			if(bm.checked)
			{
				arrSel.add(bm);
			}
		}
		
		if(arrSel.size()>0)
		{
			// Any transaction already open on the shared connection is marked successful and ended
			// first, so the deletes run in a transaction of their own.
			if(db.inTransaction()){
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			db.beginTransaction();
			
			for(BookmarkModel bm:arrSel)
			{
				try{
					// The item also leaves the caller's list so it matches what remains stored; a
					// failing statement is logged and the loop goes on, and true is still
					// returned.
					arr.remove(bm);
					
					db.execSQL("delete from bookmarks where id="+bm.id+" and indexorder="+bm.index+" and position="+bm.pos);
					db.execSQL("drop table bookmark_"+bm.id+"_"+bm.index+"_"+bm.pos);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		}
		
		return false;
	}
	
	/**
	 * 查询书签
	 * @return
	 */
	public ArrayList<BookmarkModel> queryBookmarks()
	{
		ArrayList<BookmarkModel> arr=new ArrayList<BookmarkModel>();
		try{
			
			Cursor cur=db.rawQuery("select id,name,indexorder,position,duration,time_stamp from bookmarks order by time_stamp", null);
			cur.moveToFirst();
			// The loop ends once the cursor steps past the last row, where its position equals the
			// count; an empty result starts there and adds nothing.
			while(cur.getPosition()!=cur.getCount())
			{
				BookmarkModel m=new BookmarkModel(); 
				m.id=cur.getInt(0);
				m.name=cur.getString(1);
				m.index=cur.getInt(2);
				m.pos=cur.getInt(3);
				m.dur=cur.getInt(4);
				m.list=new ArrayList<PlayModel>();
				
				// The play list is read from the bookmark's own table in the indexorder that
				// addBookmark wrote, so it comes back in its saved order.
				Cursor cur2=db.rawQuery("select id,name,url,lrcurl,type,indexorder from bookmark_"+m.id+"_"+m.index+"_"+m.pos+" order by indexorder", null);
				cur2.moveToFirst();
				while(cur2.getPosition()!=cur2.getCount())
				{
					 model=new PlayModel();
					 model.id=cur2.getInt(0);
					 model.name=cur2.getString(1);
					 model.url=cur2.getString(2);
					 model.lrcUrl=cur2.getString(3);
					 model.type=cur2.getInt(4);
					 
					 m.list.add(model);
					 
					 cur2.moveToNext();
				}
				cur2.close();
				
				
				arr.add(m);
				cur.moveToNext();
			}
			cur.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
		return arr;
	}
	
	/**
	 * 添加书签
	 * @param parentName
	 * @param parentId
	 * @param list
	 * @param playIndex
	 * @param playPos
	 * @param dur
	 * @return
	 */
	public boolean addBookmark(String parentName,int parentId, ArrayList<PlayModel> list,int playIndex,int playPos, int dur) {
		try{
			// An out-of-range playIndex throws here and yields false before any table is created.
			model=list.get(playIndex);
			// For example parentId 7, playIndex 2 and playPos 30500 give bookmark_7_2_30500; the
			// same three values are the key isBookmarkExist checks.
			tableName="bookmark_"+parentId+"_"+playIndex+"_"+playPos;
			// A bookmark with the same key already stored makes the method return false without
			// writing anything.
			if(!isBookmarkExist(parentId, playIndex, playPos)){
				
				//create table
				db.execSQL("CREATE TABLE "+tableName+" (id INTEGER,name TEXT,url TEXT,lrcurl TEXT,type INTEGER,indexorder INTEGER);");

				//insert to table
				if(db.inTransaction())
				{
					db.setTransactionSuccessful();
					db.endTransaction();
				}
				
				db.beginTransaction();
				
				//book mark
				values = new ContentValues();
				values.put("id", parentId);
				values.put("name", parentName);
				values.put("indexorder",playIndex);
				values.put("position", playPos);
				values.put("duration", dur);					
				values.put("time_stamp", Utils.returnNowTime());
				db.insert("bookmarks", null, values);
							
				for(int i=0;i<list.size();i++){
					values = new ContentValues();
					model=list.get(i);
					values.put("id", model.id);
					values.put("name", model.name);
					values.put("url", model.url);
					values.put("lrcurl", model.lrcUrl);
					values.put("type", model.type);
					// The loop index is stored as indexorder, the column queryBookmarks sorts on.
					values.put("indexorder",i);
					db.insert(tableName, null, values);
				}
				
				db.setTransactionSuccessful();
				db.endTransaction();	
				
				return true;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	boolean isBookmarkExist(int pid,int index,int pos)
	{
		boolean exists=false;
		Cursor cur=db.rawQuery("select count(*) from bookmarks where id="+pid+" and indexorder="+index+" and position="+pos, null);
		cur.moveToFirst();
		if(cur.getInt(0)>0)
		{
			exists=true;
			cur.close();
		}else{
			cur.close();
		}
		return exists;
	}
	

	
}
