/*
 * Keeps a two-level library of downloaded local audio, made of columns that each hold items, in a
 * static map keyed by column id. It feeds this library to a column screen (mainDC) and an item
 * screen (localsecondDC). A saved "isColumn" flag decides whether mainDC shows the column rows or
 * one flat list of every item gathered from the map. The screens post numbered messages to the
 * handler built in initHandler, which routes them to delete, open-or-play, rename, add-column,
 * mode-switch and move. Each branch edits the in-memory lists, refreshes the screens, then writes
 * the change through LocalEngine, often on a new thread. The handler branches use context,
 * isColumn and mainDC, which initDC sets.
 */
package com.ralnenix.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ralnenix.Utils.Utils;
import com.ralnenix.dc.LocalDC;
import com.ralnenix.dc.LocalSecondDC;
import com.ralnenix.engine.LocalEngine;
import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.model.CategoryModel;
import com.ralnenix.model.DownModel;
import com.ralnenix.model.LocalModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalManager extends BaseManager {
	/**
	 * Maps a column id to that column's items and is static, so every LocalManager shares it.
	 * playLocal points seconddata at one of these lists, so removing through seconddata also
	 * changes the map.
	 */
	public static HashMap<Integer, ArrayList<LocalModel>> cache = new HashMap<Integer, ArrayList<LocalModel>>();
	private Context context = null;
	public LocalDC mainDC = null;
	public LocalSecondDC localsecondDC = null;
	private ArrayList<Integer> delIds = null;
	/**
	 * In column mode holds the column rows, and in flat mode every item from cache. Positions sent
	 * in messages index this list in both modes. playLocal tells a column row from an item by a
	 * null parent.
	 */
	public ArrayList<LocalModel> data = new ArrayList<LocalModel>();
	/**
	 * Items of the column last opened in playLocal; in column mode, positions sent from
	 * localsecondDC index this list.
	 */
	private ArrayList<LocalModel> seconddata = new ArrayList<LocalModel>();
	private ArrayList<LocalModel> tempdata = new ArrayList<LocalModel>();
	private AlertDialog.Builder builder = null;
	private ArrayList<Integer> localids = null;
	/**
	 * Kept in a field because the confirm dialog's OK handler reads it when pressed, not when the
	 * dialog is built.
	 */
	private int clickedPosition = 0;
	/**
	 * True while the play confirmation dialog is open, so further taps skip building another
	 * dialog.
	 */
	private boolean isShow = false;
	/**
	 * Holds "true" for column mode and "false" for flat mode. It is compared by string equality
	 * throughout and saved in the "mode" preferences.
	 */
	private String isColumn = null;

	@Override
	public void initDC(Context c) {
		context = c;
		// Falls back to column mode when nothing has been saved yet.
		isColumn = context.getSharedPreferences("mode", Context.MODE_PRIVATE)
				.getString("isColumn", "true");
		mainDC = new LocalDC(c, handler, isColumn);
		data = queryFirstList();
		if (data.size() > 0) {
			// Loads every column's items up front, so the flat view, opening a column and deleting
			// can all work from cache without another query. The loop also leaves seconddata
			// pointing at the last column's list.
			for (int i = 0; i < data.size(); i++) {
				seconddata = querySecondLocalList(data.get(i));
				cache.put(data.get(i).id, seconddata);
			}
		}
		// In flat mode the column rows are replaced with all items, ordered by HashMap key
		// iteration rather than by column order.
		if (isColumn.equals("false")) {
			ArrayList<LocalModel> allList = new ArrayList<LocalModel>();
			for (Integer key : cache.keySet()) {
				allList.addAll(cache.get(key));
			}
			data = allList;
		}
		mainDC.setData(data);
		mainDC.init();
	}

	@Override
	protected void initHandler() {
		// Message codes: 0 deletes the positions in the "delids" bundle list; 1 opens a column or
		// plays the item at position arg1; 2 refreshes both screens; 3 renames column arg1 to obj;
		// 4 adds a column named obj; 5 toggles the mode; 7 moves checked items. The no-argument
		// Handler runs on the looper of the thread that creates it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					delLocal(msg);
					break;
				case 1:
					playLocal(msg);
					break;
				case 2:
					mainDC.notifyDataSetChanged();
					if (localsecondDC != null) {
						localsecondDC.notifyDataSetChanged();
					}
					break;
				case 3:
					rename(msg);
					break;
				case 4:
					String newName = (String) msg.obj;
					addNewColumn(newName);
					mainDC.notifyDataSetChanged();
					break;
				case 5:
					// The flag is saved before the rebuild so that later messages see the new
					// mode. Going back to column mode re-queries the column rows from LocalEngine
					// instead of rebuilding them from cache.
					if (isColumn.equals("true")) {
						saveSharePreference("false");
						mainDC.showColumn();
						mainDC.hiddenBottmButton();
						showList();
					} else {
						saveSharePreference("true");
						mainDC.showBottmButton();
						mainDC.show();
						showColumnList();
					}
					break;
				case 7:
					moveToOtherColumn();
					break;
				}
			}
		};
	}

	/**
	 * Updates the in-memory flag as well as the stored one; commit writes synchronously before
	 * returning.
	 */
	private void saveSharePreference(String flag) {
		isColumn = flag;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"mode", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("isColumn", flag);
		editor.commit();
	}

	/**
	 * Collects and unchecks the checked items of the open column before asking for a destination.
	 * Because they are unchecked even if the user backs out, the back button refreshes the list
	 * too.
	 */
	private void moveToOtherColumn() {
		boolean hasSel = false;
		int i;
		final ArrayList<LocalModel> movelist = new ArrayList<LocalModel>();
		for (i = 0; i < seconddata.size(); i++) {
			if (seconddata.get(i).checked) {
				hasSel = true;
				seconddata.get(i).checked = false;
				movelist.add(seconddata.get(i));
			}
		}
		if (hasSel) {
			// Destination names come from data, so this relies on data holding column rows.
			String[] items = new String[data.size()];
			for (i = 0; i < items.length; i++) {
				items[i] = data.get(i).name;
			}
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle(context.getText(R.string.movecolumntitle))
					.setSingleChoiceItems(items, -1,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The source id is read before the move, because the move
									// removes items from seconddata, which is cache's list for the
									// source. Picking the source column itself moves nothing and
									// skips the toast.
									int sourceId = seconddata.get(0).parent.id;
									int destId = data.get(which).id;
									moveToOtherColumn(sourceId, destId,
											movelist);
									if (sourceId != destId) {
										Toast.makeText(context,
												context.getText(R.string.moveitemsuccess),
												Toast.LENGTH_SHORT).show();
									}
									localsecondDC.notifyDataSetChanged();
									dialog.dismiss();
								}
							}).create();
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					context.getText(R.string.back),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							localsecondDC.notifyDataSetChanged();
							dialog.dismiss();
						}
					});
			dialog.show();
		} else {
			Toast.makeText(context,
					context.getText(R.string.moveitemempty),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reloads the rows from storage, so new columns and names come from LocalEngine rather than
	 * from cache.
	 */
	private void showColumnList() {
		data = queryFirstList();
		mainDC.setData(data);
		mainDC.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the flat view from cache; as in initDC, the order follows HashMap iteration.
	 */
	private void showList() {
		ArrayList<LocalModel> allList = new ArrayList<LocalModel>();
		for (Integer key : cache.keySet()) {
			allList.addAll(cache.get(key));
		}
		data = allList;
		mainDC.setData(data);
		mainDC.notifyDataSetChanged();
	}

	/**
	 * arg1 carries the column id, not a position. The only check is equals(""), so a name of
	 * spaces or a duplicate name is accepted, unlike addNewColumn, which trims and checks for
	 * duplicates.
	 */
	private void rename(Message msg) {
		String reName = (String) msg.obj;
		Integer id = msg.arg1;
		List<String> columnNames = new ArrayList<String>();
		for (int i = 0; i < data.size(); i++) {
			columnNames.add(data.get(i).name);
		}
		if (!reName.equals("") && reName.length() != 0) {
				for (int i = 0; i < data.size(); i++) {
					if (data.get(i).id == id) {
						data.get(i).name = reName;
					}
				}
				mainDC.notifyDataSetChanged();
				// Memory and screen are updated first, and the storage write then runs on the
				// handler's thread.
				updateNameById(reName, id);
		} else {
			Toast.makeText(context, context.getText(R.string.renameisempty),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Requires both ids to have cache entries. Each moved item gets a fresh CategoryModel carrying
	 * only the destination id, so its parent name is not set. The storage update runs on a new
	 * thread even when source and destination are equal.
	 */
	public void moveToOtherColumn(int sourceId, final Integer destId,
			final List<LocalModel> movelist) {
		if (sourceId != destId) {
			cache.get(sourceId).removeAll(movelist);
			localsecondDC.notifyDataSetChanged(movelist);
		}
		if (sourceId != destId) {
			cache.get(destId).addAll(movelist);
			for (LocalModel lm : movelist) {
				lm.parent = new CategoryModel();
				lm.parent.id = destId;
			}
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				LocalEngine.updateColumn(movelist, destId);
			}
		}).start();
	}

	/**
	 * Rejects a name that is empty after trimming and an exact, case-sensitive, untrimmed
	 * duplicate, so "Rock " and "Rock" count as different. The new id is one below the smallest
	 * stored id (for example, a smallest id of 3 gives 2). It gets an empty cache list, so it can
	 * receive moves at once.
	 */
	private void addNewColumn(String newName) {
		List<String> columnNames = new ArrayList<String>();
		for (int i = 0; i < data.size(); i++) {
			columnNames.add(data.get(i).name);
		}
		if (newName.trim().length() == 0) {
			Toast.makeText(context, context.getText(R.string.newnameisempty),
					Toast.LENGTH_SHORT).show();
		} else if (columnNames.contains(newName)) {
			Toast.makeText(context, context.getText(R.string.newnameisexist),
					Toast.LENGTH_SHORT).show();
		} else {
			LocalModel lm = new LocalModel();
			lm.name = newName;
			lm.id = LocalEngine.getMinLocalId() - 1;
			data.add(lm);
			cache.put(lm.id, new ArrayList<LocalModel>());
			LocalEngine.insertColumn(lm);
		}
	}

	/**
	 * Tapping a parentless column row while mainDC is showing opens localsecondDC on that column's
	 * cache list; any other tap plays. The user is asked first only when something is playing that
	 * is either not local (type not 0) or a different local track. The tapped id is read from data
	 * in flat mode and from seconddata in column mode, matching the list later handed to
	 * playLocal.
	 */
	private void playLocal(Message msg) {
		clickedPosition = msg.arg1;
		if (Application.appEngine.isShowDC(mainDC)
				&& data.get(clickedPosition).parent == null) {
			localsecondDC = new LocalSecondDC(context, handler,
					data.get(clickedPosition).name);
			this.enterDC(localsecondDC);
			seconddata = cache.get(data.get(clickedPosition).id);
			localsecondDC.setData(seconddata);
			localsecondDC.init();
		} else {
			if (Application.playManager.isPlaying() != null) {
				if (Application.playManager.isPlaying().type != 0
						|| Application.playManager.isPlaying().id != (isColumn
								.equals("false") ? data.get(clickedPosition).id
								: seconddata.get(clickedPosition).id)) {
					if (!isShow) {
						builder = new AlertDialog.Builder(context);
						builder.setMessage(
								context.getString(R.string.palyerpopinfo))
								.setCancelable(false)
								.setPositiveButton(
										context.getString(R.string.userOK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// isColumn and clickedPosition are read when the
												// button is pressed, not when the dialog was shown.
												if (isColumn.equals("false")) {
													Application.playManager
															.playLocal(
																	data,
																	clickedPosition);
												} else {
													Application.playManager
															.playLocal(
																	seconddata,
																	clickedPosition);
													localsecondDC
															.notifyDataSetChanged();
												}

												isShow = false;
											}
										})
								.setNegativeButton(
										context.getString(R.string.userCancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												isShow = false;
											}
										});
						// Set before show, so a message arriving while the dialog is up skips
						// creating another dialog until a button clears the flag.
						isShow = true;
						builder.show();
					}
				} else {
					if (isColumn.equals("false")) {
						Application.playManager.playLocal(data, clickedPosition);
					} else {
						Application.playManager.playLocal(seconddata, clickedPosition);
						localsecondDC.notifyDataSetChanged();
					}
				}
			} else {
				if (isColumn.equals("false")) {
					Application.playManager.playLocal(data, clickedPosition);
				} else {
					Application.playManager.playLocal(seconddata, clickedPosition);
					localsecondDC.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * delIds are positions whose meaning depends on the screen: column rows in data when mainDC
	 * shows in column mode, items in data in flat mode, and items in seconddata otherwise. If the
	 * batch holds the playing local track, a dialog refuses the delete and nothing is changed.
	 */
	private void delLocal(Message msg) {
		delIds = msg.getData().getIntegerArrayList("delids");
		final ArrayList<Integer> localids = new ArrayList<Integer>();
		final ArrayList<LocalModel> rmdata = new ArrayList<LocalModel>();
		boolean hasPlaying = false;
		int i;
		if (Application.appEngine.isShowDC(mainDC)
				&& isColumn.equals("true")) {
			// A single column containing the playing local track blocks the whole batch. Ids and
			// models are gathered before any removal, because removing from data first would shift
			// the positions still to be read.
			for (i = 0; i < delIds.size(); i++) {
				//列表模式下判断播放的音频是否在存在删除音频
				if (isColumn.equals("true")
						&& Application.playManager.isPlaying() != null
						&& Application.playManager.isPlaying().type == 0) {
					ArrayList<LocalModel> localmodels = cache.get(data.get(
							delIds.get(i)).id);
					for (int j = 0; j < localmodels.size(); j++) {
						if (localmodels.get(j).id == Application.playManager
								.isPlaying().id) {
							hasPlaying = true;
							break;
						}
					}
				}
				localids.add(data.get(delIds.get(i)).id);
				rmdata.add(data.get(delIds.get(i)));
			}
			if (isColumn.equals("true") && hasPlaying) {//列表模式下有正在播放的
				builder = new AlertDialog.Builder(context);
				builder.setMessage(context.getString(R.string.cantdelinfo));
				builder.setCancelable(false).setNegativeButton(
						context.getString(R.string.userOK), null);
				builder.show();
			} else if (isColumn.equals("true") && !hasPlaying) {//列表模式下没有正在播放的
				// Every item of each column is marked checked before the list goes to the bookmark
				// and play managers. The column's cache entry is then dropped, and storage deletes
				// all rows under those column ids on a new thread.
				for (i = 0; i < rmdata.size(); i++) {
					for (int m = 0; m < cache.get(rmdata.get(i).id).size(); m++) {
						cache.get(rmdata.get(i).id).get(m).checked = true;
					}
					Application.bookmarksManager
							.onLocalAuidoDeleted(cache.get(rmdata.get(i).id));
					Application.playManager.deleLocal(cache.get(rmdata.get(i).id));
					cache.remove(rmdata.get(i).id);
				}
				data.removeAll(rmdata);
				mainDC.notifyDataSetChanged();
				if (localsecondDC != null) {
					localsecondDC.notifyDataSetChanged();
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						deleteLocalsByParentId(localids);
					}
				}).start();
			} else {
				for (i = 0; i < rmdata.size(); i++) {
					cache.get(rmdata.get(0).parent.id).remove(rmdata.get(i));
				}
				data.removeAll(rmdata);
				mainDC.notifyDataSetChanged();
				Application.playManager.deleLocal(rmdata);
				Application.bookmarksManager.onLocalAuidoDeleted(rmdata);
				new Thread(new Runnable() {
					public void run() {
						deleteLocalsByParentId(localids);
					}
				}).start();
			}
		} else {
			if (isColumn.equals("false")) {
				// Positions index the flat data list, and the removed items are taken out of every
				// cache list rather than looking up each item's column.
				for (i = 0; i < delIds.size(); i++) {
					localids.add(data.get(delIds.get(i)).id);
					rmdata.add(data.get(delIds.get(i)));
				}
				if (Application.playManager.isPlaying() != null
						&& localids.contains(Application.playManager
								.isPlaying().id)
						&& Application.playManager.isPlaying().type == 0) {
					builder = new AlertDialog.Builder(context);
					builder.setMessage(context.getString(R.string.cantdelinfo));
					builder.setCancelable(false).setNegativeButton(
							context.getString(R.string.userOK), null);
					builder.show();
				} else {
					data.removeAll(rmdata);
					for (Integer key : cache.keySet()) {
						cache.get(key).removeAll(rmdata);
					}
					Application.playManager.deleLocal(rmdata);
					Application.bookmarksManager.onLocalAuidoDeleted(rmdata);
					if (mainDC != null && isColumn.equals("false")) {
						mainDC.setData(data);
						mainDC.notifyDataSetChanged();
					}
					if (localsecondDC != null) {
						localsecondDC.notifyDataSetChanged();
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							deleteLocal(localids);
						}
					}).start();
				}
			} else {
				// Positions index the open column's seconddata.
				for (i = 0; i < delIds.size(); i++) {
					localids.add(seconddata.get(delIds.get(i)).id);
					rmdata.add(seconddata.get(delIds.get(i)));
				}
				if (Application.playManager.isPlaying() != null
						&& localids.contains(Application.playManager
								.isPlaying().id)
						&& Application.playManager.isPlaying().type == 0) {
					builder = new AlertDialog.Builder(context);
					builder.setMessage(context.getString(R.string.cantdelinfo));
					builder.setCancelable(false).setNegativeButton(
							context.getString(R.string.userOK), null);
					builder.show();
				} else {
					final ArrayList<LocalModel> tempdata = new ArrayList<LocalModel>();
					// The first entry whose id is being deleted triggers the block, which gathers
					// the item at every position into tempdata and removes them. In the usual case
					// nothing left then matches localids, so later iterations skip it.
					for (int j = 0; j < seconddata.size(); j++) {//遍历二级列表
						if (localids.contains(seconddata.get(j).id)) {//判断该二级对象是否在要删除的id中
							for (i = 0; i < delIds.size(); i++) {//遍历idlist
								if (delIds.size() <= seconddata.size()) {
									tempdata.add(seconddata.get(delIds.get(i)));//将要删除的二级对象加入临时列表
								}
							}
							Application.playManager.deleLocal(tempdata);
							Application.bookmarksManager
									.onLocalAuidoDeleted(tempdata);
							// seconddata is cache's list for this column, so this also updates
							// cache.
							seconddata.removeAll(tempdata);
							// An emptied column's row is dropped from data, and the thread then
							// deletes by that column id, as whole-column deletion does, instead of
							// by item ids.
							if (seconddata.size() == 0 && tempdata.size() > 0) {
								int pId = tempdata.get(0).parent.id;
								for (i = 0; i < data.size(); i++) {
									if (data.get(i).id == pId) {
										data.remove(i);
										break;
									}
								}
							}
							if (mainDC != null) {
								mainDC.notifyDataSetChanged();
							}
							if (localsecondDC != null) {
								localsecondDC.notifyDataSetChanged();
							}
							// Captured before the thread starts, so the background choice does not
							// depend on later changes to seconddata.
							final boolean emptied = seconddata.size() == 0;
							new Thread(new Runnable() {
								@Override
								public void run() {
									if (emptied) {
										if (tempdata.size() > 0) {
											ArrayList<Integer> p = new ArrayList<Integer>();
											p.add(tempdata.get(0).parent.id);
											deleteLocalsByParentId(p);
										}
									} else {
										deleteLocal(localids);
									}
								}
							}).start();
						}
					}
				}
			}
		}
	}

	/**
	 * Requires downModel.parent and, when the column already exists, its cache entry. An existing
	 * column (checked in storage by isExist) only gains the item in cache, and also in data in
	 * flat mode. A new column adds a row to data (a column row in column mode, the item itself in
	 * flat mode) and a fresh cache list, and the thread writes the parent row before the item row.
	 * The file path is /sdcard/NewBook/music/<id>.<type built from url>. Message 2 is posted so
	 * the refresh runs on the handler's thread.
	 */
	public void addLocal(final DownModel downModel) {
		final LocalModel lm = new LocalModel();
		if (isExist(downModel)) {
			lm.id = downModel.id;
			lm.name = downModel.name;
			lm.path = "/sdcard/NewBook/music/" + downModel.id + "."
					+ Utils.buildFileType(downModel.url);
			lm.lrcPath = downModel.lrcUrl;
			lm.parent = downModel.parent;
			if (isColumn.equals("true")) {
				cache.get(downModel.parent.id).add(lm);
			} else {
				data.add(lm);
				cache.get(downModel.parent.id).add(lm);
			}
			new Thread(new Runnable() {

				@Override
				public void run() {
					addLocalModel(lm, false);
				}
			}).start();
		} else {
			lm.id = downModel.id;
			lm.name = downModel.name;
			lm.path = "/sdcard/NewBook/music/" + downModel.id + "."
					+ Utils.buildFileType(downModel.url);
			lm.lrcPath = downModel.lrcUrl;
			lm.parent = downModel.parent;
			if (isColumn.equals("true")) {
				data.add(new LocalModel(lm.parent.id, lm.parent.name));
			} else {
				data.add(lm);
			}
			final ArrayList<LocalModel> models = new ArrayList<LocalModel>();
			models.add(lm);
			cache.put(lm.parent.id, models);
			new Thread(new Runnable() {
				@Override
				public void run() {
					addLocalModel(lm, true);
					addLocalModel(lm, false);
				}
			}).start();
		}
		Application.playManager.addLocal(lm);
		this.handler.sendEmptyMessage(2);
	}

	public void addLocalModel(LocalModel lm, boolean isParent) {
		LocalEngine.insert(lm, isParent);
	}

	/**
	 * Queries LocalEngine with the parent column id on the caller's thread and reports whether any
	 * returned model carries that id.
	 */
	public boolean isExist(DownModel downModel) {
		boolean result = false;
		ArrayList<LocalModel> models = LocalEngine.isExist(downModel.parent.id);
		for (int i = 0; i < models.size(); i++) {
			if (models.get(i).id == downModel.parent.id) {
				result = true;
			}
		}
		return result;
	}

	public ArrayList<LocalModel> queryLocalList() {
		return LocalEngine.queryAllList();
	}

	public ArrayList<LocalModel> queryFirstList() {
		return LocalEngine.querylist();
	}

	public ArrayList<LocalModel> querySecondLocalList(LocalModel lm) {
		return LocalEngine.querySecondlist(lm);
	}

	public void deleteLocal(final ArrayList<Integer> delIds) {
		LocalEngine.delete(delIds);
	}

	public void deleteLocalColumn(ArrayList<Integer> delIds) {
		LocalEngine.deleteColumn(delIds);
	}

	public void deleteLocalsByParentId(final ArrayList<Integer> delIds) {
		LocalEngine.deleteLocalsByParentId(delIds);
	}

	public void updateNameById(String name, Integer id) {
		LocalEngine.updateName(name, id);
	}

	/**
	 * Only refreshes both screens; it clears no checked flags itself.
	 */
	public void removeCheckbox() {
		handler.sendEmptyMessage(2);
	}

	/**
	 * Clears the checked flag on every entry in data (column rows or items, by mode) before
	 * showing mainDC again.
	 */
	@Override
	public void showDC() {
		for (int i = 0; i < data.size(); i++) {
			data.get(i).checked = false;
		}
		mainDC.notifyDataSetChanged();
		enterDC(mainDC);
	}

	public void clearCheck() {
		if (mainDC != null) {
			mainDC.clearCheck();
		}
	}
}
