/*
 * Keeps the bookmark list screen and its data in step. initDC loads bookmarks from BookMarkEngine
 * into bookmarkList and gives that list to BookmarksDC, whose UI events come back as handler
 * messages. Selection lives in each model's checked flag: the handlers set it, the engine's delete
 * call receives it, and each change is followed by a refresh of the DC.
 */
package com.ralnenix.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ralnenix.dc.BookmarksDC;
import com.ralnenix.engine.BookMarkEngine;
import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.model.BookmarkModel;
import com.ralnenix.model.LocalModel;
import com.ralnenix.model.PlayModel;

import java.util.ArrayList;
import java.util.Iterator;

public class BookmarksManager extends BaseManager {

public BookmarksDC mainDC;

ArrayList<BookmarkModel> bookmarkList;

BookMarkEngine engine;

/**
 * Row waiting for the user's answer to the continue alert; it is -1 until onItemClicked stores a
 * row.
 */
int pendingPosition = -1;

public void initDC(Context context)
{
	this.context = context;

	mainDC = new BookmarksDC(context, handler);

	engine = new BookMarkEngine();

	bookmarkList = engine.queryBookmarks();

	mainDC.buildList(bookmarkList);
}

@Override
public void initHandler() {
	handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// message codes sent by BookmarksDC
			switch (msg.what) {
			case 1:
				onBackClicked();
				break;
			case 2:
				onDeleteClicked();
				break;
			case 8:
				onAllSelClicked();
				break;
			case 3:
				onSelectInvertClicked();
				break;
			case 4:
				// arg1 carries the clicked row's position in bookmarkList.
				onItemClicked(msg.arg1);
				break;
			case 5:
				onContinueClicked();
				break;
			case 6:
				mainDC.refreshListInhandler();
			}
		}
	};
}

void onBackClicked(){
	back();
}

void onSelectInvertClicked(){
	// Flips every row, so checked, unchecked, checked becomes unchecked, checked, unchecked.
	Iterator<BookmarkModel> iterat = bookmarkList.iterator();
	while (iterat.hasNext()) {
		BookmarkModel model = iterat.next();
		model.checked = !model.checked;
	}

	mainDC.refreshList();
}

void onAllSelClicked(){
	Iterator<BookmarkModel> iterat = bookmarkList.iterator();
	while (iterat.hasNext()) {
		BookmarkModel model = iterat.next();
		model.checked = true;
	}

	mainDC.refreshList();
}

void onDeleteClicked(){
	// The engine receives the whole list with its checked flags. A false result on a non-empty
	// list shows the nothing-deleted toast, while an empty list shows nothing.
	if (engine.deleteBookmarks(bookmarkList)) {
		Toast.makeText(context, context.getString(R.string.bookmarkDelSuc), Toast.LENGTH_SHORT).show();
		mainDC.refreshList();
	}else if(bookmarkList.size() > 0){
		Toast.makeText(context, context.getString(R.string.bookmarkDelNone), Toast.LENGTH_SHORT).show();
	}
}

void onItemClicked(int position){
	// If anything is playing, the user is asked first. The row is kept in pendingPosition and played only
	// when message 5 arrives.
	if (Application.playManager.isPlaying() != null) {
		pendingPosition = position;
		mainDC.showContinueAlert();
	}else{
		play(position);
	}
}

void onContinueClicked(){
	play(pendingPosition);
}

public void play(int position){
	Application.playManager.playBookmark(bookmarkList.get(position));
}

public void onOtherPlay(){
	mainDC.setPlaying(-1);
}

public boolean addBookmark(String parentName, int parentId, ArrayList<PlayModel> list, int index, int position, int duration){
	// The in-memory model is added only when the engine reports success. Its play list is a new
	// ArrayList holding the same PlayModel items, so later changes to the caller's list don't
	// alter the bookmark.
	if (engine.addBookmark(parentName, parentId, list, index, position, duration)) {

		BookmarkModel model = new BookmarkModel();

		model.id = parentId;
		model.dur = duration;
		model.pos = position;
		model.index = index;
		model.list = new ArrayList<PlayModel>();
		for (PlayModel mod : list) {
			model.list.add(mod);
		}
		model.name = parentName;

		bookmarkList.add(model);

		mainDC.refreshList();

		return true;
	}

	return false;
}

public void onLocalAuidoDeleted(ArrayList<LocalModel> models){
	// Clears every selection first, so only the bookmarks matched below reach the engine's delete
	// as checked.
	if(bookmarkList!=null&&bookmarkList.size()>0)
		for (BookmarkModel book : bookmarkList) {
			book.checked = false;
		}
	for (LocalModel deleted : models) {
		if (deleted.checked) {
			for (BookmarkModel bm : bookmarkList) {
				// A bookmark matches when the entry at its saved index has the deleted item's id
				// and type 0; entries elsewhere in its list are not compared.
				if (bm.list.get(bm.index).id == deleted.id && bm.list.get(bm.index).type == 0) {
					bm.checked = true;
				}
			}
		}
	}

	engine.deleteBookmarks(bookmarkList);
	mainDC.refreshList();
}

public void cleanChecked()
{
	if(bookmarkList!=null)
		for (BookmarkModel book : bookmarkList) {
			book.checked = false;
		}
	
	mainDC.refreshList();
}


public void showDC()
{
	// Clears leftover selections so the screen opens with no rows still checked from an earlier
	// visit.
	cleanChecked();
	enterDC(mainDC);
}
}
