/*
 * Shows a list of catalogue entries (OnlineModel rows cast to CategoryModel) in one of three row
 * modes held in flag: 0 for the top list with thumbnails or keyword-search results, 1 for a plain
 * column list, and 5 for a selection mode with checkboxes and a bottom bar. Clicks and finished
 * loads become Messages whose arg1 code (1, 3, 4, 5, 10, 11, 14, 15) is sent to the Handler passed
 * to init, which reacts to them. CategoryIn and BookSearchIn fetch lists into the static dataTemp
 * and datasearchTemp. GetDetailBitMaps and GetSearchBookDetailBitMaps download thumbnails into
 * CategoryManager.CategoryImageTable and post arg1 14 after each row so the adapter can redraw.
 * Static flags in CategoryManager and here (search_init_flag, getbitmp_flag, getbookbitmp_flag,
 * BookSearchFlag), plus the static progressDialog, are shared across instances and tasks.
 * init(Handler, ...) must run before init(int), because init(int) reuses the layout, headlayout
 * and bottomlayout it built.
 */
package com.ralnenix.dc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.OAuth;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;
import com.ralnenix.manager.CategoryManager;
import com.ralnenix.manager.SinaweiboManager;
import com.ralnenix.model.CategoryModel;
import com.ralnenix.model.OnlineModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable so an instance can be stored in a Message bundle under "categoryDC" in onItemClick;
 * it is also the cancel listener for its dialogs and the item-click listener for its list.
 */
