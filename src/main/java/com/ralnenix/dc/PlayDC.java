/*
 * Builds and drives a player screen. It inflates the player layout and wires the buttons, a custom
 * seek bar, a volume bar, a text-settings dialog and an embedded WebView. User actions become
 * numbered messages posted to the handler that init passes on to BaseDC. The owner calls back in
 * (setPlayStatus, onPlaying, buildInfo, buildText, buildList, the change methods) to update the
 * views. Which content mode is active is kept as "yes"/"no" string tags on infoButton, listButton
 * and textButton, and many methods branch on those tags before casting listItemAdapter to
 * PlayAdapterText. The constructor finds the views; init must run before any click, since it sizes
 * everything and sets the start button's tag.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.Utils;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;
import com.ralnenix.model.PlayModel;
import com.ralnenix.widget.TlcySeekBar;
import com.ralnenix.widget.TlcyVolumeBar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance receives touches, seek and volume callbacks, list row clicks, dialog cancel and
 * confirm, text-size changes and gravity choices. Each of these becomes either a direct view
 * update or a handler message.
 */
public class PlayDC extends BaseDC implements View.OnTouchListener, TlcySeekBar.OnSeekListener,
		TlcyVolumeBar.OnVolumeListener, AdapterView.OnItemClickListener, DialogInterface.OnCancelListener,
		DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * Values are stored as startView's tag by init and the changeStartViewTo methods. Note that
	 * changeStartViewToPause pairs pause with the pause image, while changeStartViewToContinue
	 * pairs playing with the start image.
	 */
	public static enum playStatus {
		playing, pause, stop;
	}

	long lastFingTime = 0; // 上次拖动进度条的时间
	/**
	 * Shared by onClicked and onItemClick, so a tap in either one blocks taps in both for one
	 * second.
	 */
	long lastClickTime = 0; // 上次按下按钮的时间,以用来限制按钮点击的频率
	long lastPlayerTime = 0;
	/**
	 * Last position that onPlaying used for lyric syncing; it is reset to 0 whenever a fresh
	 * timePosition map is taken.
	 */
	long lastPlayedTime = 0;// 上次播放的时间
	boolean isFing = false; // 是否正在拖动进度条
	Button tBookMarksView;
	Button tPlayMuteView;// 静音Button
	ImageView stopView;
	ImageView prevsView;
	ImageView startView;
	ImageView nextView;
	Button infoButton;
	Button textButton;
	Button listButton;
	ImageView tPlayModeView;
	Button tBackToMain;
	TextView timeTextView;
	TextView statusView;
	LinearLayout mainLayout;
	LinearLayout mainLayout1;
	ScrollView mainScrollView;
	TextView mainTextView;
	ListView mainView;
	LinearLayout playerStatus;
	RelativeLayout mainLayoutShow;

	TlcySeekBar tlcySeekBar;// 自定义滑动条
	TlcyVolumeBar tlcyVolumeBar;// 自定义音量条

	LinearLayout playerLayout; // 播放界面底层的布局线性布局

	/**
	 * Keys are positions written as decimal strings (String.valueOf(playedtime)); values are row
	 * indexes as strings, parsed with Integer.parseInt. It stays null until buildText, refreshDC
	 * or onStartPlay fills it.
	 */
	HashMap<String, String> timePosition; // 播放时间到歌词行位置的映射

	/**
	 * These sizes are static, so every PlayDC shares them and each init call overwrites them.
	 */
	public static int PlayerHeight; // 播放器控制栏的高度
	public static int HeadHeight;// 顶部的高度
	public static int ProcessStatusHeight;// 状态显示的高度
	public static int volumeWidth;// 音量条的宽度

	/**
	 * Holds a PlayAdapterText in info and text modes and a PlayAdapterList in list mode; it is
	 * null until one of the build methods runs.
	 */
	BaseAdapter listItemAdapter; // 列表或文本的适配器
	AlertDialog dialog; // 播放确认对话框
	AlertDialog alertDialog;
	AlertDialog txtDialog; // 播放器文本设置对话框
	LinearLayout layout;
	RadioGroup txtRadioGroup;
	SeekBar txtSeekBar;

	private ProgressDialog pd; // 请求数据时的等待窗口
	private WebView web; // 淘宝宝贝的网页
	private WebSettings webSet;

	ProgressDialog waiting;

	long downedlength; // 下载长度
	long filelength; // 文件长度
	long playedlength; // 已播放长度
	long timelength; // 歌曲的总时长
	long playedtime; // 已播放时间
	/**
	 * Index into R.array.playStatus, or -1 before the first setPlayStatus call; buildText treats
	 * the value 1 as "still waiting".
	 */
	int state;// 播放状态
	/**
	 * Set by showPlayConfirm and sent as arg1 of message 26 once the confirm dialog is accepted.
	 */
	int selectPostion = -1;// 对话框要操作的项的编号

	public PlayDC(Context c) {
		super(c);
		// Starting at -1 means the first in-range setPlayStatus call always differs from the
		// stored value, so it writes the status text.
		state = -1;
		layout = (LinearLayout) inflater.inflate(R.layout.player, null);
		addView(layout);
		onCreate();
	}

	/**
	 * Looks views up in the layout the constructor has just added. It has to run after addView,
	 * because findViewById only searches this view's children.
	 */
	public void onCreate() {
		mainLayout1 = (LinearLayout) findViewById(R.id.playerLinearLayoutTop);
		mainLayout = (LinearLayout) findViewById(R.id.playerLinearLayoutMain);
		playerStatus = (LinearLayout) findViewById(R.id.playerLinearLayoutMain3);
		mainLayoutShow = (RelativeLayout) findViewById(R.id.playerFrameLayoutMainRight);
		mainScrollView = (ScrollView) findViewById(R.id.playerScrollView);
		mainTextView = (TextView) findViewById(R.id.playerTextView); // 普通的播放界面
		mainView = (ListView) findViewById(R.id.playerListView01);
		mainView.setDividerHeight(0);
		mainView.setFocusable(false);
		playerLayout = (LinearLayout) findViewById(R.id.playerLinearLayoutBottom);

		tBookMarksView = (Button) findViewById(R.id.playerImageViewBookmark);
		tBookMarksView.setOnClickListener(this);
		tPlayMuteView = (Button) findViewById(R.id.playerImageViewVolume);
		tPlayMuteView.setOnClickListener(this);
		tBackToMain = (Button) findViewById(R.id.playerImageViewBack);
		tBackToMain.setOnClickListener(this);
		textButton = (Button) findViewById(R.id.playerImageViewText);
		textButton.setOnClickListener(this);
		infoButton = (Button) findViewById(R.id.playerImageViewInfo);
		infoButton.setOnClickListener(this);
		listButton = (Button) findViewById(R.id.playerImageViewList);
		listButton.setOnClickListener(this);
		timeTextView = (TextView) findViewById(R.id.playerTimeTextView);
		statusView = (TextView) findViewById(R.id.playerStatusTextView);
		stopView = (ImageView) findViewById(R.id.playerImageViewStop);
		stopView.setOnClickListener(this);
		prevsView = (ImageView) findViewById(R.id.playerImageViewPrevious);
		prevsView.setOnClickListener(this);
		startView = (ImageView) findViewById(R.id.playerImageViewStart);
		startView.setOnClickListener(this);
		nextView = (ImageView) findViewById(R.id.playerImageViewNext);
		nextView.setOnClickListener(this);
		tPlayModeView = (ImageView) findViewById(R.id.playerImageViewMode);
		tPlayModeView.setOnClickListener(this);

		playerStatus.setOnTouchListener(this);

		tlcyVolumeBar = (TlcyVolumeBar) this.findViewById(R.id.tlcyVolumeBar);
		tlcyVolumeBar.setOnVolumeListener(this);
		tlcyVolumeBar.setVisibility(TlcyVolumeBar.GONE);
		tlcySeekBar = (TlcySeekBar) findViewById(R.id.tlcySeekBar);
		tlcySeekBar.setOnSeekListener(this);

		// The positive button routes to this class's onClick(DialogInterface, int), which sends
		// message 26; the negative button only closes the dialog.
		dialog = new AlertDialog.Builder(context).setMessage(
				R.string.palyerpopinfo)
				.setPositiveButton(R.string.userOK, this)
				.setNegativeButton(R.string.userCancel, null).create();

		// Inflated once; txtDialog shows it, and the radio group and text-size seek bar below are
		// taken from it.
		LinearLayout txt = (LinearLayout) inflate(context,
				R.layout.playertext, null);
		txtDialog = new AlertDialog.Builder(context).setView(txt)
				.setPositiveButton(R.string.userOK, null).create();

		alertDialog = new AlertDialog.Builder(context)
				.setPositiveButton(R.string.userOK, null).create();

		txtRadioGroup = (RadioGroup) txt.findViewById(R.id.playerTextPosition);
		txtRadioGroup.setOnCheckedChangeListener(this);
		// Pre-checks the radio button that matches the saved gravity; any value other than CENTER
		// or RIGHT checks Left. Checking fires onCheckedChanged, but listItemAdapter is still null
		// here, so the instanceof test there fails and nothing else changes.
		if (Configs.getTxtGravity(context) == Gravity.CENTER) {
			RadioButton rb = (RadioButton) txtRadioGroup
					.findViewById(R.id.playerTextPositionCenter);
			rb.setChecked(true);
		} else if (Configs.getTxtGravity(context) == Gravity.RIGHT) {
			RadioButton rb = (RadioButton) txtRadioGroup
					.findViewById(R.id.playerTextPositionRight);
			rb.setChecked(true);
		} else {
			RadioButton rb = (RadioButton) txtRadioGroup
					.findViewById(R.id.playerTextPositionLeft);
			rb.setChecked(true);
		}
		// The saved gravity and size are applied to the text view directly, because the listeners
		// ignore them while no text adapter exists.
		mainTextView.setGravity(Configs.getTxtGravity(context));
		mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				Configs.getTxtSize(context));
		txtSeekBar = (SeekBar) txt.findViewById(R.id.playerTextSeekBar);
		txtSeekBar.setOnSeekBarChangeListener(this);
		// If setProgress changes the value it calls onProgressChanged, which does nothing yet for
		// the same null-adapter reason.
		txtSeekBar.setProgress(Configs.getTxtSize(context));

		web = (WebView) findViewById(R.id.taobaowebview);
		webSet = web.getSettings();
		webSet.setSavePassword(false);
		webSet.setAllowFileAccess(true);
		webSet.setJavaScriptEnabled(true);
		webSet.setBuiltInZoomControls(true);
		// Every link is loaded inside this same WebView, and returning true tells the WebView the
		// host has handled the navigation.
		web.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					view.loadUrl(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		// Pulls focus to the WebView on touch; returning false leaves the touch to the WebView's
		// own handling.
		web.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v != null) {
					try {
						v.requestFocus();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});

		// Replaces the page's JavaScript alert, confirm and prompt with native dialogs. Each
		// handler returns true and must end with exactly one confirm or cancel on the JsResult,
		// otherwise the page stays blocked. That is why alert and confirm are not cancelable, and
		// why the cancelable prompt also cancels the result on dismissal.
		web.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setTitle("提示对话框");
				b.setMessage(message);
				b.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						});
				b.setCancelable(false);
				b.create();
				b.show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setTitle("选择");
				b.setMessage(message);
				b.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						});
				b.setNeutralButton(android.R.string.cancel,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						});
				b.setCancelable(false);
				b.create();
				b.show();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, final JsPromptResult result) {
				// The prompt layout shows the page message as its title and pre-fills the edit
				// field with the default value; OK returns whatever text the field holds.
				final View v = LayoutInflater.from(context).inflate(
						R.layout.baobei_buy_prom_dialog, null);
				((TextView) v.findViewById(R.id.bpd_title)).setText(message);
				((EditText) v.findViewById(R.id.bpd_content))
						.setText(defaultValue);

				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setTitle("请输入 ");
				b.setView(v);
				b.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String value = ((EditText) v
										.findViewById(R.id.bpd_content))
										.getText().toString();
								result.confirm(value);
							}
						});
				b.setNegativeButton(android.R.string.cancel,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						});
				b.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
				b.create();
				b.show();
				return true;
			}

			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	/* 在加载完列表和文本信息的时候将这个方法通知系统 */
	public void notifyDataSetChanged() {
		listItemAdapter.notifyDataSetChanged();
	}

	/**
	 * 播放控制界面的初始化
	 */
	@Override
	public void init(Handler h, int SWidth, int SHeight) {
		// The header and the control bar each take a tenth of the screen height; for example, 800
		// gives 80 each.
		super.init(h, SWidth, SHeight);
		HeadHeight = ScreenHeight / 10;
		PlayerHeight = ScreenHeight / 10;

		// Creating LinearLayout params here lets the later getLayoutParams casts to
		// LinearLayout.LayoutParams succeed. Their 25-pixel size is overwritten further down.
		stopView.setLayoutParams(new LinearLayout.LayoutParams(25, 25));
		prevsView.setLayoutParams(new LinearLayout.LayoutParams(25, 25));
		startView.setLayoutParams(new LinearLayout.LayoutParams(25, 25));
		nextView.setLayoutParams(new LinearLayout.LayoutParams(25, 25));

		startView.setTag(playStatus.pause);

		filelength = 1;
		downedlength = 0;
		playedlength = 0;
		timelength = 0;
		playedtime = 0;

		tlcySeekBar.init(R.drawable.playerprocessbarbg,
				R.drawable.playerprocessdownload,
				R.drawable.playerprocessfing, ScreenWidth);
		tlcySeekBar.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, tlcySeekBar.getSeekHeight()));

		tlcyVolumeBar.init(R.drawable.volumeempty, R.drawable.volumefull,
				ScreenWidth);
		// The saved volume is restored. The bar is pushed to the right edge by a left margin of
		// the screen width minus the bar width; for example, 480 - 192 gives 288.
		tlcyVolumeBar.setVolume(Configs.getVolume(context));
		android.view.ViewGroup.MarginLayoutParams mParams = new ViewGroup.MarginLayoutParams(
				tlcyVolumeBar.getVolumeWidth(), tlcyVolumeBar.getVolumeHeight());
		mParams.setMargins(ScreenWidth - tlcyVolumeBar.getVolumeWidth(), 0, 0,
				0);
		tlcyVolumeBar.setLayoutParams(new RelativeLayout.LayoutParams(mParams));

		timeTextView.setText(Utils.formatSeconds(playedtime) + "/"
				+ Utils.formatSeconds(timelength));
		timeTextView.invalidate();
		// startView ends up tagged stop with the start image, so the first press sends message 13
		// with arg1 1.
		startView.setTag(playStatus.stop);
		startView.setImageResource(R.drawable.player_start_button);
		startView.invalidate();

		// The screen starts in info mode with list row clicks disabled, the same tag state that
		// buildInfo sets.
		mainView.setOnItemClickListener(null);
		infoButton.setTag("yes"); // 信息的展示列表
		listButton.setTag("no"); // 表示播放的列表
		textButton.setTag("no"); // 表示的是文本的展示列表
		infoButton.invalidate();
		listButton.invalidate();
		textButton.invalidate();
		mainLayout.setBackgroundResource(R.drawable.mainmiddle);

		// A twenty-second of the screen height, but never less than 28. For example, 480 gives 21,
		// which is raised to 28, and 800 gives 36.
		ProcessStatusHeight = ScreenHeight / 22;
		ProcessStatusHeight = ProcessStatusHeight >= 28 ? ProcessStatusHeight
				: 28;
		// Divides before multiplying: 480 / 5 is 96, times 2 is 192.
		volumeWidth = (ScreenWidth / 5) * 2; // 音量条的宽度

		// For example, 800 - 80 - 20 gives 700. setheadHeight may then replace the 20 for a few
		// exact resolutions.
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, ScreenHeight - PlayerHeight - 20));
		mainLayout1.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, HeadHeight));

		// The six header buttons are each HeadHeight tall and a sixth of the screen width.
		tBackToMain.getLayoutParams().height = HeadHeight;
		tBackToMain.getLayoutParams().width = ScreenWidth / 6;

		tBookMarksView.getLayoutParams().height = HeadHeight;
		tBookMarksView.getLayoutParams().width = ScreenWidth / 6;

		listButton.getLayoutParams().height = HeadHeight;
		listButton.getLayoutParams().width = ScreenWidth / 6;
		textButton.getLayoutParams().height = HeadHeight;
		textButton.getLayoutParams().width = ScreenWidth / 6;
		infoButton.getLayoutParams().height = HeadHeight;
		infoButton.getLayoutParams().width = ScreenWidth / 6;
		tPlayMuteView.getLayoutParams().height = HeadHeight;
		tPlayMuteView.getLayoutParams().width = ScreenWidth / 6;

		mainLayout.setPadding(0, 5, 0, 5);
		// The content area is what is left after the header, the control bar, the status strip and
		// a 20-pixel margin; for example, 800 - 80 - 80 - 36 - 20 gives 584.
		mainLayoutShow.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, ScreenHeight - HeadHeight
						- PlayerHeight - ProcessStatusHeight - 20));
		playerStatus.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, ProcessStatusHeight + 5));

		LinearLayout.LayoutParams layoutParams = null;
		layoutParams = (android.widget.LinearLayout.LayoutParams) stopView
				.getLayoutParams();

		// Each control button is a square two thirds of PlayerHeight, with a top margin of one
		// sixth to roughly center it. For example, 80 gives 53 wide and a 13 margin.
		layoutParams.height = PlayerHeight * 2 / 3;
		layoutParams.width = PlayerHeight * 2 / 3;
		layoutParams.setMargins(ScreenWidth / 160, PlayerHeight / 6, 0, 0);

		layoutParams = (android.widget.LinearLayout.LayoutParams) prevsView
				.getLayoutParams();
		layoutParams.height = PlayerHeight * 2 / 3;
		layoutParams.width = PlayerHeight * 2 / 3;
		// The width left after the five buttons and a small W/200 reserve is split over the four
		// gaps, while the stop button only gets W/160. For W=480 and buttons 53 wide: (480 - 2 -
		// 265) / 4 is 53, and the stop margin is 3.
		layoutParams
				.setMargins((ScreenWidth - (ScreenWidth / 200) - layoutParams.width * 5) / 4,
						PlayerHeight / 6, 0, 0);

		layoutParams = (android.widget.LinearLayout.LayoutParams) startView
				.getLayoutParams();
		layoutParams.height = PlayerHeight * 2 / 3;
		layoutParams.width = PlayerHeight * 2 / 3;
		layoutParams
				.setMargins((ScreenWidth - (ScreenWidth / 200) - layoutParams.width * 5) / 4,
						PlayerHeight / 6, 0, 0);

		layoutParams = (android.widget.LinearLayout.LayoutParams) nextView
				.getLayoutParams();
		layoutParams.height = PlayerHeight * 2 / 3;
		layoutParams.width = PlayerHeight * 2 / 3;
		layoutParams
				.setMargins((ScreenWidth - (ScreenWidth / 200) - layoutParams.width * 5) / 4,
						PlayerHeight / 6, 0, 0);

		layoutParams = (android.widget.LinearLayout.LayoutParams) tPlayModeView
				.getLayoutParams();
		layoutParams.height = PlayerHeight * 2 / 3;
		layoutParams.width = PlayerHeight * 2 / 3;
		layoutParams
				.setMargins((ScreenWidth - (ScreenWidth / 200) - layoutParams.width * 5) / 4,
						PlayerHeight / 6, 0, 0);

		playerLayout.getLayoutParams().height = PlayerHeight;
		// onTouch only consumes touches on playerStatus, so touches on this layout return false
		// and keep their default handling.
		playerLayout.setOnTouchListener(this);
		setheadHeight();
	}

	/**
	 * For four exact screen sizes, replaces the 20-pixel margin used by init with 8, 25, 15 or 28,
	 * and drops the extra 5 from the status strip. Every other size keeps init's values. For
	 * example, 480x800 gives a mainLayout of 800 - 80 - 25 = 695.
	 */
	public void setheadHeight() {
		if (ScreenWidth == 240 && ScreenHeight == 320) {
			mainLayout.getLayoutParams().height = ScreenHeight - PlayerHeight
					- 8;
			playerStatus.getLayoutParams().height = ProcessStatusHeight;
			mainLayoutShow.getLayoutParams().height = ScreenHeight - HeadHeight
					- PlayerHeight - ProcessStatusHeight - 8;
		} else if (ScreenWidth == 480 && ScreenHeight == 800) {
			mainLayout.getLayoutParams().height = ScreenHeight - PlayerHeight
					- 25;
			playerStatus.getLayoutParams().height = ProcessStatusHeight;
			mainLayoutShow.getLayoutParams().height = ScreenHeight - HeadHeight
					- PlayerHeight - ProcessStatusHeight - 25;
		} else if (ScreenWidth == 320 && ScreenHeight == 480) {
			mainLayout.getLayoutParams().height = ScreenHeight - PlayerHeight
					- 15;
			playerStatus.getLayoutParams().height = ProcessStatusHeight;
			mainLayoutShow.getLayoutParams().height = ScreenHeight - HeadHeight
					- PlayerHeight - ProcessStatusHeight - 15;
		} else if (ScreenWidth == 480 && ScreenHeight == 854) {
			mainLayout.getLayoutParams().height = ScreenHeight - PlayerHeight
					- 28;
			playerStatus.getLayoutParams().height = ProcessStatusHeight;
			mainLayoutShow.getLayoutParams().height = ScreenHeight - HeadHeight
					- PlayerHeight - ProcessStatusHeight - 28;
		}

	}

	/**
	 * 控制界面按钮的点击处理事件
	 */
	@Override
	public void onClicked(View v) {
		// Presses within one second of the last accepted one are dropped; Math.abs also blocks
		// when the clock reads up to a second earlier than the stored time.
		if (Math.abs(System.currentTimeMillis() - lastClickTime) < 1000) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		// Any button other than the volume button hides an open volume bar.
		if (v.getId() != R.id.playerImageViewVolume
				&& tlcyVolumeBar.getVisibility() == View.VISIBLE) {
			tlcyVolumeBar.setVisibility(TlcyVolumeBar.GONE);
		}
		LogInfo.LogOut("onClicked--onClickedon--Clickedon--Clicked");
		switch (v.getId()) {
		// Plain buttons map to message codes: back 1, bookmark 2, list 3, text 4, stop 11,
		// previous 12, next 14 and mode 15. Acting on them is left to the handler.
		case R.id.playerImageViewBack:
			handler.sendEmptyMessage(1);
			break;
		case R.id.playerImageViewBookmark:
			handler.sendEmptyMessage(2);

			break;
		case R.id.playerImageViewList:// 播放列表
			handler.sendEmptyMessage(3);
			break;
		case R.id.playerImageViewText: // 单独的文本显示界面
			handler.sendEmptyMessage(4);
			break;
		// Needs a network. Before the check-in flag is set, EnterBaobei checks the user in the
		// background and then makes the same choice made here. With baobei == 1, it sends 5 if the
		// web page is already showing or the model type is 0; otherwise it shows the web page. So
		// pressing again while the page shows sends 5.
		case R.id.playerImageViewInfo: // 宝贝详情
			if (Utils.isNetworkValidate()) {
				if (Configs.isCheckin == false) {
					EnterBaobei enb = new EnterBaobei();
					enb.execute();
				} else {
					if (Configs.baobei == 1) {// 判断baobei是否为1
						if (web.getVisibility() == View.VISIBLE
								&& mainScrollView.getVisibility() == View.VISIBLE) {
							handler.sendEmptyMessage(5);
						} else if (Application.playManager.model.type == 0) {
							// 当前播放的不是淘宝宝贝批次
							handler.sendEmptyMessage(5);
						} else {// 显示淘宝宝贝界面
							getWeb();
						}
					} else {
						showAlert("此功能暂不能使用");
					}
				}
			} else {
				Toast.makeText(context, "网络不可用,请检查您的网络设置!",
						Toast.LENGTH_LONG).show();
			}
			break;

		// This button does not toggle the volume bar. It runs the poster check, directly or
		// through EnterGuang, and sends message 6 when Configs.poster is 1.
		case R.id.playerImageViewVolume:
			if (Utils.isNetworkValidate()) {
				if (Configs.isCheckin == false) {
					EnterGuang eng = new EnterGuang();
					eng.execute();
				} else {
					if (Configs.poster == 1) {
						handler.sendEmptyMessage(6);
					} else {
						showAlert("此功能暂不能使用");
					}
				}
			} else {
				Toast.makeText(context, "网络不可用,请检查您的网络设置!",
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.playerImageViewStop:
			handler.sendEmptyMessage(11);
			break;

		case R.id.playerImageViewPrevious:
			handler.sendEmptyMessage(12);
			break;
		case R.id.playerImageViewStart:
			// arg1 carries what the button is tagged with when pressed: 0 for playing, 1 for stop,
			// and 2 for anything else, which in practice is pause.
			if (startView.getTag().equals(playStatus.playing)) {
				handler.sendMessage(handler.obtainMessage(13, 0, 0));
			} else if (startView.getTag().equals(playStatus.stop)) {
				handler.sendMessage(handler.obtainMessage(13, 1, 0));
			} else {
				handler.sendMessage(handler.obtainMessage(13, 2, 0));
			}
			break;
		case R.id.playerImageViewNext:
			handler.sendEmptyMessage(14);
			break;
		case R.id.playerImageViewMode:
			handler.sendEmptyMessage(15);
			break;
		default:
			// do nothing.
		}
	}

	/** 处理触摸屏事件 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only touches on the status strip go to the seek bar and are consumed; all others return
		// false.
		boolean handled = false;
		if (v == playerStatus) {
			tlcySeekBar.onTouchEvent(event);
			handled = true;
		}
		return handled;
	}

	/**
	 * 以文本形式构建信息的显示方式
	 */
	public void buildInfo(PlayModel model) {
		mainView.setOnItemClickListener(null);
		infoButton.setTag("yes"); // 信息的展示列表
		listButton.setTag("no"); // 表示播放的列表
		textButton.setTag("no"); // 表示的是文本的展示列表
		infoButton.invalidate();
		listButton.invalidate();
		textButton.invalidate();
		// The adapter is created with true, used only to fetch its text, and never attached to the
		// list, which stays hidden.
		listItemAdapter = new PlayAdapterText(context, model, true);
		mainView.setVisibility(View.GONE);
		mainScrollView.setVisibility(View.VISIBLE);
		mainTextView
				.setText(((PlayAdapterText) listItemAdapter).getTxt());
	}

	/**
	 * 以普通文本形式构建换行显示各行歌词的显示方式
	 */
	public void buildText(PlayModel model) {
		mainTextView.setVisibility(View.VISIBLE);
		mainTextView.invalidate();
		if (web != null) {
			web.setVisibility(View.GONE);
		}
		// When text mode is already active, a second press opens the text-settings dialog instead
		// of rebuilding. Visibility of the text and web views has already been set above, even on
		// this path.
		if (textButton.getTag().toString().equals("yes")) {
			if (!txtDialog.isShowing())
				txtDialog.show();
			return;
		}
		mainView.setOnItemClickListener(null);
		infoButton.setTag("no");
		listButton.setTag("no");
		textButton.setTag("yes");
		infoButton.invalidate();
		listButton.invalidate();
		textButton.invalidate();
		// Built with false for line-by-line text. Its time map drives onPlaying's row focus, and
		// resetting lastPlayedTime makes the next tick look it up again.
		listItemAdapter = new PlayAdapterText(context, model, false);
		timePosition = ((PlayAdapterText) listItemAdapter).getTimePostion();
		lastPlayedTime = 0;
		LogInfo.LogOut("PlayAdapterText txt="
				+ ((PlayAdapterText) listItemAdapter).getTxt());

		// Shows a waiting message while state is 1. If the adapter has no plain text, it fills the
		// list with timed rows. Otherwise the plain text goes into the scroll view.
		if (state == 1) {
			mainView.setVisibility(View.GONE);
			mainScrollView.setVisibility(View.VISIBLE);
			mainTextView.setText(R.string.userTipWaiting);
		} else if (((PlayAdapterText) listItemAdapter).getTxt() == null) {
			mainView.setAdapter(listItemAdapter);
			mainView.setVisibility(View.VISIBLE);
			mainScrollView.setVisibility(View.GONE);
		} else {
			mainView.setVisibility(View.GONE);
			mainScrollView.setVisibility(View.VISIBLE);
			mainTextView
					.setText(((PlayAdapterText) listItemAdapter).getTxt());
		}

	}

	/**
	 * 构建播放列表
	 */
	public void buildList(ArrayList<PlayModel> l) {
		// List mode is the only mode that turns on row clicks, so onItemClick only fires for
		// playlist rows.
		mainView.setOnItemClickListener(this);
		infoButton.setTag("no");
		listButton.setTag("yes");
		textButton.setTag("no");
		infoButton.invalidate();
		listButton.invalidate();
		textButton.invalidate();
		listItemAdapter = new PlayAdapterList(context, l);
		mainView.setAdapter(listItemAdapter);
		mainView.setVisibility(View.VISIBLE);
		mainScrollView.setVisibility(View.GONE);
	}

	/**
	 * 刷新播放界面
	 */
	public void refreshDC() {
		// The casts assume a PlayAdapterText whenever the text or info tag reads "yes". A
		// ClassCastException, or any other exception, is caught below and only printed.
		try {
			if (listItemAdapter != null) {
				listItemAdapter.notifyDataSetChanged();
				// In text mode, timed rows get their time map reloaded and the sync reset, while
				// plain text clears the text view.
				if (textButton.getTag().toString().equals("yes")) {
					if (((PlayAdapterText) listItemAdapter).getTxt() == null) {
						timePosition = ((PlayAdapterText) listItemAdapter)
								.getTimePostion();
						lastPlayedTime = 0;
					} else {
						mainTextView.setText("");
					}
				}
				if (infoButton.getTag().toString().equals("yes")) {
					mainTextView.setText(((PlayAdapterText) listItemAdapter)
							.getTxt());

				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 播放准备时显示等待提示
	 */
	public void onPrePlay() {
		// 启动了文本显示
		if (textButton.getTag().toString().equals("yes")) {
			mainView.setVisibility(View.GONE);
			mainScrollView.setVisibility(View.VISIBLE);
			mainTextView.setText(R.string.userTipWaiting);
		}
	}

	/**
	 * 不支持试听时清空文本
	 */
	public void onProbation() {
		// Same rule as onPrePlay, except that the text view is emptied.
		if (textButton.getTag().toString().equals("yes")) {
			mainView.setVisibility(View.GONE);
			mainScrollView.setVisibility(View.VISIBLE);
			mainTextView.setText("");
		}
	}

	/**
	 * 开始播放时显示文本或歌词列表
	 */
	public void onStartPlay() {
		// Plain text goes into the scroll view. Otherwise the timed rows are attached to the list
		// and the sync state is reset, as in buildText.
		if (textButton.getTag().toString().equals("yes")) {
			if (((PlayAdapterText) listItemAdapter).getTxt() != null) {
				mainTextView.setText(((PlayAdapterText) listItemAdapter)
						.getTxt());
				mainView.setVisibility(View.GONE);
				mainScrollView.setVisibility(View.VISIBLE);
			} else {
				timePosition = ((PlayAdapterText) listItemAdapter)
						.getTimePostion();
				lastPlayedTime = 0;
				mainView.setVisibility(View.VISIBLE);
				mainScrollView.setVisibility(View.GONE);
				mainView.setAdapter(listItemAdapter);
			}
		}
	}

	/*
	 * 当切换歌曲的时候需要调用这个方法使得当前播放项获得焦点
	 */
	public void setFocus(int playIndex) {
		// Only acts in list mode. The adapter's focus is set before the bounds check. When the
		// index is below the row count, the list scrolls so the row sits four rows down: index 10
		// selects 6, and any index up to 4 selects 0.
		if (listButton.getTag().equals("yes")) {
			((PlayAdapterList) mainView.getAdapter()).setFocus(playIndex);
			if (((PlayAdapterList) mainView.getAdapter()).getCount() > playIndex) {

				if (playIndex > 4)
					mainView.setSelection(playIndex - 4);
				else
					mainView.setSelection(0);
			}
		}
	}

	/**
	 * Toggles the volume bar between shown and gone.
	 */
	public void showVolumeBar() {
		if (tlcyVolumeBar.getVisibility() == android.view.View.VISIBLE) {
			tlcyVolumeBar.setVisibility(TlcyVolumeBar.GONE);
		} else {
			tlcyVolumeBar.setVisibility(TlcyVolumeBar.VISIBLE);
		}
	}

	public void disVolumeBar() {
		tlcyVolumeBar.setVisibility(android.view.View.GONE);
	}

	public void changeStartViewToPause() {
		// Tag and image change together, and onClicked reads only the tag.
		startView.setTag(playStatus.pause);
		startView.setImageResource(R.drawable.player_pause_button);
	}

	public void changeStartViewToContinue() {
		startView.setTag(playStatus.playing);
		startView.setImageResource(R.drawable.player_start_button);
	}

	public void changeStartViewToStop() {
		startView.setTag(playStatus.stop);
		startView.setImageResource(R.drawable.player_start_button);
	}

	public void changePlayMode(int m) {
		// 0 shows one mode image; any other value shows the other.
		if (m == 0)
			tPlayModeView.setImageResource(R.drawable.playermodel1);
		else
			tPlayModeView.setImageResource(R.drawable.playermodel2);
	}

	public void changeVolumeMute(float v) {
		// Exact float compare: only 0.0f shows the muted background, and even a tiny nonzero
		// volume shows the other one.
		if (v == 0.0f)
			tPlayMuteView.setBackgroundResource(R.drawable.player_button_2);
		else
			tPlayMuteView.setBackgroundResource(R.drawable.player_button_1);
	}

	public int getState() {

		return state;
	}

	/**
	 * Writes the text only on a change; i must be a valid index into R.array.playStatus.
	 */
	public void setPlayStatus(int i) {
		if (this.state != i) {
			this.state = i;
			statusView.setText(context.getResources().getStringArray(
					R.array.playStatus)[i]);
			statusView.invalidate();
		}
	}

	/** 清空文本显示区域 */
	public void TextViewSettext() {
		mainTextView.setText("");
	}

	/** 关闭等待窗口 */
	public void disWaiting() {
		if (waiting != null) {
			if (waiting.isShowing()) {
				waiting.dismiss();
			}
		}
	}

	public void setSeekable(boolean isSeekable) {
		tlcySeekBar.setIsCanSeek(isSeekable);
	}

	/** 更新播放时间 */
	public void onPlaying(int pos, int dur) {
		// Both values go straight to Utils.formatSeconds. The bar percent uses integer math: pos
		// 45 and dur 180 give 25. A dur of 0 or less shows zeros.
		try {
			if (dur > 0) {
				timeTextView.setText(Utils.formatSeconds(pos) + "/"
						+ Utils.formatSeconds(dur));
				tlcySeekBar.onPlaying(pos * 100 / dur);
			} else {
				timeTextView.setText("00:00/00:00");
				tlcySeekBar.onPlaying(0);
			}
			playedtime = pos;
			// Lyric sync runs in text mode with the list visible, skipping a position exactly one
			// below the last one handled. For an exact map hit, that row is focused; if the row is
			// above 5, the list scrolls to row - 5. For example, row 12 selects 7.
			if (textButton.getTag().toString().equals("yes")
					&& playedtime - lastPlayedTime != -1) {
				if (mainView.getVisibility() == View.VISIBLE) {
					lastPlayedTime = playedtime;
					if (timePosition
							.containsKey(String.valueOf(playedtime))) {
						((PlayAdapterText) mainView.getAdapter())
								.setFocus(Integer.parseInt(timePosition
										.get(String.valueOf(playedtime))));

						if (Integer.parseInt(timePosition.get(String
								.valueOf(playedtime))) > 5) {
							mainView.setSelection(Integer
									.parseInt(timePosition.get(String
											.valueOf(playedtime))) - 5);
						}
					}
				}

			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

	}

	public void showPlayConfirm(int pos, String title) {
		// Calls are ignored while the dialog shows, so a second request cannot overwrite
		// selectPostion before the first one is answered.
		if (!dialog.isShowing()) {
			selectPostion = pos;
			dialog.setTitle(title);
			dialog.show();
		}
	}

	@Override
	public void onSeek(int per) {
		LogInfo.LogOut("per=" + per);
		// The seek percent travels as arg1 of message 16.
		handler.sendMessage(handler.obtainMessage(16, per, 0));
	}

	@Override
	public void onVolume(float volume) {
		// The volume travels as a String in obj: message 17 while the bar moves, and 18 (below) to
		// save it.
		handler.sendMessage(handler.obtainMessage(17, String.valueOf(volume)));
	}

	@Override
	public void onSaveVolume(float volume) {
		handler.sendMessage(handler.obtainMessage(18, String.valueOf(volume)));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Uses the same one-second gate as onClicked. notAnimition must also allow the click, and
		// the id is cut to an int for arg2.
		if (Math.abs(System.currentTimeMillis() - lastClickTime) < 1000) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		if (notAnimition()) {
			handler.sendMessage(handler.obtainMessage(19, position, (int) id));
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Sends message 11, the same message the stop button sends.
		handler.sendEmptyMessage(11);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Reached from the play-confirm dialog's positive button; it forwards the row saved by
		// showPlayConfirm.
		handler.sendMessage(handler.obtainMessage(26, selectPostion, 0));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The progress value is used directly as the size in sp, and only while a text adapter is
		// active.
		if (listItemAdapter instanceof PlayAdapterText) {
			mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress);
			((PlayAdapterText) listItemAdapter).setTextSize(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Updates the gravity of both the plain text view and the timed rows, and only while a
		// text adapter is active.
		if (listItemAdapter instanceof PlayAdapterText) {
			if (checkedId == R.id.playerTextPositionLeft) {
				mainTextView.setGravity(Gravity.LEFT);
				((PlayAdapterText) listItemAdapter)
						.setGravity(Gravity.LEFT);
			} else if (checkedId == R.id.playerTextPositionCenter) {
				mainTextView.setGravity(Gravity.CENTER);
				((PlayAdapterText) listItemAdapter)
						.setGravity(Gravity.CENTER);
			} else if (checkedId == R.id.playerTextPositionRight) {
				mainTextView.setGravity(Gravity.RIGHT);
				((PlayAdapterText) listItemAdapter)
						.setGravity(Gravity.RIGHT);
			}
		}
	}

	/**
	 * One dialog is reused, and each call replaces its message.
	 */
	public void showAlert(String msg) {
		alertDialog.setMessage(msg);
		alertDialog.show();
	}

	/**
	 * Checks the user off the UI thread. Exceptions are only printed, so onPostExecute always runs
	 * and decides on whatever Configs.baobei then holds.
	 */
	public class EnterBaobei extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			showWaitDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				Application.userManager.checkUser();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The spinner from showWaitDialog is dismissed before the decision, which mirrors the
			// branch in onClicked.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if (Configs.baobei == 1) {// 判断baobei是否为1
				if (web.getVisibility() == View.VISIBLE
						&& mainScrollView.getVisibility() == View.VISIBLE) {
					handler.sendEmptyMessage(5);
				} else if (Application.playManager.model.type == 0) {
					// type==0 表示非淘宝批次
					handler.sendEmptyMessage(5);
				} else {// 显示淘宝宝贝界面
					getWeb();
				}
			} else {
				showAlert("此功能暂不能使用");
			}
		}

	}

	/**
	 * Same pattern as EnterBaobei, but it decides on Configs.poster and sends message 6.
	 */
	public class EnterGuang extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			showWaitDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				Application.userManager.checkUser();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if (Configs.poster == 1) {
				handler.sendEmptyMessage(6);
			} else {
				showAlert("此功能暂不能使用");
			}
		}
	}

	/**
	 * Does nothing when the WebView is missing.
	 */
	public void loadBaobeiBuyurl(String url) {
		if (web != null)
			web.loadUrl(url);
	}

	/**
	 * Shows the web page inside the scroll view and hides the list and the text. Clearing the list
	 * and text tags stops the text-mode branches in onPlaying, refreshDC and onStartPlay.
	 * infoButton's tag is left unchanged.
	 */
	public WebView getWeb() {
		mainScrollView.setVisibility(View.VISIBLE);
		web.setVisibility(View.VISIBLE);
		listButton.setTag("no"); // 不表示成歌词和列表界面
		textButton.setTag("no");
		mainTextView.setTag("no");
		mainView.setVisibility(View.GONE);
		mainTextView.setVisibility(View.GONE);
		return web;
	}

	public void showWaitDialog() {
		// Created on first use and reused afterwards; EnterBaobei and EnterGuang dismiss it.
		if (pd == null) {
			pd = new ProgressDialog(context);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setIndeterminate(false);
			pd.setMessage("正在请求数据.....");
			pd.setMax(1000);
			pd.setProgress(1);
		}
		pd.show();
	}

	/**
	 * Marks text mode active without rebuilding the adapter, so the next buildText call opens the
	 * settings dialog instead of rebuilding.
	 */
	public void setMainTextView() {
		mainTextView.setVisibility(View.VISIBLE);
		listButton.setTag("no");
		textButton.setTag("yes");
		textButton.invalidate();
		if (web != null) {
			web.setVisibility(View.GONE);
		}
	}
}
