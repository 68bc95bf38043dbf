/*
 * Drives a product-listing feature through one Handler: each message's what picks a screen (list,
 * buy, category, sync) and arg1 picks a step. Entering a screen creates its display component,
 * pushes it with enterDC, and posts an "enter end" message 800 ms later that starts the engine
 * request. Results come back as further messages that fill the component's data and refresh its
 * adapter. The field floor records the topmost screen, so the -1000 back path frees only that
 * component, while -1001 clears everything. Buying is gated on a config flag, login and a
 * completed sync, and falls back to the login dialog or the sync page.
 */
package com.ralnenix.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.ralnenix.Utils.Utils;
import com.ralnenix.dc.BaoBeiBuyDC;
import com.ralnenix.dc.BaoBeiDC;
import com.ralnenix.dc.BaoBeiSearchTypeDC;
import com.ralnenix.dc.BaoBeiSynDC;
import com.ralnenix.engine.BaoBeiEngine;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;
import com.ralnenix.model.BaoBeiDescModel;
import com.ralnenix.model.BaoBeiSearchTypeModel;
import com.ralnenix.model.PlayModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaoBeiManager extends BaseManager {

	/**
	 * Keyword for player-mode lookups; the empty string makes getBaobeiListForPlayerDC use the
	 * default keyword instead.
	 */
	public static String album = "";
	/**
	 * 单品页
	 */
	public final static int BAOBEI_BUY_PLAYER = 200;

	/**
	 * True only when buy entry arrives with obj "1", which invokeToParent sends after a successful
	 * sync; it then schedules removal of the sync page from the stack.
	 */
	public static boolean isFromSyn = false;
	/** 获取宝贝 */
	public static final int FLAG_GETBAOBEI_END = 2;
	/** 获取更多的宝贝 */
	public static final int FLAG_GET_MORE_BAOBEI = 3;

	/** 进入宝贝列表 */
	public static final int FLAG_BAOBEI_LIST_ENTER = 0;
	/** 刷新宝贝列表 */
	public static final int FLAG_BAOBEI_LIST_REFRESH = 1;
	/** 宝贝进入搜索分类列表 */
	public static final int FLAG_BAOBEI_TYPE_ENTER = 4;
	/** 进入搜索分类页后获取分类数据 */
	public static final int FLAG_BAOBEI_TYPE_ENTER_END = 5;
	/** 宝贝获取搜索分类刷新UI */
	public static final int FLAG_BAOBEI_TYPE_REFRESH = 6;
	/** 宝贝选择搜索分类返回宝贝页 */
	public static final int FLAG_BAOBEI_TYPE_TO_LIST = 7;
	/** 宝贝从搜索列表返回宝贝列表 */
	public static final int FLAG_BAOBEI_LIST_FROM_TYPE = 8;
	/** 宝贝列表进入宝贝购买列表 */
	public static final int FLAG_BAOBEI_BUY_ENTER = 9;
	/** 宝贝进入购买列表后的数据获取 */
	public static final int FLAG_BAOBEI_BUY_ENTER_END = 10;
	/** 宝贝购买页数据获取完毕 */
	public static final int FLAG_BAOBEI_BUY_GET_DATA_END = 11;
	/** 宝贝同步进入页面 */
	public static final int FLAG_BAOBEI_SYN_ENTER = 12;
	/** 同步淘宝页面结束 */
	public static final int FLAG_BAOBEI_SYN_ENTER_END = 13;
	/** 同步的方法 */
	public static final int FLAG_BAOBEI_SYN_PERFORM = 14;
	/** including return value */
	public static final int FLAG_BAOBEI_SYN_PERFORM_END = 15;
	/** 同步的URL */
	public static final int FLAG_BAOBEI_SYN_LOGIN_URL_END = 16;
	/** 清理同步页并移出栈 */
	public static final int FLAG_BAOBEI_SYN_CLERA_SELF = 17;
	/** 同步简单清理 */
	public static final int FLAG_BAOBEI_SYN_CLEAR_SIMPLE = 18;
	/** 搜索宝贝 **/
	public static final int FLAG_BAOBEI_LIST_SEARCH = 19;
	/** 开始搜索 **/
	public static final int FLAG_BAOBEI_LIST_SEARCH_START = 20;
	/**
	 * 宝贝列表 View
	 */
	public static final int VIEW_BAOBEI_LIST = 100;
	/**
	 * 宝贝购买 View
	 */
	public static final int VIEW_BAOBEI_BUY = 101;
	/**
	 * 宝贝分类
	 */
	public static final int VIEW_BAOBEI_TYPE = 102;
	/**
	 * 淘宝同步 View
	 */
	public static final int VIEW_BAOBEI_SYN = 103;
	/**
	 * 宝贝列表View Frame
	 */
	public static final int FLOOR_BAOBEI_LIST = 1001;

	/**
	 * 宝贝购买View Frame
	 */
	public static final int FLOOR_BAOBEI_BUY = 1002;

	/**
	 * 宝贝搜索Frame
	 */
	public static final int FLOOR_BAOBEI_TYPE = 1003;

	/**
	 * 淘宝同步登录的 Frame
	 */
	public static final int FLOOR_BAOBEI_SYN = 1004;

	public static String appKey = "YOUR_APP_KEY";
	public static String appSecret = "YOUR_APP_SECRET";
	public static String ttid = "YOUR_TTID";
	public static String pid = "YOUR_PID";

	/**
	 * SharedPreferences file holding the selected category's cid and name; list entry and both
	 * clear paths reset it to "0" and the all-categories label.
	 */
	public static String USER_BAOBEI_CHANEL = "user_baobei_chanel";

	/**
	 * Sends FLAG_GETBAOBEI_END results to dataForPlayerList instead of bbdc; the player lookups
	 * set it, and only initDC resets it.
	 */
	private boolean isCurrentPlayer = false;
	/** True while the player-mode request is the default-keyword retry, which is not retried again. */
	private boolean isPlayerDefaultKeyword = false;
	/**
	 * Cleared before each player-mode request; its first element is passed to
	 * getBaoBeiBuyDataForPlayer.
	 */
	private List<BaoBeiDescModel> dataForPlayerList = new ArrayList<BaoBeiDescModel>();

	public enum VIEWS_FROM {
		FROM_BAOBEI, FROM_POSTER, FROM_JVGROUP, FROM_SETTING
	}

	/**
	 * Topmost screen as a FLOOR_ value; 0 means none, and clearTheSpecilDC switches on it.
	 */
	private int floor = 0;
	/**
	 * Category id sent with every list request; "0" is the default, replaced by the id chosen on
	 * the category screen.
	 */
	private String cid = "0";
	/**
	 * Index into bbdc.data of the item being bought, taken from arg2 of the buy-enter message.
	 */
	private int position = 0;

	BaoBeiEngine engine = null;
	Context context = null;
	BaoBeiDC bbdc = null;
	BaoBeiSearchTypeDC bbTypedc = null;
	BaoBeiBuyDC bbBuydc = null;
	BaoBeiSynDC bbSyndc = null;
	ProgressDialog pd = null;
	/** 商品的名称 */
	public String name = "";
	/**
	 * User search text; when non-empty it overrides the derived keyword in list and more requests,
	 * and every clear path sets it back to null.
	 */
	public String keyword = null;
	/** 分类的数据 */
	public List<BaoBeiSearchTypeModel> data = null;
	public Map<String, String> imgs = null;

	/**
	 * Only while true does FLAG_GET_MORE_BAOBEI request another page.
	 */
	public boolean isMore = true;
	/**
	 * Last page requested; list entry and category return set it to 1, and getMoreBaoBei
	 * pre-increments it, so page 1 leads to a request for page 2.
	 */
	public int page = 0;
	/**
	 * Origin of the sync flow; invokeToParent switches on it to decide what happens after a
	 * successful sync.
	 */
	VIEWS_FROM view_from = null;

	/**
	 * Only allocates the category list; engine and list component come from initDC, which must run
	 * before any handler step.
	 */
	public BaoBeiManager(Context c) {
		context = c;
		this.data = new ArrayList<BaoBeiSearchTypeModel>();
	}

	@Override
	protected void initHandler() {
		// Negative codes navigate: -1000 steps back and frees the top component 800 ms later, and
		// -1001 quits and schedules a full clear. Positive codes are views and dispatch on arg1.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -1000:
					back();
					sendMessageDelayed(obtainMessage(-100), 800);
					break;
				case -1001: {
					quit();
					// Dropping pending -100 and -101 leaves only one clear queued after a quit, so
					// a stale single-screen clear cannot run after the full one.
					removeMessages(-100);
					removeMessages(-101);
					sendMessageDelayed(obtainMessage(-101), 800);
					break;
				}
				case -100:
					clearTheSpecilDC();
					break;
				case -101:
					clearAllDC();
					break;
				case VIEW_BAOBEI_LIST:
					doBaoBeiList(msg);
					break;
				case VIEW_BAOBEI_BUY:
					doBaoBeiBuy(msg);
					break;
				case VIEW_BAOBEI_TYPE:
					doBaoBeiType(msg);
					break;
				case VIEW_BAOBEI_SYN:
					doBaoBeiSyn(msg);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Frees every component and restores the initial state: empty category list, persisted
	 * category reset, floor 0, cid "0", and no search keyword.
	 */
	protected void clearAllDC() {
		if (bbdc != null) {
			bbdc.clearSelf();
			bbdc = null;
		}
		if (bbTypedc != null) {
			bbTypedc.clearSelf();
			bbTypedc = null;
		}
		if (bbBuydc != null) {
			bbBuydc.clearSelf();
			bbBuydc = null;
		}
		if (bbSyndc != null) {
			bbSyndc.clearSelf();
			bbSyndc = null;
		}
		if (data != null)
			data.clear();
		context.getSharedPreferences(USER_BAOBEI_CHANEL,Context.MODE_APPEND)
				.edit().putString("cid", "0").putString("name", "全部").commit();
		floor = 0;
		cid = "0";
		this.keyword = null;
		dismissWaitDialog();

	}

	/**
	 * Undoes only the top screen. Leaving the list resets all list state to floor 0, while leaving
	 * buy, category or sync frees that component and sets floor back to LIST, so a sync page over
	 * the list takes two backs to clear.
	 */
	private void clearTheSpecilDC() {
		switch (floor) {
		case FLOOR_BAOBEI_LIST:
			if (bbdc != null) {
				bbdc.clearSelf();
				bbdc = null;
			}
			dismissWaitDialog();
			context.getSharedPreferences(USER_BAOBEI_CHANEL,Context.MODE_APPEND)
					.edit().putString("cid", "0").putString("name", "全部")
					.commit();
			floor = 0;
			cid = "0";
			if (data != null)
				data.clear();
			keyword = null;
			break;
		case FLOOR_BAOBEI_BUY:
			if (bbBuydc != null) {
				bbBuydc.clearSelf();
				bbBuydc = null;
			}
			floor = FLOOR_BAOBEI_LIST;
			break;
		case FLOOR_BAOBEI_TYPE:
			if (bbTypedc != null) {
				bbTypedc.clearSelf();
				bbTypedc = null;
			}
			floor = FLOOR_BAOBEI_LIST;
			break;
		case FLOOR_BAOBEI_SYN:
			if (bbSyndc != null) {
				bbSyndc.clearSelf();
				bbSyndc = null;
			}
			floor = FLOOR_BAOBEI_LIST;
			break;
		default:
			break;
		}
	}

	/** 淘宝同步页的消息处理 */
	protected void doBaoBeiSyn(Message msg) {
		// Step order: ENTER pushes the page, ENTER_END asks the engine for the login URL,
		// LOGIN_URL_END loads it, PERFORM runs the sync, and PERFORM_END shows the result.
		switch (msg.arg1) {
		case FLAG_BAOBEI_SYN_ENTER:
			startBaoBeiSynDC();
			break;
		case FLAG_BAOBEI_SYN_ENTER_END:
			startGetBaoBeiSynData();
			break;
		case FLAG_BAOBEI_SYN_PERFORM:
			showWaitDialog();
			engine.performSynTaoBao();
			break;
		case FLAG_BAOBEI_SYN_PERFORM_END:
			String info = (String) msg.obj;
			dismissWaitDialog();
			Toast.makeText(context, info, Toast.LENGTH_LONG).show();
			// Only this exact trimmed success text continues to the caller; any other text is just
			// shown as a toast.
			if (info != null && info.trim().equals("账号绑定成功")) {
				invokeToParent(msg);
			}
			break;
		case FLAG_BAOBEI_SYN_LOGIN_URL_END:
			if (bbSyndc != null)
				bbSyndc.loadURL((String) msg.obj);
			break;
		case FLAG_BAOBEI_SYN_CLERA_SELF:
			clearBaoBeiSyn();
			break;
		case FLAG_BAOBEI_SYN_CLEAR_SIMPLE:
			clearBaoBeiSynSimple();
			break;
		}
	}

	/**
	 * FROM_BAOBEI re-sends buy entry with the saved position and obj "1", so the buy path sets
	 * isFromSyn and removes the sync page. FROM_POSTER and FROM_SETTING notify those managers, and
	 * setting also goes back and frees the sync component 800 ms later. FROM_JVGROUP does nothing.
	 */
	private void invokeToParent(Message msg) {
		switch (view_from) {
		case FROM_BAOBEI:
			handler.sendMessage(handler.obtainMessage(VIEW_BAOBEI_BUY,
					FLAG_BAOBEI_BUY_ENTER, position, "1"));
			break;
		case FROM_POSTER:
			Application.postersManager.synToTaoBaoEnd();
			break;
		case FROM_SETTING:
			Application.settingManager.synToTaoBaoEnd();
			back();
			handler.sendMessageDelayed(
					handler.obtainMessage(VIEW_BAOBEI_SYN,
							FLAG_BAOBEI_SYN_CLEAR_SIMPLE, 0), 800);
			break;
		}
	}

	public void clearBaoBeiSyn() {
		if (bbSyndc != null) {
			bbSyndc.clearSelf();
			bbSyndc = null;
			// Runs 800 ms after the buy page was entered over the sync page, so index stackSize -
			// 2 is the entry just below the top.
			Application.appEngine
					.removeItemByIndex(Application.appEngine.getStackSize() - 2);
		}
	}

	/**
	 * Frees the sync component without touching the stack, for the setting path where back() has
	 * already left the page.
	 */
	public void clearBaoBeiSynSimple() {
		if (bbSyndc != null) {
			bbSyndc.clearSelf();
			bbSyndc = null;

		}
	}

	/** 分类的搜索 */
	protected void doBaoBeiType(Message msg) {
		// TO_LIST stores the chosen cid from msg.obj and empties the list so old results vanish.
		// It then goes back, which frees the category page, and 800 ms later reloads page 1 with
		// the new cid.
		switch (msg.arg1) {
		case FLAG_BAOBEI_TYPE_ENTER:
			floor = FLOOR_BAOBEI_TYPE;
			startEnterBaoBeiType();
			break;
		case FLAG_BAOBEI_TYPE_ENTER_END:
			startGetBaoBeiTypeData();
			break;
		case FLAG_BAOBEI_TYPE_REFRESH:
			dismissWaitDialog();
			if (bbTypedc != null)
				bbTypedc.mAdapter.notifyDataSetChanged();
			break;
		case FLAG_BAOBEI_TYPE_TO_LIST:
			bbTypedc.mAdapter.notifyDataSetChanged();
			cid = (String) msg.obj;
			bbdc.data.clear();
			bbdc.mAdapter.notifyDataSetChanged();
			bbdc.setTypeText();
			handler.sendEmptyMessage(-1000);
			handler.sendMessageDelayed(handler.obtainMessage(VIEW_BAOBEI_LIST,
					FLAG_BAOBEI_LIST_FROM_TYPE, 0), 800);
			break;
		}
	}

	/** 宝贝购买页的消息处理 */
	protected void doBaoBeiBuy(Message msg) {
		// ENTER needs Configs.baobei == 1 (else a toast), login (else the login dialog), and a
		// completed sync (else the sync page, which later re-sends ENTER with obj "1"). Only then
		// is the buy page entered.
		switch (msg.arg1) {
		case FLAG_BAOBEI_BUY_ENTER:
			if (Configs.baobei==1) {
				position = msg.arg2;
				if (Configs.isLogin) {
					if (engine.isSynchronizeTaoBao()) {
						isFromSyn = (msg.obj != null && ((String) msg.obj)
								.equals("1")) ? true : false;
						if (isFromSyn)
							handler.sendMessageDelayed(handler.obtainMessage(
									VIEW_BAOBEI_SYN,
									FLAG_BAOBEI_SYN_CLERA_SELF, 0), 800);
						floor = FLOOR_BAOBEI_BUY;
						startEnterBaoBeiBuy();
					} else {
						handler.sendMessage(handler.obtainMessage(
								VIEW_BAOBEI_SYN, FLAG_BAOBEI_SYN_ENTER, 0));
					}
				} else {
					showLoginDialogBaobei(this);
				}
			}else {
				Toast.makeText(context, "该功能不可用", Toast.LENGTH_LONG).show();
			}
			break;
		case FLAG_BAOBEI_BUY_ENTER_END:
			startInitBaoBaiBuyData();
			break;
		case FLAG_BAOBEI_BUY_GET_DATA_END:
			// A null URL from the engine only dismisses the spinner; a URL is loaded into the buy
			// page.
			if (bbBuydc != null && msg.obj != null) {
				bbBuydc.loadURL((String) msg.obj);
			} else {
				dismissWaitDialog();
			}
			break;
		}
	}

	private void startGetBaoBeiSynData() {
		showWaitDialog();
		engine.synTaoBaoGetLoginURL();
	}

	/**
	 * Marks the origin as FROM_BAOBEI so a successful sync re-enters the buy flow.
	 */
	private void startBaoBeiSynDC() {
		floor = FLOOR_BAOBEI_SYN;
		view_from = VIEWS_FROM.FROM_BAOBEI;
		bbSyndc = new BaoBeiSynDC(context, handler, this);
		enterDC(bbSyndc);
		handler.sendMessageDelayed(handler.obtainMessage(VIEW_BAOBEI_SYN,
				FLAG_BAOBEI_SYN_ENTER_END, 0), 800);
	}

	protected void doBaoBeiList(Message msg) {
		switch (msg.arg1) {
		case FLAG_BAOBEI_LIST_ENTER:
			floor = FLOOR_BAOBEI_LIST;
			startEnterBaoBeiList();
			break;
		case FLAG_BAOBEI_LIST_REFRESH:
			if (bbdc != null)
				bbdc.mAdapter.notifyDataSetChanged();
			break;
		case FLAG_GETBAOBEI_END:
			if (isCurrentPlayer) {
				// arg2 == 1 means items were returned. In player mode anything else retries once with
				// the default keyword, but only while the network is up.
				if (msg.arg2 != 1) {
					if (Utils.isNetworkValidate() && !isPlayerDefaultKeyword) {
						getBaobeiListForPlayerDCByBook();
					}
				} else {
					if (msg.obj != null) {
						// Results are appended, then buy data is requested for the first
						// accumulated item.
						dataForPlayerList.addAll((List) msg.obj);
						engine.getBaoBeiBuyDataForPlayer(dataForPlayerList
								.get(0));
					}
				}
			} else {
				// Outside player mode, any arg2 other than 1 shows the empty toast, but a non-null
				// obj is still appended.
				dismissWaitDialog();
				if (msg.arg2 != 1)
					Toast.makeText(context, "暂无商品..", Toast.LENGTH_LONG).show();
				if (bbdc != null && msg.obj != null) {
					bbdc.data.addAll((List) msg.obj);
					bbdc.mAdapter.notifyDataSetChanged();
				} 
			}

			break;
		case FLAG_GET_MORE_BAOBEI:
			if (isMore)
				getMoreBaoBei();
			break;
		// Keyword priority is search text, then the playing item's cm_name, then the default.
		// Unlike startEnterBaoBeiList, this path keeps the chosen cid and does not strip the dot
		// prefix.
		case FLAG_BAOBEI_LIST_FROM_TYPE:
			showWaitDialog();
			page = 1;
			String keyword = "书籍";
			PlayModel pm = Application.playManager.isPlaying();
			if (pm != null) {
				if (Application.playManager.cm_name != null
						&& !Application.playManager.cm_name.trim().equals("")) {
					keyword = Application.playManager.cm_name;
				} else {
					keyword = "书籍";
				}
			}
			if (this.keyword != null && !this.keyword.equals("")) {
				engine.getBaoBeiList(this.keyword, page, true, cid);
			} else {
				engine.getBaoBeiList(keyword, page, true, cid);
			}
			break;
		case FLAG_BAOBEI_LIST_SEARCH:
			showWriteDialog();
			break;
		case FLAG_BAOBEI_LIST_SEARCH_START:
			// Old bitmaps are recycled before the list is cleared. startEnterBaoBeiList then
			// searches with the keyword the dialog just stored and resets cid to "0", so a search
			// ignores any earlier category.
			if (bbdc.data != null) {
				for (int i = 0; i < bbdc.data.size(); i++) {
					if (bbdc.data.get(i).getPic_bitmap() != null) {
						bbdc.data.get(i).getPic_bitmap().recycle();
						bbdc.data.get(i).setPic_bitmap(null);
					}
				}
				bbdc.data.clear();
			}
			bbdc.mAdapter.notifyDataSetChanged();
			startEnterBaoBeiList();
			break;
		}

	}

	/**
	 * Only non-empty trimmed input stores the keyword and posts SEARCH_START; empty input shows a
	 * toast and leaves the keyword unchanged.
	 */
	private void showWriteDialog() {
		final EditText tv = new EditText(context);
		tv.setHint(context.getString(R.string.baobei_search_hint));
		tv.setSingleLine();
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		AlertDialog d = new AlertDialog.Builder(context).setView(tv)
				.setTitle("搜宝贝")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String keyword = tv.getText().toString().trim();
						if (keyword != null && !keyword.equals("")) {
							BaoBeiManager.this.keyword = keyword;
							handler.sendMessage(handler.obtainMessage(VIEW_BAOBEI_LIST,
									FLAG_BAOBEI_LIST_SEARCH_START, 0));
							dialog.dismiss();
						} else {
							Toast.makeText(context, "请输入关键字", Toast.LENGTH_LONG)
									.show();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		d.show();

	}

	/**
	 * Requests buy data only when position is inside bbdc.data; otherwise nothing is sent and no
	 * spinner appears.
	 */
	private void startInitBaoBaiBuyData() {
		if (bbBuydc != null && bbdc != null && bbdc.data != null
				&& bbdc.data.size() > position) {
			showWaitDialog();
			engine.getBaoBeiBuyData(bbdc.data.get(position));
		}
	}

	/**
	 * Precondition: position indexes an existing item in bbdc.data, which the title lookup reads
	 * unchecked.
	 */
	private void startEnterBaoBeiBuy() {
		name = bbdc.data.get(position).getTitle();
		bbBuydc = new BaoBeiBuyDC(context, handler, this);
		enterDC(bbBuydc);
		handler.sendMessageDelayed(handler.obtainMessage(VIEW_BAOBEI_BUY,
				FLAG_BAOBEI_BUY_ENTER_END, 0), 800);
	}

	private void startEnterBaoBeiType() {
		bbTypedc = new BaoBeiSearchTypeDC(context, handler, this);
		enterDC(bbTypedc);
		handler.sendMessageDelayed(handler.obtainMessage(VIEW_BAOBEI_TYPE,
				FLAG_BAOBEI_TYPE_ENTER_END, 0), 800);
	}

	/**
	 * Seeds the category component with the cached categories before the engine request fills it.
	 */
	private void startGetBaoBeiTypeData() {
		showWaitDialog();
		bbTypedc.data.clear();
		bbTypedc.data.addAll(data);
		engine.getCategoryType(bbTypedc.data);
	}

	/**
	 * Pre-incrementing page means a list at page 1 requests page 2; the false flag differs from
	 * the true used for page-1 requests.
	 */
	private void getMoreBaoBei() {
		showWaitDialog();
		String keyword = "书籍";
		if (Application.playManager.isPlaying() != null) {
			if (Application.playManager.cm_name != null
					&& !Application.playManager.cm_name.trim().equals("")) {
				keyword = Application.playManager.cm_name;
			} else {
				keyword = "书籍";
			}
		}
		if (this.keyword != null && !this.keyword.equals("")) {
			engine.getBaoBeiList(this.keyword, ++page, false, cid);
		} else {
			engine.getBaoBeiList(keyword, ++page, false, cid);
		}
	}

	/**
	 * Resets the category to "0" and all, both persisted and in memory, and always requests page
	 * 1.
	 */
	private void startEnterBaoBeiList() {
		showWaitDialog();
		page = 1;
		context.getSharedPreferences(USER_BAOBEI_CHANEL,Context.MODE_APPEND)
				.edit().putString("cid", "0").putString("name", "全部").commit();
		bbdc.setTypeText();
		cid = "0";
		if (data != null)
			data.clear();
		String keyword = "书籍";
		PlayModel pm = Application.playManager.isPlaying();
		if (pm != null) {
			if (Application.playManager.cm_name != null
					&& !Application.playManager.cm_name.trim().equals("")) {
				keyword = Application.playManager.cm_name;
			} else {
				keyword = "书籍";
			}
		}
		// 去掉名称中第一个"."之前的部分
		if (keyword.contains(".")) {
			String[] str = keyword.split("\\.");
			if (str.length > 1)
				keyword = "";
			for (int i = 0; i < str.length; i++) {
				if (i > 0) 
					keyword += str[i];
			}
		}

		if (this.keyword != null && !this.keyword.equals("")) {
			engine.getBaoBeiList(this.keyword, 1, true, cid);
		} else {
			engine.getBaoBeiList(keyword, 1, true, cid);
		}
	}

	@Override
	public void initDC(Context c) {
		this.context = c;
		engine = new BaoBeiEngine(this.handler, this.context, this);
		bbdc = new BaoBeiDC(c, this, this.handler);
		imgs = new HashMap<String, String>();
		isCurrentPlayer = false;
	}

	@Override
	public void showDC() {
		cid = "0";
		enterDC(bbdc);
		handler.sendMessageDelayed(handler.obtainMessage(VIEW_BAOBEI_LIST,
				FLAG_BAOBEI_LIST_ENTER, 0), 800);
	}

	/**
	 * One dialog is created lazily with the context current at that moment and reused afterwards,
	 * even after synToTaoBao replaces the context.
	 */
	public void showWaitDialog() {
		if (pd == null) {
			pd = new ProgressDialog(context);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setIndeterminate(false);
			pd.setCancelable(true);
			pd.setMessage("正在请求数据.....");
			pd.setMax(1000);
			pd.setProgress(1);
		}
		pd.show();
	}

	public void dismissWaitDialog() {
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}

	/**
	 * Entry point for other managers. It replaces the context and engine itself, skips the ENTER
	 * step, and asks for the login URL 800 ms later.
	 */
	public void synToTaoBao(VIEWS_FROM view_from, Context context) {
		this.context = context;
		this.view_from = view_from;
		floor = FLOOR_BAOBEI_SYN;
		engine = new BaoBeiEngine(this.handler, this.context, this);
		bbSyndc = new BaoBeiSynDC(context, handler, this);
		enterDC(bbSyndc);
		handler.sendMessageDelayed(handler.obtainMessage(VIEW_BAOBEI_SYN,
				FLAG_BAOBEI_SYN_ENTER_END, 0), 800);
	}

	@Override
	public void gotoTheLastManagerSpecilDC(Context context, BaseManager manager) {
		if (Configs.baobei==1) {
			
		if (engine.isSynchronizeTaoBao()) {
			if (isFromSyn)
				handler.sendMessageDelayed(
						handler.obtainMessage(VIEW_BAOBEI_SYN,
								FLAG_BAOBEI_SYN_CLERA_SELF, 0), 800);
			floor = FLOOR_BAOBEI_BUY;
			startEnterBaoBeiBuy();
		} else {
			handler.sendMessage(handler.obtainMessage(VIEW_BAOBEI_SYN,
					FLAG_BAOBEI_SYN_ENTER, 0));
		}
		manager.getHandler().sendEmptyMessageDelayed(-102, 800);
		}else {
			back();
		}
	}

	/**
	 * Clears earlier player results and requests page 1 with the current cid; isCurrentPlayer
	 * routes the reply into dataForPlayerList.
	 */
	public void getBaobeiListForPlayerDC() {
		isCurrentPlayer = true;
		isPlayerDefaultKeyword = false;
		String keyword = "书籍";
		if (!album.equals("")) {
			keyword = album;
		}
		Log.e("NewBook", keyword);
		dataForPlayerList.clear();
		engine.getBaoBeiList(keyword, 1, true, cid);
	}

	/**
	 * Retry with the default keyword; setting isPlayerDefaultKeyword stops a further retry.
	 */
	public void getBaobeiListForPlayerDCByBook() {
		isCurrentPlayer = true;
		isPlayerDefaultKeyword = true;
		String keyword = "书籍";
		dataForPlayerList.clear();
		engine.getBaoBeiList(keyword, 1, true, cid);
	}

	/**
	 * Replaces the engine and requests page 1 with the current search keyword and category "0".
	 */
	public void toConnTest() {
		engine = new BaoBeiEngine(this.handler, this.context, this);
		List<BaoBeiDescModel> lst = new ArrayList<BaoBeiDescModel>();

		engine.getBaoBeiList(keyword, 1, false, "0");
		lst.clear();
	}

	/**
	 * Confirming prepares the login form, stops all downloads, hands the given manager to
	 * setLastManager and enters the login page; cancel does nothing.
	 */
	protected void showLoginDialogBaobei(final BaseManager manager) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("提示")
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Application.loginManager.mainDC.loginFormSetting();
						Application.downloadManager.stopAll();
						Application.loginManager.updatePassword();
						Application.loginManager.setLastManager(manager);
						enterDC(Application.loginManager.mainDC);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		dialog.setMessage("需登录后才能继续操作，是否登录？");
		dialog.show();
	}
}
