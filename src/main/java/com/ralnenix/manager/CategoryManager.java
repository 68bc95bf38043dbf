/*
 * Drives the online category browser. It builds or refills the static CategoryDC, fetches column
 * lists through CategoryEngine with an id-keyed cache, and reacts to handler messages that start
 * playback, add favorites or downloads, and run a book search. The DC, engine, flags and cache are
 * static, so every instance and every message shares them. Handler messages carry their code in
 * arg1, which is stored in the static flag before dispatch. A book search goes from
 * showSearchBookDialog to message 16, message 11 shows its results, and back() resets the search
 * flags.
 */
package com.ralnenix.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.XmlBase64;
import com.ralnenix.dc.CategoryDC;
import com.ralnenix.engine.CategoryEngine;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;
import com.ralnenix.model.CategoryModel;
import com.ralnenix.model.OnlineModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryManager extends BaseManager {
	/**
	 * 在线界面显示dc
	 */
	public static CategoryDC categoryDC = null;
	/**
	 * 在线引擎
	 */
	public static CategoryEngine categoryEngine = null;
	/**
	 * Last message code; it is overwritten by the initDC methods and by each handled message's
	 * arg1, and the handler switches on it.
	 */
	private static int flag = -1;
	public  static int init_flag = 0;

	/**
	 * True means no book search is in progress; the dialog, the result handling and back() toggle
	 * it.
	 */
	public static Boolean search_init_flag = true;
	/**
	 * Cleared after the first detail image fetch in initDC_1, so later calls with no model skip
	 * that fetch.
	 */
	public static Boolean getbitmp_flag = true;
	/**
	 * Same gate for search result images; back() sets it to true again when leaving a search.
	 */
	public static Boolean getbookbitmp_flag = true;
	private static Context context = null;
	/**
	 * 分类缓存
	 */
	public static Map<Long, Object> recordCache = new HashMap<Long, Object>();
	public static HashMap<Integer, Bitmap> CategoryImageTable = new HashMap<Integer, Bitmap>();
	public static String keyword = null;

	public List<OnlineModel> data = null;
	public List<OnlineModel> models = null;
	public CategoryModel cm = null;
	public CategoryModel tcm = null;
	private AlertDialog.Builder builder = null;
	public int playindex;
	public boolean loadSuccess = false;
	public ProgressDialog progressDialog = null;
	/**
	 * Set while the replace-playback dialog is up so a second tap doesn't open another one; both
	 * buttons clear it.
	 */
	private boolean isShow = false;

	/**
	 * 初始化在线浏览
	 */
	public void initDC(Context context, int msg, Object object) {
		this.context = context;
		CategoryManager.flag = msg;
		categoryEngine = new CategoryEngine(context);
		cm = (CategoryModel) object;
		// No model means a fresh screen: a new DC is built, the flags are reset and
		// CategoryInformation is called. With a model, the existing static DC is refilled from
		// models, which setModels must have set beforehand.
		if (cm == null) {
			LogInfo.LogOut("initDC initDC cm=  cm.id=null");
			categoryDC = new CategoryDC(context);

			init_flag = 0;
			search_init_flag = true;

			categoryDC.init(handler, context, msg, this, (cm == null ? ""
					: cm.name));
			categoryDC.init(msg);
			categoryDC.CategoryInformation();
		} else {
			categoryDC.setData(models);
			if (models == null || models.size() == 0)
				categoryDC.showErrorResult();
			else
				categoryDC.removeResult();
			// The view mode becomes 5 when the first model's parent has childType 0; otherwise msg
			// stays. For example, msg 2 with an empty list stays 2 and the error view is shown.
			msg = models != null && models.size() > 0 ? models.get(0).parent.childType == 0 ? 5
					: msg
					: msg;
			categoryDC.init(msg);
			loadSuccess = false;
		}
	}

	public void initDC_1(Context context, int msg, Object object) {
		this.context = context;
		CategoryManager.flag = msg;
		cm = (CategoryModel) object;
		if (cm == null) {
			categoryDC = new CategoryDC(context);
			categoryDC.setData(categoryDC.dataTemp);
			init_flag = 1;

			categoryDC.init(handler, context, msg, this, (cm == null ? ""
					: cm.name));
			categoryDC.init(msg);
			// The DC's data comes from its cached dataTemp rather than a new request. Detail
			// images are fetched only while getbitmp_flag is still true.
			if (getbitmp_flag) {
				getbitmp_flag = false;
				LogInfo.LogOut("getBitMapsForDetail--start");
				categoryDC.getBitMapsForDetail(categoryDC.dataTemp);
				LogInfo.LogOut("getBitMapsForDetail--end");
			}
		}

		else {
			categoryDC.setData(models);
			if (models == null || models.size() == 0)
				categoryDC.showErrorResult();
			else
				categoryDC.removeResult();
			msg = models != null && models.size() > 0 ? models.get(0).parent.childType == 0 ? 5
					: msg
					: msg;
			categoryDC.init(msg);
			loadSuccess = false;
		}
	}

	public void initDC_BookSearch(Context context, int msg, Object object) {
		this.context = context;
		CategoryManager.flag = msg;
		cm = (CategoryModel) object;
		if (cm == null) {
			categoryDC = new CategoryDC(context);
			categoryDC.setbooksearchData(categoryDC.datasearchTemp);
			search_init_flag = false;

			categoryDC.init(handler, context, msg, this, (cm == null ? ""
					: cm.name));
			categoryDC.init(msg);
			if (getbookbitmp_flag) {
				getbookbitmp_flag = false;
				LogInfo.LogOut("getBitMapsForDetail--start");
				categoryDC.SearchBookBitMapsForDetail(categoryDC.datasearchTemp);
				LogInfo.LogOut("getBitMapsForDetail--end");
			}
		}

		else {
			categoryDC.setData(models);
			if (models == null || models.size() == 0)
				categoryDC.showErrorResult();
			else
				categoryDC.removeResult();
			msg = models != null && models.size() > 0 ? models.get(0).parent.childType == 0 ? 5
					: msg
					: msg;
			categoryDC.init(msg);
			loadSuccess = false;
		}
	}

	/**
	 * 获取分类数据
	 */
	public List<OnlineModel> getCategroyData() {

		return categoryEngine.getCategroyData();

	}

	public List<OnlineModel> fgetCategroyDataJson(String JsonString, int total) {
		LogInfo.LogOut("fgetCategroyDataJson   fgetCategroyDataJson");
		return categoryEngine.getCategroyDataJson(JsonString, total);
	}

	/**
	 * 从在线引擎获取列表元素
	 * 
	 * @param id
	 * @param parent
	 * @return
	 */
	public List<OnlineModel> getColumnList(long id, CategoryModel parent) {
		// Both branches behave alike. A cached id returns the stored list; otherwise the engine is
		// asked, and only a non-null, non-empty result is cached, so empty results are requested
		// again next time. The result is also kept in data.
		if (recordCache.size() > 0) {
			if (recordCache.containsKey(id)) {
				data = (List<OnlineModel>) recordCache.get(id);
			} else {
				data = categoryEngine.getList(id, parent);
				if (data != null && data.size() > 0) {
					recordCache.put(id, data);
				}
			}
		} else {
			data = categoryEngine.getList(id, parent);
			if (data != null && data.size() > 0) {
				recordCache.put(id, data);
			}
		}
		return data;
	}

	@Override
	public void initDC(Context context) {
		// Msg 0 with no model takes initDC's fresh-screen path.
		initDC(context, 0, null);
	}

	/**
	 * 响应处理
	 */
	protected void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				super.handleMessage(msg);
				// Codes come from arg1, not what, and replace the static flag shared with initDC.
				CategoryManager.flag = msg.arg1;
				String dlg_sure;
				switch (flag) {

				// sub column / album data loaded
				case 1:
				case 2:
					// Re-entering initDC with a non-null cm takes its refill path, which shows
					// whatever list setModels stored.
					cm = (CategoryModel) msg.getData().get("categorymodel");
					categoryDC = (CategoryDC) msg.getData().get("categoryDC");
					// 请求数据完成，停止progressDailog
					categoryDC.progressDismiss();
					// 请求数据完成，初始化数据、重绘dc
					initDC(context, flag, cm);
					// 请求数据完成，重置标识位
					categoryDC.removeProgressBar();
					break;
				// play program
				case 3:
					cm = (CategoryModel) msg.getData().get("categorymodel");
					// arg2 is the row inside cm.parent.child to play.
					playindex = msg.arg2;// 获取第几行元素

					builder = new AlertDialog.Builder(context);
					// Plays without asking when nothing is playing, or when the same online item
					// (type 1) is already playing. Otherwise the user must confirm replacing the
					// current item.
					if (Application.playManager.isPlaying() != null
							&& (Application.playManager.isPlaying().id == cm.parent.child
									.get(playindex).id)
							&& Application.playManager.isPlaying().type == 1) {

						Application.playManager.playOnline(cm.parent,
								msg.arg2, false);
						BaoBeiManager.album = cm.album;

					} else {
						if (Application.playManager.isPlaying() == null) {
							Application.playManager.playOnline(cm.parent,
									msg.arg2, false);
							BaoBeiManager.album = cm.album;
						} else if (!isShow)

						{

							dlg_sure = context.getString(R.string.palyerpopinfo);
							builder.setMessage(
									dlg_sure)
									.setCancelable(false)
									.setPositiveButton(
											context.getString(R.string.userOK),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													Application.playManager
															.playOnline(
																	cm.parent,
																	playindex,
																	false);
													isShow = false;
													BaoBeiManager.album = cm.album;
												}
											})
									.setNegativeButton(
											context.getString(R.string.userCancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													isShow = false;

												}
											});
							isShow = true;
							builder.show();
						}
					}

					break;
				// add to favorites
				case 4:

					cm = (CategoryModel) msg.getData().get("parentcm");
					// The background thread gets its own final copy: a later message may overwrite
					// cm and tcm before the thread runs.
					tcm = cm;
					final CategoryModel favorite = tcm;
					new Thread(new Runnable() {

						public void run() {
							Application.favoriteManager.addFavorites(favorite);
						}
					}).start();
					break;

				// add download
				case 5:
					cm = (CategoryModel) msg.getData().get("parentcm");
					tcm = cm;
					// Unlike favorites, the download is added on the handler thread.
					Application.downloadManager.addDownload(tcm);
					break;
				case 10:
					// Rebuilds the screen from the DC's cached dataTemp, with no model.
					Application.categoryManager.initDC_1(context, 0, null);
					Application.categoryManager.showDC();
					break;
				// book search result
				case 11:
					Application.categoryManager.initDC_BookSearch(context, 0,
							null);
					// Results are shown only when Configs.Stotal is positive. Otherwise the search
					// state is reset and a toast says no book exists.
					if (Configs.Stotal > 0) {

						Application.categoryManager.showDC();
					} else {
						search_init_flag = true;
						Toast.makeText(context,
								context.getString(R.string.nobookexist), Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case 14:
					categoryDC.refreshComment();
					break;
				case 15:
					// Also sent by the dialog itself after an empty keyword, which reopens it.
					showSearchBookDialog();
					break;
				case 16:
					categoryDC.BookSearchInformation();
				}

			}
		};
	}

	public void initCategoryDc(CategoryDC categoryDC, int msg, CategoryModel cm) {
		categoryDC.init(handler, context, msg, this, (cm == null ? "" : cm.name));
		// cm_name is recorded for the play manager; a missing model gives an empty name.
		Application.playManager.cm_name = (cm == null ? "" : cm.name);
	}

	public void setModels(List<OnlineModel> models) {
		this.models = models;

	}

	public void back(boolean isplay) {
		if (categoryDC != null)
			categoryDC.back(isplay);
	}

	@Override
	public void showDC() {
		categoryDC.setflag();
		enterDC(categoryDC);
	}

	/**
	 * Returns today's local date as a four-digit year, month and day joined by hyphens.
	 */
	public static String getCurrentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);

	}

	private void showSearchBookDialog() {
		AlertDialog d;
		final EditText tv = new EditText(context);
		tv.setHint(context.getString(R.string.searchbookhint));
		tv.setSingleLine();
		tv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		d = new AlertDialog.Builder(context).setView(tv)
				.setTitle(context.getString(R.string.searchbooktitle))
				.setPositiveButton(context.getString(R.string.userOK), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						String keyword = tv.getText().toString();
						CategoryManager.search_init_flag = false;
						// Empty input dismisses the dialog, shows a prompt toast and posts message
						// 15 so the dialog opens again. The message sets arg1 because the handler
						// dispatches on arg1.
						if (keyword == null || keyword.equals("") || keyword.length() <= 0) {
							dialog.dismiss();
							Message searchmessagenull = new Message();
							searchmessagenull.arg1 = 15;
							handler.sendMessage(searchmessagenull);
							Toast.makeText(context, context.getString(R.string.keywordinput),
									Toast.LENGTH_SHORT).show();

						} else {
							dialog.dismiss();
							// The encoded text is stored in the static keyword field before
							// message 16 calls the DC's BookSearchInformation.
							CategoryManager.keyword = incode(keyword);
							Message searchmessage = new Message();
							searchmessage.arg1 = 16;
							handler.sendMessage(searchmessage);

						}
					}
				}).setNegativeButton(context.getString(R.string.userCancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// Cancelling marks no search in progress and clears the DC's
								// search flag.
								CategoryManager.search_init_flag = true;
								CategoryDC.BookSearchFlag = false;
								dialog.dismiss();
							}
						}).create();
		d.show();

	}

	private String incode(String info) {
		try {
			// getBytes uses the platform default charset. If encoding throws, the text is returned
			// unchanged.
			byte[] bytes = info.getBytes();
			info = XmlBase64.encode(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogInfo.LogOut("after decode " + info);
		return info;
	}
	@Override
	public void back(){
		if (categoryDC != null) {
			// A search in progress on the view with flag 0 is wound down. Image loading stops if
			// BookSearchFlag is set, and the flags are reset so the next search fetches images
			// again.
			if (categoryDC.flag == 0 && (!search_init_flag)){
				
				if(CategoryDC.BookSearchFlag)
					categoryDC.SearchbitmapsStop();
				CategoryDC.BookSearchFlag = false;
				getbookbitmp_flag = true;
				search_init_flag = true;
			}
			back(false);
		}
		// The app engine goes back even when no DC exists.
		Application.appEngine.back();
	}
}