public class CategoryDC extends BaseDC implements AdapterView.OnItemClickListener,
		Serializable, DialogInterface.OnCancelListener {
	private static final long serialVersionUID = 1L;
	private Button backButton = null;
	private Button homeButton = null;

	/**
	 * Adapter over data; init(int) replaces it with a fresh instance.
	 */
	public MyAdapter myAdapter = null;
	private ListView listView = null;

	private LinearLayout layout = null;
	private LinearLayout itemlayout = null;
	private CategoryManager categoryManager = null;

	/**
	 * Parent model of the current rows, taken from data.get(0).parent by the download and
	 * favorite-selection handlers and read later by their dialog callbacks; getView also assigns
	 * it each row it binds.
	 */
	private CategoryModel cm = null;
	/**
	 * Parent captured by the favorite-whole-column button and sent when its dialog is confirmed.
	 */
	private CategoryModel fcm = null;
	private CategoryModel itemModel = null;
	/**
	 * Rows backing the adapter, indexed by position everywhere; setData and setbooksearchData
	 * refill this same list instead of replacing it.
	 */
	private List<OnlineModel> data = null;
	/**
	 * Shallow copy of data built by the favorite-selection button; its elements are the same model
	 * objects as in data.
	 */
	private List<OnlineModel> tempdata = new ArrayList<OnlineModel>();
	private List<OnlineModel> fdata = null;

	public List<OnlineModel> models = null;
	/**
	 * Category rows parsed by CategoryIn or by the local-parse thread in CategoryInformation, read
	 * by the handler after arg1 10.
	 */
	public static List<OnlineModel> dataTemp = null;
	/**
	 * Search rows parsed by BookSearchIn; cleared before each search and by SearchbitmapsStop.
	 */
	public static List<OnlineModel> datasearchTemp = null;

	/**
	 * Column list returned by getColumnList for a clicked item; written on the background thread
	 * in onItemClick.
	 */
	private List<OnlineModel> fsharedata = new ArrayList<OnlineModel>();
	
	/**
	 * Parent of the listed rows, saved when the share button is pressed so the share screen can
	 * read it.
	 */
	public static CategoryModel fsharecm = null;

	/**
	 * List handed to the thumbnail tasks; their loops read rows by index from data, not from this
	 * parameter.
	 */
	private List<OnlineModel> bmpdata = new ArrayList<OnlineModel>();
	private TextView titleText = null;
	private TextView columnname = null;
	private TextView programname = null;
	private Button allSelButton = null;
	private Button noSelButton = null;
	private Button downloadSelButton = null;
	private Button shareButton = null;
	private Button favoriteButton = null;
	private Button favoriteSelButton = null;
	private Context context;
	private AlertDialog.Builder builder=null;
    /**
     * True while keyword-search results are shown; in mode 0 it switches rows to the item1 layout
     * without a thumbnail.
     */
    public static Boolean BookSearchFlag = false;
    /**
     * Set to false when a thumbnail task is started and to true when a task ends with "success".
     */
    public boolean bitmaps_refsh_flag = false; 
    
    public boolean loadSuccess = false; 
    public ProgressBar progressBar=null;
    /**
     * Row mode: 0, 1 or 5 as described for the class; getView and onClicked branch on it.
     */
    public int flag = 0;
    public static OAuth auth = new OAuth();
    /**
     * Stop flag shared by both thumbnail tasks of this instance; each task's stop() sets it and
     * each task's onPreExecute clears it.
     */
    private Boolean BookSearchStopFlag = false;
    
	/**
	 * One dialog shared by all instances and both fetch tasks; progressDismiss and the tasks
	 * dismiss whichever dialog was stored last.
	 */
	public static ProgressDialog progressDialog ;
	public static String CallBackUrl = "myapp://Application.application";
	LinearLayout headlayout = null;
	LinearLayout topLayout2;
	LinearLayout bottomlayout = null;
	LinearLayout centerlayout = null;
	/**
	 * Running category thumbnail task, stopped and replaced by getBitMapsForDetail.
	 */
	public GetDetailBitMaps getBitMaps;
	/**
	 * Search thumbnail task; created at construction so SearchbitmapsStop finds a non-null value
	 * even before any search.
	 */
	public GetSearchBookDetailBitMaps SearchgetBitMaps = new GetSearchBookDetailBitMaps();
	LinearLayout bottomLayout;
	LinearLayout headLayout;
	private TextView resultView = null;
	
	/**
	 * Child screen built for a clicked item and passed on in the Message.
	 */
	private CategoryDC categoryDC = null;

	/**
	 * Heights in pixels filled by setAdjust and used by setlistViewHeight's fallback branch.
	 */
	int HeadHeight;
	int HeadHeight2;
	int BottomHeight;

	public CategoryDC(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Builds the view tree for mode 0 or mode 1 and attaches it to this view group; the handler
	 * receives all messages sent later. For a flag other than 0 or 1, neither branch assigns
	 * layout.
	 */
	public void init(Handler handler, Context context, int flag,
			CategoryManager categoryManager, String title) {
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		this.handler = handler;
		this.categoryManager = categoryManager;
		this.flag = flag;
		LogInfo.LogOut("categoryhandler init flag=" + flag);
		switch (flag) {
		case 0:
			Log.i("categoryhandler init name=",title);
			layout = (LinearLayout) inflater.inflate(R.layout.category, null);
			progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
			resultView = (TextView) layout.findViewById(R.id.result);
			// In mode 0 the progress bar and result text are detached at once, so
			// ProgressBarVisible and showErrorResult change views that are no longer on screen.
			layout.removeView(progressBar);
			layout.removeView(resultView);
			
			itemlayout = (LinearLayout) inflater.inflate(R.layout.item, null);
			programname = (TextView) itemlayout.findViewById(R.id.title);
			// Title takes four fifths of the screen width, e.g. 480 px wide gives 384 px.
			programname.getLayoutParams().width = ScreenWidth * 4 / 5;
			headLayout = (LinearLayout) layout.findViewById(R.id.head);
			// Header height is 4/30 of the screen height minus 2, in integer arithmetic, e.g. 800
			// px gives 3200/30 = 106, then 104.
			headLayout.getLayoutParams().height = ScreenHeight * 4 / 30 - 2;

			titleText = (TextView) layout.findViewById(R.id.title);
			// The title view's initial text serves as a format pattern, filled here with a string
			// resource.
			titleText.setText(String.format(titleText.getText().toString(),
					context.getString(R.string.tlts)));

			backButton = (Button) layout.findViewById(R.id.back);
			backButton.setFocusable(false);
			listView = (ListView) layout.findViewById(R.id.listview);
			
			homeButton = (Button) layout.findViewById(R.id.home);
			// Home shows the home_button background only while the search screen has not been
			// initialised; otherwise the layout's own background stays.
			if (CategoryManager.search_init_flag == false){
				homeButton.setBackgroundResource(R.drawable.home_button);
			}
			
			homeButton.setFocusable(false);
			homeButton.setOnClickListener(this);

			backButton.setOnClickListener(this);
			listView.setOnItemClickListener(this);
			listView.setFocusable(false);
			myAdapter = new MyAdapter(context);
			listView.setAdapter(myAdapter);
			setAdjust();

			break;
		case 1:
			layout = (LinearLayout) inflater.inflate(R.layout.category, null);
			progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
			resultView = (TextView) layout.findViewById(R.id.result);
			titleText = (TextView) layout.findViewById(R.id.title);
			headLayout = (LinearLayout) layout.findViewById(R.id.head);
			headLayout.getLayoutParams().height = ScreenHeight * 4 / 30 - 2;
			titleText.setText(String.format(titleText.getText().toString(), title));
			
			// Long titles get a smaller font: 150 divided by the length in integer steps, e.g. 6
			// characters give 25 and 10 give 15; titles of five or fewer keep the layout size.
			if (title.length() > 5) {
				titleText.setTextSize(150 / title.length());
			}
			itemlayout = (LinearLayout) inflater.inflate(R.layout.item, null);
			// In mode 1 the first child of the item layout is dropped.
			itemlayout.removeViewAt(0);
			programname = (TextView) itemlayout.findViewById(R.id.title);
			programname.getLayoutParams().width = ScreenWidth * 4 / 5;
			backButton = (Button) layout.findViewById(R.id.back);
			listView = (ListView) layout.findViewById(R.id.listview);
			homeButton = (Button) layout.findViewById(R.id.home);
			homeButton.setBackgroundResource(R.drawable.home_1);
			backButton.setFocusable(false);
			homeButton.setFocusable(false);
			homeButton.setOnClickListener(this);
			backButton.setOnClickListener(this);
			listView.setOnItemClickListener(this);
			// Child 1 of the screen is hidden here; init(5) makes it visible and init with any
			// other value removes it.
			layout.getChildAt(1).setVisibility(View.INVISIBLE);

			headlayout = (LinearLayout) layout.findViewById(R.id.center);
			// The bottom bar is inflated on its own and only attached to the screen by init(5);
			// its buttons are wired now so they work once it is added.
			bottomlayout = (LinearLayout) inflater.inflate(R.layout.bottom,
					null);
			columnname = (TextView) headlayout.findViewById(R.id.columnname);
			allSelButton = (Button) bottomlayout.findViewById(R.id.allSel);
			noSelButton = (Button) bottomlayout.findViewById(R.id.noSel);
			downloadSelButton = (Button) bottomlayout
					.findViewById(R.id.downloadSel);
			shareButton = (Button) bottomlayout.findViewById(R.id.sinashare);
			favoriteButton = (Button) headlayout
					.findViewById(R.id.favoritebutton);
			favoriteSelButton = (Button) bottomlayout
					.findViewById(R.id.favoriteSel);
			

			homeButton.setOnClickListener(this);
			favoriteSelButton.setOnClickListener(this);
			allSelButton.setOnClickListener(this);
			noSelButton.setOnClickListener(this);
			downloadSelButton.setOnClickListener(this);
			shareButton.setOnClickListener(this);
			favoriteButton.setOnClickListener(this);
			backButton.setOnClickListener(this);
			listView.setOnItemClickListener(this);
			// Formats the title view's current text, which already had the title substituted
			// above, and shows the result both as the screen title and as the column name.
			String columnTitle = String
					.format(titleText.getText().toString(), title);
			titleText.setText(columnTitle);
			columnname.setText(columnTitle);
			
			setAdjust();
			listView.setFocusable(false);
			break;

		default:
			break;
		}
		// Fills the parent in both directions before being added to this view group.
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		
		addView(layout);
	}

	/**
	 * Example for an 800 px tall screen: header 3200/30 = 106, second header 8000/50 = 160, bottom
	 * bar 2400/30 = 80.
	 */
	private void setAdjust() {
		HeadHeight = ScreenHeight * 4 / 30;
		HeadHeight2 = ScreenHeight * 10 / 50;
		BottomHeight = ScreenHeight * 3 / 30;
	}

	/**
	 * Switches mode after init(Handler, ...) has run. For 5 it shows child 1, resizes the list at
	 * child 3 and attaches the bottom bar at index 4, so the earlier build must have used flag 1
	 * to supply headlayout and bottomlayout. Any other value removes whatever is at index 1, so
	 * each such call removes one more child. All check marks are cleared and a new adapter is
	 * installed.
	 */
	public void init(int flag) {
		this.flag = flag;
		LinearLayout.LayoutParams listViewparams = null;
		Log.i("getChildAt init flag=", flag + ""); 
		if (flag == 5) {
			layout.getChildAt(1).setVisibility(View.VISIBLE);
			listView = (ListView) layout.getChildAt(3);
			listViewparams = (LinearLayout.LayoutParams) listView.getLayoutParams();
			listViewparams.setMargins(0, 0, 0, 0);
			setlistViewHeight();
			// Takes the list out and puts it back at index 3 so the bottom bar added next lands at
			// index 4, after it.
			layout.removeViewAt(3);
			layout.addView(listView, 3);
			layout.addView(bottomlayout, 4);

		} else {
			layout.removeViewAt(1);
		}
		myAdapter = new MyAdapter(context);
		// Row check marks are reset so selection mode starts empty.
		if(data != null && data.size() > 0 ){
			for (int i = 0; i < data.size(); i++) {
					((CategoryModel) data.get(i)).checked = false;
			}
		myAdapter.notifyDataSetChanged();
		}
		listView.setAdapter(myAdapter);
	}
	
	/**
	 * Six listed resolutions get fixed pixel heights, two of them with a taller header. Any other
	 * screen uses the remaining space, e.g. 720x1280: 1280 - 170 - 128 - 256 = 726. The fallback
	 * depends on setAdjust having run first.
	 */
	public void setlistViewHeight(){
		if(ScreenWidth == 320 && ScreenHeight == 427){
			listView.getLayoutParams().height = 235;			
		}else if(ScreenWidth == 240 && ScreenHeight == 320){
			listView.getLayoutParams().height = 190;
			// Header for 240x320 becomes 1280/30 = 42 plus 10, giving 52.
			headlayout.getLayoutParams().height = ScreenHeight * 4 / 30 + 10;
		}else if(ScreenWidth == 480 && ScreenHeight == 800){
			listView.getLayoutParams().height = 480;
			
		}else if(ScreenWidth == 320 && ScreenHeight == 480){
			listView.getLayoutParams().height = 280;
			
		}else if(ScreenWidth == 480 && ScreenHeight == 854){
			headlayout.getLayoutParams().height = ScreenHeight * 4 / 30 + 10;	
			listView.getLayoutParams().height = 520;
			
		}else if(ScreenWidth == 240 && ScreenHeight == 400){
			listView.getLayoutParams().height = 240;
			
		}else{
			listView.getLayoutParams().height = ScreenHeight - HeadHeight - BottomHeight - HeadHeight2;
		}
	}

	/**
	 * Dispatches clicks by view id; the Message made here is captured by the dialog callbacks and
	 * sent only when the user confirms.
	 */
	public void onClicked(View v) {
		Message message = new Message();
		switch (v.getId()) {
		case R.id.home:
			LogInfo.LogOut("flag="+flag+"   CategoryManager.search_init_flag = "+CategoryManager.search_init_flag);
			LogInfo.LogOut("R.id.home flag="+flag+"  BookSearchFlag = " + BookSearchFlag);
			// On the top list with search not yet initialised, home opens the search screen
			// through arg1 15 and marks search as shown, without leaving the app.
			if(flag == 0 && CategoryManager.search_init_flag == true){
				Message searchmessage = new Message();
				searchmessage.arg1 = 15;
				handler.sendMessage(searchmessage);
				BookSearchFlag = true;
				LogInfo.LogOut("R.id.home----- flag="+flag+"  BookSearchFlag = " + BookSearchFlag);
				break;
			}
			homeButton.setBackgroundResource(R.drawable.home);
			// Leaving while search results are shown stops their thumbnail task, frees their
			// cached images and re-enables the book thumbnail path for the next search.
			if(BookSearchFlag == true){
				SearchbitmapsStop();
				BookSearchFlag = false;
				CategoryManager.getbookbitmp_flag = true;
			}
			CategoryManager.search_init_flag = true;
			Application.appEngine.quit();
			break;
		case R.id.checkbox:
			// The checkbox tag is the row position set in getView; the click flips that row's
			// checked mark, e.g. false becomes true.
			int positon = (Integer) v.getTag();
			if (((CategoryModel) data.get(positon)).checked) {
				((CategoryModel) data.get(positon)).checked = false;
			} else {
				((CategoryModel) data.get(positon)).checked = true;
			}
			myAdapter.notifyDataSetChanged();
			break;

		case R.id.sinashare:
			// The parent is saved only when the list has rows, so fsharecm keeps its previous
			// value for an empty list.
			if(data.size() > 0 ){
			fsharecm = data.get(0).parent;
			}
			// With a bound user the share screen opens at once; otherwise a non-cancelable dialog
			// offers to bind first and records the choice in Application.sinashare_flag.
			if (Application.user != null) {
				LogInfo.LogOut("user != null-------------------------");
				Application.sinaweiboShareManager.showDC();
			} else {
				LogInfo.LogOut("user == null------------------------");
				builder=new AlertDialog.Builder(context);		
				builder.setMessage(context.getText(R.string.bindcounttip))
					.setCancelable(false)
					.setPositiveButton(context.getString(R.string.userOK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Confirming sets the binding and share flags before starting
									// the binding flow, so code run after binding can tell it came
									// from a share.
									Application.binding_flag = true;
									Application.sinashare_flag =true;
									LogInfo.LogOut("00000000sinashare_flag="+Application.sinashare_flag);
									Application.sinaweiboManager.synToSinaweibo(
											SinaweiboManager.VIEWS_FROM.FROM_SETTING,
											context);
								}
							})
					.setNegativeButton(context.getString(R.string.userCancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Application.sinashare_flag =false;
								}
							});
				builder.show();
			}
			break;

		case R.id.downloadSel:
			// Copies each row's checked mark into check as 1 or 0, e.g. checked [true, false]
			// gives check [1, 0]. data.get(0) requires at least one row.
			boolean downloadisEmpty = true;
			cm = data.get(0).parent;
			for (int i = 0; i < data.size(); i++) {
				if (((CategoryModel) data.get(i)).checked) {
					((CategoryModel) data.get(i)).check = 1;
					downloadisEmpty = false;
				}else{
					((CategoryModel) data.get(i)).check = 0;
				}
			}
			// With nothing checked, only an information dialog is shown and no message is sent.
			if(downloadisEmpty){				
				builder=new AlertDialog.Builder(context);		
				builder.setMessage(context.getString(R.string.downloadempty))
				.setCancelable(true)
				.setPositiveButton(context.getString(R.string.userOK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
							}
						});
			}else{				
				builder=new AlertDialog.Builder(context);		
				builder.setMessage("    " + context.getString(R.string.downloadsuccess))
						.setCancelable(true)
						.setPositiveButton(context.getString(R.string.userOK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// On OK, the parent goes to the handler with arg1 5; then
										// checks are cleared on the rows and on the cached list
										// stored in CategoryManager.recordCache under the first
										// row's id.
										message.getData().putSerializable("parentcm",
												cm);
										message.arg1 = 5;
										handler.sendMessage(message);
										if (data.size() > 0) {
											//取消勾选
											for (int i = 0; i < data.size(); i++) {
												((CategoryModel) data.get(i)).checked = false;
											}
											List<OnlineModel> models = (List) CategoryManager.recordCache
													.get(data.get(0).id);
											if (models != null
													&& models.size() > 0) {
												for (int i = 0; i < models.size(); i++) {						
													((CategoryModel) models.get(i)).checked = false;
												}
											}
										}
										
										myAdapter.notifyDataSetChanged();
									}
								});
			}
			// Cancelling either dialog just dismisses it through onCancel.
			builder.setOnCancelListener(this);
			builder.show();
			
			
			break;
		case R.id.favoriteSel:
			boolean isEmpty = true;
			// Works on a copy of the list, but the copied elements are the same models as in data,
			// so the check changes below show through data too.
			this.tempdata = new ArrayList<OnlineModel>(this.data);
			cm = tempdata.get(0).parent;
			cm.check = 1;
			// Each row's check is reset to 0 and then set to 1 if it is checked, e.g. checked
			// [true, false, true] gives check [1, 0, 1] and isEmpty false.
			for (int i = 0; i < tempdata.size(); i++) {
				if(((CategoryModel) tempdata.get(i)).check == 1 ){
					((CategoryModel) tempdata.get(i)).check = 0;
				}
				if (((CategoryModel) tempdata.get(i)).checked) {
					((CategoryModel) tempdata.get(i)).check = 1;
					isEmpty = false;
				}
			}

			
			if(isEmpty){				
				builder=new AlertDialog.Builder(context);		
				builder.setMessage(context.getString(R.string.addfavoriteempty))
				.setCancelable(true)
				.setPositiveButton(context.getString(R.string.userOK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
							}
						});
			}else{
				
				// The parent's children become the whole copied list, checked or not; check marks
				// which rows were chosen.
				cm.child = (ArrayList) tempdata;
				builder=new AlertDialog.Builder(context);		
				builder.setMessage(R.string.addfavorite)
						.setCancelable(true)
						.setPositiveButton(context.getString(R.string.userOK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										message.getData().putSerializable("parentcm",
												cm);
										// arg1 4 carries the parent to be added to favorites.
										message.arg1 = 4;
										handler.sendMessage(message);
										if (data.size() > 0) {
											//取消勾选
											for (int i = 0; i < data.size(); i++) {
												((CategoryModel) data.get(i)).checked = false;
											}
											List<OnlineModel> models = (List) CategoryManager.recordCache
													.get(data.get(0).id);
											if (models != null
													&& models.size() > 0) {
												for (int i = 0; i < models.size(); i++) {						
													((CategoryModel) models.get(i)).checked = false;
												}
											}
										}
										
										myAdapter.notifyDataSetChanged();
									}
								});
			
			}
			builder.setOnCancelListener(this);
			builder.show();
			break;
		case R.id.allSel:
			// Marks every row checked and redraws.
			for (int i = 0; i < data.size(); i++) {
				((CategoryModel) data.get(i)).checked = true;
			}
			myAdapter.notifyDataSetChanged();
			break;
			
		case R.id.noSel:
			// Inverts each row's mark rather than clearing it, e.g. [true, false] becomes [false,
			// true].
			for (int i = 0; i < data.size(); i++) {
				if(((CategoryModel) data.get(i)).checked){
					((CategoryModel) data.get(i)).checked = false;
				}else{				
					((CategoryModel) data.get(i)).checked = true;
				}
			}
			myAdapter.notifyDataSetChanged();
			break;

		case R.id.back:
			LogInfo.LogOut("R.id.back flag="+flag+"  BookSearchFlag = " + BookSearchFlag+ "  search_init_flag="+ CategoryManager.search_init_flag);
			// Leaving the top list while search is shown stops the search thumbnails if running
			// and resets the flags so the next home press goes back to search.
			if(flag == 0 && CategoryManager.search_init_flag == false){
				if(BookSearchFlag == true){
					SearchbitmapsStop();
				}
					BookSearchFlag = false;
					CategoryManager.getbookbitmp_flag = true;
					CategoryManager.search_init_flag = true;
			}
			// Checks are cleared before the engine pops this screen.
			back(false);
			Application.appEngine.back();
			break;

		case R.id.favoritebutton:
			// Adds the whole column: every child of the parent, not just the shown rows, gets
			// check 1, and so does the parent; the message is sent with arg1 4 only on OK.
			// Requires at least one row.
			fdata = new ArrayList<OnlineModel>();
			fcm = data.get(0).parent;
			fdata.addAll(this.data);
			for (int i = 0; i < fcm.child.size(); i++) {
				((CategoryModel) fcm.child.get(i)).check = 1;
			}
			fcm.check = 1;
			builder=new AlertDialog.Builder(context);		
			builder.setMessage(context.getString(R.string.addfavorite))
					.setCancelable(true)
					.setPositiveButton(context.getString(R.string.userOK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									message.getData().putSerializable("parentcm",
											fcm);
									message.arg1 = 4;
									handler.sendMessage(message);
									if (data.size() > 0) {
										//取消勾选
										for (int i = 0; i < data.size(); i++) {
											((CategoryModel) data.get(i)).checked = false;
										}
										List<OnlineModel> models = (List) CategoryManager.recordCache
												.get(data.get(0).id);
										if (models != null
												&& models.size() > 0) {
											for (int i = 0; i < models.size(); i++) {						
												((CategoryModel) models.get(i)).checked = false;
											}
										}
									}
									myAdapter.notifyDataSetChanged();
								}
							});
			builder.setOnCancelListener(this);
			builder.show();

			break;

		case R.id.info:
			showInfo(v);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears all check marks; isPlay true switches the flag to 5 without rebuilding any view.
	 */
	public void back(boolean isPlay) {
		if (data != null && data.size() > 0) {
			for (int i = 0; i < data.size(); i++) {
				((CategoryModel) data.get(i)).checked = false;
			}
			myAdapter.notifyDataSetChanged();
		}
		if(isPlay){
			flag = 5;			
		}
	}

	/**
	 * Undoes the switch made by back(true), setting mode 5 back to 1; other values stay.
	 */
	public void setflag() {
		if (flag == 5) {
			flag = 1;
		}
	}
	
	/**
	 * Same check clearing as back(false).
	 */
	public void clearcheckbox() {
		if (data != null && data.size() > 0) {
			for (int i = 0; i < data.size(); i++) {
				((CategoryModel) data.get(i)).checked = false;
			}
			myAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The info icon's tag is the row position; the dialog's scroll area is limited to half the
	 * screen height and is closed by its button.
	 */
	private void showInfo(View v) {
		int pos = (Integer) v.getTag();
		CategoryModel infomodel = (CategoryModel) data.get(pos);
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.info);
		dialog.setTitle(infomodel.name);
		Button button = (Button) dialog.findViewById(R.id.sure);
		ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.infoScroll);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,Application.ScreenHeight/2));
		TextView infoView = (TextView) dialog.findViewById(R.id.info);
        infoView.setText(context.getText(R.string.bookinfo) +"：  \n        "+ infomodel.info);
        
        
		dialog.show();
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void ProgressBarVisible() {
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Acts only when the base class's notAnimition() returns true. The row tag holds the model set
	 * by getView. Rows whose parent has childType 0 send arg1 3 at once. Otherwise a child
	 * CategoryDC is built and entered, a cancelable spinner is shown, and a background thread
	 * loads the column list before sending arg1 1 with the model and the child screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		if (notAnimition()) {
			final Message message = new Message();
			itemModel = (CategoryModel) view.getTag();
			message.arg1 = 1;
			message.arg2 = position;
			message.getData().putSerializable("categorymodel", itemModel);
			Log.i("onItemClick","onItemClickonItemClickonItemClickonItemClick---0"); 
			if(itemModel != null && itemModel.parent != null && itemModel.parent.childType == 0){
				message.arg1 = 3;
				handler.sendMessage(message);
				Log.i("onItemClick","onItemClickonItemClickonItemClickonItemClick---1"); 
			}else{
			categoryDC = new CategoryDC(context);
			categoryManager.initCategoryDc(categoryDC, message.arg1,
					itemModel);
			categoryManager.enterDC(categoryDC);
			progressDialog = new ProgressDialog(context);
			message.getData().putSerializable("categoryDC", categoryDC);
			// The dialog was just created, so it is not yet showing and this branch runs.
			if (!progressDialog.isShowing()) {
				progressDialog.setMessage(context.getString(R.string.loading));
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(this);
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				Log.i("onItemClick","onItemClickonItemClickonItemClickonItemClick---2"); 

				Thread t = new Thread(new Runnable() {
					public void run() {
						// message.arg1 is 1 in this branch, so the column list is fetched before
						// the message is sent.
						if (message.arg1 != 3){
							Log.i("onItemClick","onItemClickonItemClickonItemClickonItemClick---3"); 
							fsharedata = categoryManager.getColumnList(
								itemModel.id, itemModel);						
						categoryManager.setModels(fsharedata);
						}
						handler.sendMessage(message);
					}
				});
				t.start();
			}
			}
		}
	}

	/**
	 * Dismisses the static dialog, i.e. the one created most recently by any instance or task.
	 */
	public void progressDismiss() {
		progressDialog.dismiss();
	}

	public void showErrorResult() {
		resultView.setText(R.string.userTipErr);
	}

	public void removeResult() {
		layout.removeView(resultView);
	}

	public void removeProgressBar() {
		layout.removeView(progressBar);
	}

	/**
	 * Copies dataT's elements into the existing list so the adapter keeps the same list object; an
	 * empty dataT leaves no rows, a null dataT throws in the loop.
	 */
	public void setData(List<OnlineModel> dataT) {
		if (data == null) {
			data = new ArrayList<OnlineModel>();
		}
		this.data.clear();
		for (OnlineModel m : dataT) {
			this.data.add(m);
		}

		if (myAdapter != null) {
			myAdapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Same copy as setData, used for keyword-search results.
	 */
	public void setbooksearchData(List<OnlineModel> dataT) {
		if (data == null) {
			data = new ArrayList<OnlineModel>();
		}
		this.data.clear();
		for (OnlineModel m : dataT) {
			this.data.add(m);
		}

		if (myAdapter != null) {
			myAdapter.notifyDataSetChanged();
		}

	}
	
	
	public List<OnlineModel> getData() {
		return this.data;
	}
	
	/**
	 * Redraws through the adapter installed on the list, which init and init(int) keep equal to
	 * myAdapter.
	 */
	public void refreshComment() {
		if (myAdapter != null) {
			LogInfo.LogOut("refreshComment--start");
			((MyAdapter) listView.getAdapter()).notifyDataSetChanged();
			LogInfo.LogOut("refreshComment--end");
		}

	}
	// 获取专辑栏目图片
	public Bitmap getURLBitmap(String CategoryUrl) { 
		URL imageUrl = null; 
		Bitmap bitmap = null; 
		try { 
			imageUrl = new URL(CategoryUrl); 
			HttpURLConnection con = (HttpURLConnection) imageUrl 
			.openConnection(); 
			con.setDoInput(true); 
			con.connect(); 
			InputStream inputStream = con.getInputStream(); 
			bitmap = BitmapFactory.decodeStream(inputStream); 
			inputStream.close(); 
		} catch (MalformedURLException e) { 
			e.printStackTrace(); 
		} catch (IOException e) { 
			e.printStackTrace(); 
		} 
		return bitmap; 
	}
	
	
	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		
	}
	
	/**
	 * While getbitmp_flag is true the list is fetched from the server by CategoryIn; otherwise the
	 * JSON already held in Configs.categoryjson is parsed on a plain thread and arg1 10 is sent
	 * when done.
	 */
	public void CategoryInformation() {

		final String url = Configs.HostName[8] + "/tlcy/ABSongList.do?"
				+ Configs.clientTypeANDversion[2] + "&userid="
				+ Configs.customerId + "&categoryid=-4" + "&start=1&end=10000000";
		final Message message = new Message();
		if(CategoryManager.getbitmp_flag == true){		
			CategoryIn asynCategoryIn = new CategoryIn();
			asynCategoryIn.execute(url);
			LogInfo.LogOut("CategoryInformation  "+url);
		}else{
		Thread t = new Thread(){
				public void run() {
					// Clears the old rows first so a failed parse leaves null rather than stale
					// data.
					dataTemp = null;
					dataTemp = CategoryManager.categoryEngine
							.getCategroyDataJson(Configs.categoryjson,Configs.total);
					message.arg1 = 10;
					handler.sendMessage(message);
					super.run();
				}
			};
			t.start();
		}
	}
	
	public void BookSearchInformation() {
		// The keyword from CategoryManager is appended to the query as it is.
		String url = Configs.HostName[8] + "/tlcy/ABSearchSong.do?"
				+ Configs.clientTypeANDversion[0] + "&keyword="
				+ CategoryManager.keyword;
		BookSearchIn asynBookSearchIn = new BookSearchIn();
		asynBookSearchIn.execute(url);
	}
	
	/**
	 * The result string is read as a status: text before the first '-' equal to "success" means
	 * rows were parsed and arg1 11 is sent; an empty string shows the login error; any other text
	 * is shown as the message itself.
	 */
	private class BookSearchIn extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
			}
			if (!progressDialog.isShowing()) {
				progressDialog.setMessage(context.getString(R.string.loading));
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
			// Clears the previous results before fetching so stale rows are not shown if the
			// search fails.
			if (datasearchTemp != null) {
				datasearchTemp.clear();
			}
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = CategoryManager.categoryEngine.BookSearchInfo(params[0]);
			String[] split = result.split("-");
			
			if (split[0].equals("success")) {
				datasearchTemp = CategoryManager.categoryEngine
				.getBookSearchDataJson(Configs.Scategoryjson,Configs.Stotal);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			String[] split = result.split("-");
			Message message = new Message();
			if (split[0].equals("success")) {
				message.arg1 = 11;
				handler.sendMessage(message);
				progressDialog.dismiss();
			} else {
				if ("".equals(result)) {
					progressDialog.dismiss();
					if(Application.isActivityShow){
						builder=new AlertDialog.Builder(context);		
						builder.setMessage(context.getText(R.string.loginerror))
								.setCancelable(false)
								.setPositiveButton(context.getString(R.string.userOK),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int id) {
												// Pressing OK marks search as initialised; when no
												// activity is shown, the text goes to
												// Application.toAlert instead and the flag is set at
												// once.
												CategoryManager.search_init_flag = true;
												LogInfo.LogOut("----DialogInterface flag="+flag+"   CategoryManager.search_init_flag = "+CategoryManager.search_init_flag);
											}
										});
					    builder.show();
					}else{
						CategoryManager.search_init_flag = true;
						Application.toAlert = context.getString(R.string.loginerror);
					}
				} else {
					progressDialog.dismiss();
					if(Application.isActivityShow){
						builder=new AlertDialog.Builder(context);		
						builder.setMessage(result)
								.setCancelable(false)
								.setPositiveButton(context.getString(R.string.userOK),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int id) {
												CategoryManager.search_init_flag = true;
												LogInfo.LogOut("DialogInterface flag="+flag+"   CategoryManager.search_init_flag = "+CategoryManager.search_init_flag);
											}
										});
						builder.show();
					}else{
						CategoryManager.search_init_flag = true;
						Application.toAlert = result;
					}
										
				}
			}

		}
	}
	
	/**
	 * Fetches the category list; the same status convention as BookSearchIn applies, with arg1 10
	 * on success.
	 */
	private class CategoryIn extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
			}
			if (!progressDialog.isShowing()) {
				progressDialog.setMessage(context.getString(R.string.loading));
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}

		@Override
		protected String doInBackground(String... params) {
			// Tries to check the user in first; if that still fails, "" is returned, which
			// onPostExecute shows as the login error.
			if (!Configs.isCheckin) {
				Application.userManager.checkUser();
				if (!Configs.isCheckin) {
					return "";
				}
			}
			String result = CategoryManager.categoryEngine.CategoryInfo(params[0]);
			String[] split = result.split("-");
			
			// On success the parsed rows go into the static dataTemp for the handler to read after
			// arg1 10.
			if (split[0].equals("success")) {
				dataTemp = CategoryManager.categoryEngine
				.getCategroyDataJson(Configs.categoryjson,Configs.total);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			String[] split = result.split("-");
			Message message = new Message();
			if (split[0].equals("success")  ) {
				message.arg1 = 10;
				handler.sendMessage(message);
				progressDialog.dismiss();
			} else {
				if ("".equals(result)) {
					progressDialog.dismiss();
					if(Application.isActivityShow){
						builder=new AlertDialog.Builder(context);		
						builder.setMessage(context.getText(R.string.loginerror))
								.setCancelable(false)
								.setPositiveButton(context.getString(R.string.userOK),null);
					    builder.show();
					}else{
						Application.toAlert = context.getString(R.string.loginerror);
					}
				} else {
					progressDialog.dismiss();
					if(Application.isActivityShow){
						builder=new AlertDialog.Builder(context);		
						builder.setMessage(result)
								.setCancelable(false)
								.setPositiveButton(context.getString(R.string.userOK), null);
						builder.show();
					}else{
						Application.toAlert = result;
					}
										
				}
			}

		}
	}

	
	  /**
	   * Ignores a null or empty rows list. Any running task is stopped before a new one starts;
	   * stop() and the new task's onPreExecute both write the one shared BookSearchStopFlag.
	   */
	  public void getBitMapsForDetail(List<OnlineModel> rows) {
		  if(rows != null && rows.size() > 0){

		  
		  if(getBitMaps != null ){
			  getBitMaps.stop();
			  getBitMaps = null;
		  }
		  LogInfo.LogOut("getBitMapsForDetail--0");
		  bmpdata = rows;
		  getBitMaps = new GetDetailBitMaps();
		  LogInfo.LogOut("getBitMapsForDetail--1");
		  getBitMaps.execute(bmpdata);
		  bitmaps_refsh_flag = false;				
		  }
	    
	}
	  
	  /**
	   * Starts a search thumbnail task for non-empty rows; unlike getBitMapsForDetail it does not
	   * stop an earlier search task first.
	   */
	  public void SearchBookBitMapsForDetail(List<OnlineModel> rows) {
		  if(rows != null && rows.size() > 0){

			  LogInfo.LogOut("getBitMapsForDetail--0");
			  bmpdata = rows;
			  SearchgetBitMaps = new GetSearchBookDetailBitMaps();
			  LogInfo.LogOut("getBitMapsForDetail--1");
			  SearchgetBitMaps.execute(bmpdata);
			  bitmaps_refsh_flag = false;				
		  }
		    
		}
	  
	
	  /**
	   * Stops the search thumbnail task, then for each search row that has a cached image nulls
	   * the model's bitmap and removes the table entry, and finally empties datasearchTemp.
	   */
	  public void SearchbitmapsStop() {
		  if(SearchgetBitMaps != null){
		  SearchgetBitMaps.stop();
		  
		  if( datasearchTemp != null && !datasearchTemp.isEmpty()){
			  int num = datasearchTemp.size();
			  for (int i = 0; i < num; i++) {		
				  CategoryModel model = (CategoryModel) datasearchTemp.get(i);
				  if(CategoryManager.CategoryImageTable.containsKey(model.id)){
					LogInfo.LogOut("========= i ="+i+"  model.id = "+model.id);
					model.imageBitmap = null;	
					CategoryManager.CategoryImageTable.remove(model.id);
						}
			  }	
			  datasearchTemp.clear();
		  }
		  }
	}
	  
	 /**
	  * Returns true only when the Wi-Fi network's state is CONNECTED; other connected networks
	  * give false.
	  */
	 static public boolean isWifi() {
		boolean connect;
		ConnectivityManager conMan = (ConnectivityManager) Application.application.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
       if(wifi== NetworkInfo.State.CONNECTED){
    	   connect = true;	
    	   LogInfo.LogOut("isWifi=true");
         }else{
        	 connect = false;	
        	 LogInfo.LogOut("isWifi=false");
         }
       return connect;
	}
	
	/**
	 * Returns null for a null URL, a URL shorter than 5 characters, or any exception. On Wi-Fi it
	 * connects directly; otherwise it goes through the system default proxy when one is set.
	 */
	public static Bitmap getBitmap(String imageUrl) {
        Bitmap bitmap = null;
        if (imageUrl != null && imageUrl.length() >= 5) {
            try {
                URL url = new URL(imageUrl);
                URLConnection urlconn = url.openConnection();
              
                URLConnection conn;
                if(isWifi()){
                	conn = (HttpURLConnection) url.openConnection();	
                }else{
                	String proxyHost = android.net.Proxy.getDefaultHost();
                	if (proxyHost != null) {
                	java.net.Proxy p = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                        new InetSocketAddress(android.net.Proxy.getDefaultHost(),
                        		android.net.Proxy.getDefaultPort()));
                	conn = (HttpURLConnection) url.openConnection(p);
                	} else {
                		conn = (HttpURLConnection) url.openConnection();	
                	}
                 }
                
                conn.connect();
                InputStream is = conn.getInputStream();

                @SuppressWarnings("resource")
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole body is read into memory in 512-byte chunks, then decoded from the
                // byte array at once.
                byte[] buf = new byte[512];
                int c = 0;
                while ((c = is.read(buf, 0, buf.length)) > 0)
                    baos.write(buf, 0, c);
                baos.flush();

                byte[] right = baos.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(right,
                        0, right.length);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;

    }
	
	
	/**
	 * Downloads thumbnails for the first maps_num rows of data on a background thread and posts a
	 * refresh after each row.
	 */
	public class GetDetailBitMaps extends AsyncTask<List<OnlineModel>, Integer, String>  {
		boolean isStop = false;
		int i_copy = 0;
		int maps_num = 0;
		/**
		 * Picks the row count: if book thumbnails are enabled (getbookbitmp_flag false) it is
		 * Stotal capped at 500, e.g. 730 gives 500 and 120 gives 120; else Configs.total if
		 * getbitmp_flag is false; else it stays 0 and nothing is fetched.
		 */
		protected void onPreExecute() {
			BookSearchStopFlag = false ;
			if(CategoryManager.getbookbitmp_flag == false){
				if(Configs.Stotal <= 500){
					maps_num = Configs.Stotal;
				}else{
					maps_num = 500;
				}
			}else{
			if(CategoryManager.getbitmp_flag == false){
			maps_num = Configs.total;
			}
			}

		}
		
		@Override
		protected String doInBackground(List<OnlineModel>... params) {
			// Rows are read from data by index, so data must hold at least maps_num rows; the
			// shared stop flag is checked before each row.
			for (int i = 0; i < maps_num; i++) {
				if(BookSearchStopFlag){
					break;	
				}
				LogInfo.LogOut("getBitMapsForDetail--isStop="+String.valueOf(BookSearchStopFlag));
				CategoryModel model = (CategoryModel) data.get(i);
				LogInfo.LogOut("getBitMapsForDetail--model="+model.id);
				
				// Only ids not yet in the table and with a non-empty image URL are fetched; a
				// failed download stores null under the id, so containsKey stops it from being
				// retried.
				if (!CategoryManager.CategoryImageTable.containsKey(model.id) && !model.image.equals("")) {
					model.imageBitmap = getBitmap(model.image);
					if(model.imageBitmap ==null){
						LogInfo.LogOut("getBitMapsForDetail-imageBitmap-false");
					}
					CategoryManager.CategoryImageTable.put(model.id, model.imageBitmap);
				}
				// obtainMessage(0, 14, 0) gives what 0 and arg1 14, so the handler redraws after
				// each row.
				handler.sendMessage(handler.obtainMessage(0,14,0));
			}
			
			String result = "";
			if(BookSearchStopFlag){
				result = "false";
				LogInfo.LogOut("-------------isStopisStopisStop"+String.valueOf(BookSearchStopFlag));
			}else{
				result = "success";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			 
			Message message = new Message();
			// A full run sets bitmaps_refsh_flag and refreshes at once; a stopped run refreshes
			// after 800 ms and sets both fetch flags back to true.
			if (result.equals("success")) {
				bitmaps_refsh_flag = true;
				message.arg1 = 14;
				handler.sendMessage(message);
				LogInfo.LogOut("getBitMapsForDetail--message.arg1="+message.arg1);
				
			} else {
				message.arg1 = 14;
				handler.sendMessageDelayed(message, 800);
				CategoryManager.getbitmp_flag = true;
				CategoryManager.getbookbitmp_flag = true;
			
					}

			// Sets the shared stop flag after finishing, so another task running on this instance
			// will break on its next row.
			stop();
			
		}
		

		/**
		 * Sets the shared flag that the download loops check before each row.
		 */
		public void stop() {
			isStop = true;
			BookSearchStopFlag = true;
			LogInfo.LogOut("stopstopstopstopstopstopstopstop ="+String.valueOf(BookSearchStopFlag));
		
		}

		public boolean isFinished() {
			return (getStatus() == AsyncTask.Status.FINISHED);
		}

		
	}
	
    /**
     * Same download loop as GetDetailBitMaps, used for search results; the two share
     * BookSearchStopFlag, so stopping either stops both.
     */
    public class GetSearchBookDetailBitMaps extends AsyncTask<List<OnlineModel>, Integer, String>  {
		boolean isStop = false;
		int i_copy = 0;
		int maps_num = 0;
		protected void onPreExecute() {
			BookSearchStopFlag = false ;
			if(CategoryManager.getbookbitmp_flag == false){
				if(Configs.Stotal <= 500){
					maps_num = Configs.Stotal;
				}else{
					maps_num = 500;
				}
			}else{
			if(CategoryManager.getbitmp_flag == false){
			maps_num = Configs.total;
			}
			}

		}
		
		@Override
		protected String doInBackground(List<OnlineModel>... params) {
			// The stop flag is logged and checked before each row; rows come from data by index,
			// as in GetDetailBitMaps.
			for (int i = 0; i < maps_num; i++) {
				LogInfo.LogOut("getBitMapsForDetail--isStop="+String.valueOf(BookSearchStopFlag));
				if(BookSearchStopFlag){
					LogInfo.LogOut("BookSearchStopFlag ="+String.valueOf(BookSearchStopFlag));
					break;	
				}
				CategoryModel model = (CategoryModel) data.get(i);
				LogInfo.LogOut("getBitMapsForDetail--model="+model.id);
				
				if (!CategoryManager.CategoryImageTable.containsKey(model.id) && !model.image.equals("")) {
					model.imageBitmap = getBitmap(model.image);
					if(model.imageBitmap ==null){
						LogInfo.LogOut("getBitMapsForDetail-imageBitmap-false");
					}
					CategoryManager.CategoryImageTable.put(model.id, model.imageBitmap);
				}
				handler.sendMessage(handler.obtainMessage(0,14,0));
			}
			
			String result = "";
			if(BookSearchStopFlag){
				result = "false";
				LogInfo.LogOut("-------------isStopisStopisStop"+String.valueOf(BookSearchStopFlag));
			}else{
				result = "success";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			 
			Message message = new Message();
			if (result.equals("success")) {
				bitmaps_refsh_flag = true;
				message.arg1 = 14;
				handler.sendMessage(message);
				LogInfo.LogOut("getBitMapsForDetail--message.arg1="+message.arg1);
				
			} else {
				message.arg1 = 14;
				handler.sendMessageDelayed(message, 800);
				CategoryManager.getbitmp_flag = true;
				CategoryManager.getbookbitmp_flag = true;
			
					}

			stop();
			
		}
		

		public void stop() {
			isStop = true;
			BookSearchStopFlag = true;
			LogInfo.LogOut("stopstopstopstopstopstopstopstop ="+String.valueOf(BookSearchStopFlag));
		
		}

		public boolean isFinished() {
			return (getStatus() == AsyncTask.Status.FINISHED);
		}

		
	}
	
	
	/**
	 * Views of one row; image exists only in the thumbnail layout and checkBox only in mode 5, so
	 * the other fields may be null.
	 */
	public final class ViewHolder {
		public TextView title;
	    public TextView columnname;
		private ImageView infoImage;
		public ImageView image;
		public ToggleButton checkBox;
	}

	/**
	 * Reads the outer data and flag each time a row is bound, so a mode change shows up on the
	 * next redraw.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater = null;

		public MyAdapter(Context context) {
			this.layoutInflater = LayoutInflater.from(context);
		}

		/**
		 * Zero rows when data is null or empty.
		 */
		public int getCount() {
			int count = 0;
			if (data != null && data.size() > 0 )
				 count = data.size();
			return count;
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		/**
		 * Every row reports id 0; clicks read the model from the row tag instead.
		 */
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates a row for the current mode, or reuses convertView with its stored holder, then
		 * fills it from data at that position. Rows in item1 get a height of display height / 8,
		 * e.g. 800 px gives 100 px. Exceptions are caught and printed.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View v = null;
			try {
				if (convertView == null) {
					holder = new ViewHolder();
					switch (flag) {
					case 0:
						if(BookSearchFlag == true && CategoryManager.search_init_flag == false){
						v = layoutInflater.inflate(
								R.layout.item1, null);
						holder.title = (TextView) v.findViewById(R.id.title);
						holder.infoImage = (ImageView) v.findViewById(R.id.info);
						v.setLayoutParams(new AbsListView.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, ((Activity) (context))
										.getWindowManager().getDefaultDisplay().getHeight()/8));
						
						}else{
							
						v = layoutInflater.inflate(
								R.layout.item, null);	
						holder.title = (TextView) v.findViewById(R.id.title);
						holder.image = (ImageView) v.findViewById(R.id.image); 
						holder.infoImage = (ImageView) v.findViewById(R.id.info);
						}
						break;
					case 1:
						v = layoutInflater.inflate(
								R.layout.item1, null);	
						holder.title = (TextView) v.findViewById(R.id.title);
						holder.infoImage = (ImageView) v.findViewById(R.id.info);
						
						v.setLayoutParams(new AbsListView.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, ((Activity) (context))
										.getWindowManager().getDefaultDisplay().getHeight()/8));
						break;
					case 5:
						v = layoutInflater.inflate(
								R.layout.item1, null);
						holder.title = (TextView) v.findViewById(R.id.title);
						holder.checkBox = (ToggleButton) v
								.findViewById(R.id.checkbox);
						holder.title.setTextSize(18);
						holder.infoImage = (ImageView) v.findViewById(R.id.info);
						holder.infoImage.setVisibility(View.GONE);
						
						v.setLayoutParams(new AbsListView.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, ((Activity) (context))
										.getWindowManager().getDefaultDisplay().getHeight()/8));
					break;
					default:
						break;	
					}
					
					// the holder is kept under its own key; the plain tag holds the model
					v.setTag(R.layout.about, holder);
				} else {
					v = convertView;
					holder = (ViewHolder) v.getTag(R.layout.about);
				}
				
				// onItemClick reads this tag to find the clicked model.
				v.setTag(data.get(position));
				switch (flag) {

				case 5:
					holder.checkBox.setOnClickListener(CategoryDC.this);
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.infoImage.setVisibility(View.GONE);
					// onClicked's checkbox case reads this position to flip the right row.
					holder.checkBox.setTag(position);
					
					if (((CategoryModel) data.get(position)).checked) {
						holder.checkBox.setChecked(true);
					} else {
						holder.checkBox.setChecked(false);
					}
					break;
				}

// 专辑信息
				holder.infoImage.setTag(position);
				// The info icon is hidden when the row has no info or only whitespace.
				if (((CategoryModel) data.get(position)).info == null
						|| ("".equals(((CategoryModel) data.get(position)).info
						.trim()))) {
					holder.infoImage.setVisibility(View.INVISIBLE);
				} else {
					holder.infoImage.setVisibility(View.VISIBLE);
				}

				holder.infoImage.setOnClickListener(CategoryDC.this);
				
				switch (flag) {
				case 0:
					if(BookSearchFlag == true && CategoryManager.search_init_flag == false){
					holder.title.setText(data.get(position).name);
					}else{
						
                    // Uses the cached thumbnail when present; a missing entry or a null one stored
                    // after a failed download shows the small_formal placeholder.
                    Bitmap imageBitmap = CategoryManager.CategoryImageTable.get(data.get(position).id);
					if(imageBitmap != null){					
						if (holder != null && holder.image != null) { 
							holder.image.setImageBitmap(imageBitmap);
						}
					}else{  
						if (holder != null && holder.image != null) {
						holder.image.setImageResource(R.drawable.small_formal);
						}
					} 
					holder.title.setText(data.get(position).name);
					}
						break;
					
				case 1:
					holder.title.setText(data.get(position).name);
					break;
				
				case 5:
					holder.title.setText(data.get(position).name);
					holder.checkBox.setFocusable(false);
					holder.infoImage.setVisibility(View.INVISIBLE);
					break;	
				}
			    // Leaves cm pointing at the last row bound.
			    cm = (CategoryModel) data.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return v;
		}

	}
	
	
}
