/*
 * Builds the favourites screen: a header with a title and back button, a list driven by
 * FavoriteAdapter, and buttons for select-all, invert, download-selected and delete-selected.
 * Selection lives in each CategoryModel's checked flag. Download and delete collect the ids (not
 * positions) of checked models under "delids" and, after a confirmation, post what 5 or 4 with
 * parentfm under "categorymodel". Tapping a row sets parentfm from the row tag and posts what 0 or
 * 1, asking first if something else is playing. setData must come before init, and init before any
 * click.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.model.CategoryModel;
import com.ralnenix.model.OnlineModel;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDC extends BaseDC implements AdapterView.OnItemClickListener {

	private LinearLayout layout = null, headlayout = null;

	// 设置收藏列表
	private ListView listView = null;

	/**
	 * Elements are cast to CategoryModel throughout, so only CategoryModel instances may be
	 * stored.
	 */
	private List<OnlineModel> data = null, firstdata = null;// 数据源

	private ArrayList<Integer> delIds = null;
	public FavoriteAdapter myAdapter = null;

	// 回退button
	private Button backButton = null;

	// 标题
	private TextView titleText = null;
	// 全选删除
	private Button allSelButton, noSelButton, downloadSelButton, delSelButton;

	private AlertDialog.Builder builder = null;
	private Message message=null;
	/**
	 * Static, so it is shared by every FavoriteDC. It is set on a row tap and cleared by back.
	 */
	public static CategoryModel parentfm = null; // 上级分类
	/**
	 * isShow and delIsShow block a second playback or delete dialog while one is open. The buttons
	 * of that dialog reset them.
	 */
	private boolean isShow=false,delIsShow=false;
	int HeadHeight,BottomHeight;
	// 构造方法
	public FavoriteDC(Context context, Handler handler, String title) {
		super(context);
		super.init(handler, Application.ScreenWidth,
				Application.ScreenHeight);
		layout = (LinearLayout) inflater.inflate(R.layout.favorite, null);
		headlayout = (LinearLayout)layout.findViewById(R.id.head);
		backButton = (Button) layout.findViewById(R.id.back);
		titleText = (TextView) layout.findViewById(R.id.title);
		if (title!=null&&!title.equals("")) {
			titleText.setText(title);
		}
		// Titles of eight or more characters shrink the text size to 160/length with integer
		// division: 10 characters give 16, and 20 give 8.
		if(title!=null&&title.length()/8>=1){
			titleText.setTextSize(160/title.length());
		}
		allSelButton = (Button) layout.findViewById(R.id.allSel);
		noSelButton = (Button) layout.findViewById(R.id.noSel);
		delSelButton = (Button) layout.findViewById(R.id.delSel);
		downloadSelButton = (Button) layout.findViewById(R.id.downloadSel);
		// 回退
		backButton.setOnClickListener(this);
		noSelButton.setFocusable(false);
		allSelButton.setFocusable(false);
		backButton.setFocusable(false);
		downloadSelButton.setFocusable(false);
		// 添加监听方法
		allSelButton.setOnClickListener(this);
		noSelButton.setOnClickListener(this);
		delSelButton.setOnClickListener(this);
		downloadSelButton.setOnClickListener(this);
		HeadHeight=ScreenHeight*4/30;
		BottomHeight=ScreenHeight*4/30;
		listView = (ListView) layout.findViewById(R.id.listview);
		listView.setFocusable(false);
		setlistViewHeight();
		listView.setOnItemClickListener(this);
		addView(layout);
	}

	// 获取Category
	public List<OnlineModel> getData() {
		return data;
	}

	// 设置Category
	public void setData(List<OnlineModel> data,int flag) {
		if(flag==1){
			firstdata=data;
		}
		if(flag==2){
			this.data=firstdata;
		}
		this.data = data;
	}

	public void setlistViewHeight() {
		if (ScreenWidth == 240 && ScreenHeight == 320) {
			listView.getLayoutParams().height =230;
			headlayout.getLayoutParams().height=ScreenHeight*4/30;
		}else if (ScreenWidth == 480 && ScreenHeight == 800) {
			listView.getLayoutParams().height =590;
			headlayout.getLayoutParams().height=ScreenHeight*4/30;
		}else if (ScreenWidth == 320 && ScreenHeight == 480) {
			listView.getLayoutParams().height =360;
			headlayout.getLayoutParams().height=ScreenHeight*4/30;
		}else if (ScreenWidth == 480 && ScreenHeight == 854) {
			headlayout.getLayoutParams().height=ScreenHeight*4/30;
			listView.getLayoutParams().height = 645;
		}else{
			listView.getLayoutParams().height =ScreenHeight - HeadHeight
			- BottomHeight;
		}
	}
	
	/**
	 * 成员名：init 功能：初始化加载分类列表，监听控件的功能
	 */
	public void init() {
		// clearCheck calls notifyDataSetChanged on myAdapter, so the adapter must be assigned
		// before it runs.
		myAdapter = new FavoriteAdapter(context, data, this);
		clearCheck();
		listView.setAdapter(myAdapter);
	}

	/**
	 * 成员名：onClicked 功能：设置listView里面控件的监听方法
	 */
	@Override
	public void onClicked(View v) {
		message = new Message();
		switch (v.getId()) {
		case R.id.checkbox: // 选中
			// The position comes from the tag FavoriteAdapter sets on the row checkbox.
			int position = (Integer) v.getTag();
			CategoryModel cm = (CategoryModel) data.get(position);
			if (cm != null) {
				if (cm.checked) {
					cm.checked = false;
				} else {
					cm.checked = true;
				}
			}
			myAdapter.notifyDataSetChanged();
			break;
		case R.id.downloadSel:
			// 下载选中
			message = new Message();
			// Collects model ids, not list positions; for example, checked rows holding ids 12 and
			// 30 give [12,30].
			delIds = new ArrayList<Integer>();
			delIds.clear();
			if (data.size() > 0) {
				for (int i = 0; i < data.size(); i++) {
					if (((CategoryModel) data.get(i)).checked) {
						delIds.add(data.get(i).id);
					}
				}
			}
			builder = new AlertDialog.Builder(context);
			if (delIds != null && delIds.size() > 0) {
				builder.setMessage(context.getString(R.string.downloadsuccess))
						.setCancelable(false)
						.setPositiveButton(
								context.getString(R.string.userOK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// The message created at click time is filled and sent
										// only when OK is pressed, together with the current
										// parentfm.
										message.what = 5;
										message.getData().putIntegerArrayList(
												"delids", delIds);
										message.getData().putSerializable(
												"categorymodel", parentfm);
										handler.sendMessage(message);
									}

								});
			} else {
				builder.setMessage(context.getString(R.string.downloadlistempty))
				.setCancelable(false)
				.setPositiveButton(context.getString(R.string.userOK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
			}

			builder.show();
			
			break;
		case R.id.allSel:
			// 全选
			for (int i = 0; i < data.size(); i++) {
				((CategoryModel) data.get(i)).checked = true;
			}

			myAdapter.notifyDataSetChanged();
			break;
		case R.id.noSel:
			// 反选
			for (int i = 0; i < data.size(); i++) {
				if (((CategoryModel) data.get(i)).checked) {
					((CategoryModel) data.get(i)).checked = false;
				} else {
					((CategoryModel) data.get(i)).checked = true;
				}
			}
			myAdapter.notifyDataSetChanged();
			break;
		case R.id.back:
			// 回退
			Application.appEngine.back();
			parentfm = null;
			clearCheck();
			break;
		case R.id.delSel:
			message = new Message();
			// 删除
			delIds = new ArrayList<Integer>();
			delIds.clear();
			if ((data.size()) > 0) {
				for (int i = 0; i < data.size(); i++) {
					if (data.get(i) != null) {
						if (((CategoryModel) data.get(i)).checked) {
							delIds.add(data.get(i).id);
						}
					}
				}
			}
			builder = new AlertDialog.Builder(context);
			// While a delete confirmation is open, another click falls through to the "select
			// item" message instead of a second confirmation.
			if (delIds != null && delIds.size() > 0&&!delIsShow) {
				builder.setMessage(context.getString(R.string.downloadconfirm))
						.setCancelable(false)
						.setPositiveButton(
								context.getString(R.string.userOK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										message.what = 4;
										message.getData().putIntegerArrayList(
												"delids", delIds);
										message.getData().putSerializable(
												"categorymodel", parentfm);
										handler.sendMessage(message);
										delIsShow=false;
									}

								})
						.setNegativeButton(context.getString(R.string.userCancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										delIsShow=false;
									}
								});
				delIsShow=true;
			} else {
				builder.setMessage(context.getString(R.string.seldownloaditem))
				.setCancelable(false)
				.setPositiveButton(context.getString(R.string.userOK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
			}

			builder.show();
			break;
		}
	}

	/**
	 * 成员名：clearCheck 功能：清除所有选中状态并刷新列表
	 */
	public void clearCheck() {
		// A null or empty list skips the loop, but the refresh still needs myAdapter to be set.
		if (data != null && data.size() > 0) {
			for (int j = 0; j < data.size(); j++) {
				((CategoryModel) data.get(j)).checked = false;
			}
		}
		notifyDataSetChanged();
	}
	
	public void onItemClick(AdapterView<?> adapterview, View view,
			final int position, long id) {
		// Taps are ignored unless notAnimition() returns true.
		if (this.notAnimition()) {
			Message message = new Message();
			parentfm = (CategoryModel) view.getTag();
			// Type 0 posts what 0 with the position in arg1, and any other type posts what 1.
			if (parentfm.type == 0) {
				message.what = 0;
				message.arg1 = position;
			} else {
				message.what = 1;
			}
			builder = new AlertDialog.Builder(context);
			// Type 1 is sent at once. Otherwise the message is sent immediately when nothing is
			// playing, or when the playing item has type 1 and the same id as the tapped row.
			// Example: playing id 7 with type 1 and a tap on id 7 sends it, while a tap on id 9
			// asks first.
			if (parentfm.type == 1) {
				message.getData().putSerializable("categorymodel", parentfm);
				handler.sendMessage(message);
			} else if (Application.playManager.isPlaying() != null && data != null && data.size()>0&& data.get(position)!=null&&Application.playManager.isPlaying().id == data
					.get(position).id
					&& Application.playManager.isPlaying().type == 1) {
				message.getData().putSerializable("categorymodel", parentfm);
				handler.sendMessage(message);
			} else if (Application.playManager.isPlaying() == null) {
				message.getData().putSerializable("categorymodel", parentfm);
				handler.sendMessage(message);
			} else {
				if (!isShow) {
					builder.setMessage(
							context.getString(R.string.palyerpopinfo))
							.setCancelable(false)
							.setPositiveButton(
									context.getString(R.string.userOK),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// OK sends the message prepared above, with the tapped
											// model attached.
											message.getData().putSerializable(
													"categorymodel", parentfm);
											handler.sendMessage(message);
											isShow=false;
										}

									})
							.setNegativeButton(
									context.getString(R.string.userCancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											isShow=false;
										}
									});
					isShow=true;
					builder.show();
				}
			}
		}
	}

	/**
	 * 成员名：notifyDataSetChanged 功能：调用适配器的notifyDataSetChanged方法刷新数据
	 */
	public void notifyDataSetChanged() {
		myAdapter.notifyDataSetChanged();
	}

}
