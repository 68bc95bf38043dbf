/*
 * Builds the download-manager screen: a header, a list of DownModel rows and six command buttons,
 * with each click turned into a Message posted to the Handler given to the constructor. Each
 * model's checked flag is the selection that select-all, invert, pause, resume and delete read and
 * write. Pause, resume and delete send list positions, not model ids, under the key "ids", so the
 * receiver must index the same list. initData must run before any click, because onClicked uses
 * data and myAdapter directly.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.model.DownModel;

import java.util.ArrayList;

public class DownloadDC extends BaseDC implements AdapterView.OnItemClickListener{

	Button d_Back,// 返回
			d_Pause, // 暂停
			d_Restart, // 恢复下载
			d_Delete, // 选中删除
			d_AllSelect, // 全选
			d_Invert; // 反选
	private ImageButton downloadbutton;
	private ToggleButton checkboxbutton;
	private ListView listView = null;
	public DownLoadAdapter myAdapter = null;
	/**
	 * Positions of checked rows. It is cleared and refilled before each pause, resume or delete,
	 * and is put into the outgoing message bundle.
	 */
	private ArrayList<Integer> ids = new ArrayList<Integer>();
	private AlertDialog.Builder builder =null;
	/**
	 * Set when a checked row matches the model that the download manager reports with state 1. It
	 * makes delete show a warning instead of the confirmation, and only the OK button of that
	 * warning clears it.
	 */
	private boolean hasDownload=false;
	private ArrayList<DownModel> data = null;
	
	/**
	 * Holds the message from the latest click. The delete confirmation's OK handler fills and
	 * sends this field later.
	 */
	private Message message=null;
	
	LinearLayout layout,headlayout,itemlayout;
	int HeadHeight,BottomHeight;
	public DownloadDC(Context context, Handler handler) {
		super(context);
		super.init(handler, Application.ScreenWidth,
				Application.ScreenHeight);
		layout = (LinearLayout)inflater.inflate(R.layout.download, null);
		headlayout = (LinearLayout)layout.findViewById(R.id.head);
		// Row layout inflated on its own, outside the ListView; onCreate looks up its download and
		// checkbox buttons.
		itemlayout = (LinearLayout)inflater.inflate(R.layout.ditem, null);
		
		// Header and bottom bar each take 4/30 of the screen height. On an 800 px screen that is
		// 3200/30, which integer division cuts to 106 px.
		HeadHeight=ScreenHeight*4/30;
		BottomHeight=ScreenHeight*4/30;
		// onCreate must run after layout and itemlayout exist, because it looks up views in both.
		// It must also run before addView.
		onCreate();
		addView(layout);
	}
	/**
	 * The same list object is shared with the new adapter, and onClicked changes its checked flags
	 * in place, so notifyDataSetChanged is enough to redraw.
	 */
	public void initData(ArrayList<DownModel> data) {
		this.data=data;
		myAdapter = new DownLoadAdapter(context, data,this);
		listView.setAdapter(myAdapter);
	}

	public void onCreate() {
		// 返回按钮
		 d_Back= (Button) layout.findViewById(R.id.back);
		 d_Back.setFocusable(false);
		 d_Back.setOnClickListener(this);
			
		 d_Pause= (Button) layout.findViewById(R.id.pause);
		 d_Pause.setOnClickListener(this);
		 d_Pause.setFocusable(false);
			
		 d_Restart= (Button) layout.findViewById(R.id.restart);
		 d_Restart.setOnClickListener(this);
		 d_Restart.setFocusable(false);
			
		 d_Delete= (Button) layout.findViewById(R.id.delSel);
		 d_Delete.setOnClickListener(this);
		 d_Delete.setFocusable(false);
			
		 d_AllSelect= (Button) layout.findViewById(R.id.allSel);
		 d_AllSelect.setOnClickListener(this);
		 d_AllSelect.setFocusable(false);
			
		 d_Invert= (Button) layout.findViewById(R.id.noSel);
		 d_Invert.setOnClickListener(this);
		 d_Invert.setFocusable(false);
			
		downloadbutton=(ImageButton)itemlayout.findViewById(R.id.download);
		checkboxbutton=(ToggleButton)itemlayout.findViewById(R.id.checkbox);
	
		downloadbutton.setOnClickListener(this);
		checkboxbutton.setOnClickListener(this);
		listView = (ListView) layout.findViewById(R.id.downlistview);
		setlistViewHeight();
	}
	/**
	 * Four screen sizes get fixed list heights in pixels (240x320 gives 230, 320x480 gives 360,
	 * 480x854 gives 645, 480x800 gives 590), and their header is set to 4/30 of the height. Any
	 * other size gets ScreenHeight minus HeadHeight minus BottomHeight and keeps its header
	 * height. For example, 720x1280 gives 1280-170-170 = 940.
	 */
	public void setlistViewHeight() {
		if (ScreenWidth == 240 && ScreenHeight == 320) {
			listView.getLayoutParams().height =230;
			headlayout.getLayoutParams().height=ScreenHeight*4/30;
		}else if (ScreenWidth == 320 && ScreenHeight == 480) {
			listView.getLayoutParams().height =360;
			headlayout.getLayoutParams().height=ScreenHeight*4/30;
		}else if (ScreenWidth == 480 && ScreenHeight == 854) {
			headlayout.getLayoutParams().height=ScreenHeight*4/30;
			listView.getLayoutParams().height = 645;
		}else if (ScreenWidth == 480 && ScreenHeight == 800) {
			listView.getLayoutParams().height =590;
			headlayout.getLayoutParams().height=ScreenHeight*4/30;
		}else{
			listView.getLayoutParams().height =ScreenHeight - HeadHeight
			- BottomHeight;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	
    
    /**
     * myAdapter is null until initData runs, so this must not be called earlier.
     */
    public void notifyDataSetChanged() {
     myAdapter.notifyDataSetChanged();
    }
	@Override
	public void onClicked(View v) {
		message=new Message();
		switch (v.getId()) {
		// The checkbox tag holds the row position as an Integer. This case flips that model's
		// checked flag and redraws the list.
		case R.id.checkbox: // 选中
			message.what=8;
			message.arg1=(Integer)v.getTag();
		if(data.get(message.arg1).checked){
		   data.get(message.arg1).checked = false;	
		  }
		  else{
		   data.get(message.arg1).checked = true;
		  }
		 myAdapter.notifyDataSetChanged();
			break;
		case R.id.download:
			// Sends what 7 with the row position in arg1.
			message.what=7;
			message.arg1=(Integer)v.getTag();
			handler.sendMessage(message);
			break;
		case R.id.allSel: // 全选
			
			
			// Logs the name of each thread the VM reports, under the tag "THREAD", before
			// selecting.
			for (Thread thread :Thread.getAllStackTraces().keySet()) { 
				 Log.i("THREAD",thread.getName());
			} 
			
			for (int i = 0; i < data.size(); i++) {
				data.get(i).checked = true;
			}
			myAdapter.notifyDataSetChanged();
			// After every model is marked checked, what 5 tells the Handler.
			handler.sendEmptyMessage(5);
			break;
		case R.id.noSel: // 反选
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).checked) {
					data.get(i).checked = false;
				} else {
					data.get(i).checked = true;
				}
			}
			myAdapter.notifyDataSetChanged();
			// After every checked flag is flipped, what 6 tells the Handler.
			handler.sendEmptyMessage(6);
			break;
		case R.id.back: // 返回
			
			handler.sendEmptyMessage(1);
			
			break;
		case R.id.pause: // 暂停
			// Posts what 2 with the positions of checked rows under "ids". An empty list is still
			// sent when nothing is checked.
			ids.clear();
			message=new Message();
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).checked) {
					ids.add(i);
				}
			}
			message.what=2;
			message.getData().putIntegerArrayList("ids", ids);
			handler.sendMessage(message);
			break;
		case R.id.restart: // 恢复下载
			// Same as pause, but posts what 3.
			ids.clear();
			message=new Message();
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).checked) {
					ids.add(i);
				}
			}
			message.what=3;
			message.getData().putIntegerArrayList("ids", ids);
			handler.sendMessage(message);
			break;
		case R.id.delSel: // 删除
			ids.clear();
			message=new Message();
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).checked) {
					// While collecting positions, this flags a checked row whose id equals that of
					// the model the download manager reports with state 1. Example: rows 0 and 2
					// are checked and row 2 has that id, so ids becomes [0,2] and hasDownload
					// becomes true.
					if (Application.downloadManager.down
							.getDL_model() != null) {
						if (Application.downloadManager.down
								.getDL_model().state == 1&& data
										.get(i).id == Application.downloadManager.down
												.getDL_model().id) {
							hasDownload = true;
						}
					}
					ids.add(i);
				}
			}	
			
			// Three outcomes: nothing checked asks the user to select, an active download in the
			// selection shows only a warning, and otherwise a confirmation appears whose OK
			// handler rescans the list.
			if (ids == null || ids.size() == 0) {
				builder = new AlertDialog.Builder(context);
				builder.setMessage(context.getString(R.string.seldownloaditem))
				.setCancelable(false)
				.setPositiveButton(context.getString(R.string.userOK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
							}
						});
			} else {
				if (hasDownload) {
					
					
					builder = new AlertDialog.Builder(context);
				builder.setMessage(context.getString(R.string.isdownloadnotdel))
				.setCancelable(false)
				.setPositiveButton(
						context.getString(R.string.userOK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								hasDownload = false;
							}
						});

				} else {
					builder = new AlertDialog.Builder(context);
					builder.setMessage(
							context.getString(R.string.downloadconfirm))
							.setCancelable(false)
							.setPositiveButton(
									context.getString(R.string.userOK),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

											// The positions and the active-download check are
											// recomputed when OK is pressed, so the checked flags
											// and download state at that moment are used.
											if (data.size() > 0) {
												ids.clear();
												for (int i = 0; i < data.size(); i++) {
													if (data.get(i).checked) {
														ids.add(i);
													}
													// 判断删除的文件是否有正在下载的
													if (Application.downloadManager.down
															.getDL_model() != null) {
														if (data.get(i).checked
																&& Application.downloadManager.down
																		.getDL_model().state == 1) {
															if (data.get(i).id == Application.downloadManager.down
																	.getDL_model().id) {
																hasDownload = true;
															}
														}
													}
												}
												// If the active download is now selected, a
												// cancelable warning appears and the method returns
												// without posting the delete.
												if (hasDownload) {
													builder = new AlertDialog.Builder(
															context);
													builder.setMessage(
															context.getString(R.string.isdownloadnotdel))
															.setCancelable(true)
															.setPositiveButton(
																	context.getString(R.string.userOK),
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int id) {
																			hasDownload = false;
																		}
																	});
													builder.show();
													return;
												}
												// Posts what 4 with the positions under "ids",
												// reusing the message field.
												if(ids.size()>0){
													message.what=4;
													message.getData().putIntegerArrayList("ids", ids);
													handler.sendMessage(message);
												}
												
												
											} else {

												// An empty list shows a long toast instead of
												// deleting.
												Toast.makeText(
														context,
														R.string.deleteNotFind,
														Toast.LENGTH_LONG)
														.show();
											}

										}
									})
							.setNegativeButton(
									context.getString(R.string.userCancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
				}
			}
			// A single show call covers whichever of the three builders was configured.
			builder.show();
			break;
		}	
	}

}
