/*
 * Screen listing the programmes of one local column. It reads and toggles the shared `checked`
 * flag of each LocalModel row. Selection, delete, move and row taps become Messages to the owner's
 * handler. The owner must call setData and then init before the list shows anything. Later changes
 * to the list go through notifyDataSetChanged, or its overload that first drops moved items.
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
import com.ralnenix.model.LocalModel;

import java.util.ArrayList;
import java.util.List;

//本地管理 栏目内的节目列表
public class LocalSecondDC extends BaseDC implements AdapterView.OnItemClickListener
{
	private LinearLayout layout = null;
	private LinearLayout headlayout = null;
	private ListView listView = null;
	private AlertDialog.Builder builder = null;
	private ArrayList<Integer> delIds = null;
	private List<LocalModel> data = null;
	private Message message = null;
	public LocalSecondAdapter myAdapter = null;
	/**
	 * Head and bottom bar heights, each 4/30 of the screen height. For example, 800 * 4 / 30 = 106
	 * in integer division.
	 */
	int HeadHeight, BottomHeight;

	public LocalSecondDC(Context context, Handler handler, String columnName)
	{
		super(context);
		// The size is set here, before setlistViewHeight reads ScreenWidth and ScreenHeight.
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		this.layout = (LinearLayout) inflater.inflate(R.layout.local1, null);
		headlayout = (LinearLayout) layout.findViewById(R.id.head);
		((TextView) layout.findViewById(R.id.title)).setText(columnName);
		// 移动按钮沿用changename这个id
		int[] buttons = { R.id.back, R.id.allSel, R.id.noSel, R.id.del, R.id.changename };
		// Every button feeds this screen's onClick and is made non-focusable, so rows and buttons
		// do not take key focus.
		for (int id : buttons)
		{
			Button button = (Button) layout.findViewById(id);
			button.setFocusable(false);
			button.setOnClickListener(this);
		}
		listView = (ListView) this.layout.findViewById(R.id.listview);

		HeadHeight = (ScreenHeight * 4) / 30;
		BottomHeight = (ScreenHeight * 4) / 30;
		setlistViewHeight();
		listView.setFocusable(false);
		listView.setOnItemClickListener(this);
		this.addView(layout);
	}

	public void setlistViewHeight()
	{
		// Four known resolutions get a fixed list height plus a head of height*4/30. Any other
		// size gets screen height minus the head and bottom heights; for 720 high that is 720 - 96
		// - 96 = 528.
		if (ScreenWidth == 240 && ScreenHeight == 320)
		{
			listView.getLayoutParams().height = 230;
			headlayout.getLayoutParams().height = (this.ScreenHeight * 4) / 30;
		}
		else if (ScreenWidth == 480 && ScreenHeight == 800)
		{
			listView.getLayoutParams().height = 590;
			headlayout.getLayoutParams().height = (this.ScreenHeight * 4) / 30;
		}
		else if (ScreenWidth == 320 && ScreenHeight == 480)
		{
			listView.getLayoutParams().height = 360;
			headlayout.getLayoutParams().height = (this.ScreenHeight * 4) / 30;
		}
		else if (ScreenWidth == 480 && ScreenHeight == 854)
		{
			headlayout.getLayoutParams().height = (this.ScreenHeight * 4) / 30;
			listView.getLayoutParams().height = 645;
		}
		else
		{
			listView.getLayoutParams().height = ScreenHeight - HeadHeight
					- BottomHeight;
		}
	}

	/**
	 * 先调用setData；适配器拿到的是同一个列表
	 */
	public void init()
	{
		this.myAdapter = new LocalSecondAdapter(context, data, this);
		this.listView.setAdapter(this.myAdapter);
	}

	public void setData(ArrayList<LocalModel> data)
	{
		this.data = data;
	}

	public void notifyDataSetChanged()
	{
		if (this.myAdapter != null)
		{
			this.myAdapter.notifyDataSetChanged();
		}
	}

	/** 节目移到别的栏目后，从本列表里去掉它们 */
	public void notifyDataSetChanged(List<LocalModel> moved)
	{
		// Removing from the shared list is enough for the adapter. If data is null the call only
		// refreshes.
		if (data != null)
			data.removeAll(moved);
		notifyDataSetChanged();
	}

	@Override
	public void onClicked(View v)
	{
		message = new Message();
		switch (v.getId())
		{
		case R.id.checkbox:
		{
			// Checkbox clicks carry their row position as an Integer tag. The tap flips that row's
			// flag and redraws.
			int position = (Integer) v.getTag();
			data.get(position).checked = !data.get(position).checked;
			myAdapter.notifyDataSetChanged();
		}
			break;
		case R.id.allSel:
			for (int i = 0; i < data.size(); i++)
				data.get(i).checked = true;
			myAdapter.notifyDataSetChanged();
			break;
		case R.id.noSel:
			// Inverts every row's flag rather than clearing it. Checked rows become unchecked and
			// unchecked rows become checked.
			for (int i = 0; i < data.size(); i++)
				data.get(i).checked = !data.get(i).checked;
			myAdapter.notifyDataSetChanged();
			break;
		case R.id.back:
			Application.appEngine.back();
			// Unchecks everything after leaving, so the next visit starts with no selection.
			clearCheck();
			break;
		case R.id.changename:
			// The move action is handled by the owner as message 7. Which rows are checked is read
			// there from the shared list.
			handler.sendMessage(handler.obtainMessage(7));
			break;
		case R.id.del:
			del();
			break;
		default:
			break;
		}
	}

	private void del()
	{
		// At this stage the list holds the ids of checked rows. They are used only for the two
		// checks below.
		delIds = new ArrayList<Integer>();
		for (int i = 0; i < data.size(); i++)
		{
			if (data.get(i).checked)
				delIds.add(data.get(i).id);
		}
		// Nothing checked: show a prompt and send no message.
		if (delIds.size() == 0)
		{
			builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.seldownloaditem))
					.setCancelable(false).setPositiveButton(
							context.getString(R.string.userOK), null);
			builder.show();
		}
		else if (Application.playManager.isPlaying() != null
				&& Application.playManager.isPlaying().type == 0
				&& delIds.contains(Application.playManager.isPlaying().id))
		{
			// Reached when the player reports a current item of type 0 whose id is among the
			// checked ids. Deletion is refused.
			builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.cantdelinfo));
			builder.setCancelable(false).setNegativeButton(
					context.getString(R.string.userOK), null);
			builder.show();
		}
		else
		{
			builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.downloadconfirm)).setCancelable(false)
					.setPositiveButton(context.getString(R.string.userOK),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									// Runs only when the user confirms. If the list has emptied
									// meanwhile, nothing is sent.
									if (data.size() > 0)
									{
										// 消息0带的是选中行的位置，不是id
										delIds.clear();
										for (int i = 0; i < data.size(); i++)
										{
											if (data.get(i).checked)
												delIds.add(i);
										}
										// Example: with rows 1 and 3 checked, the handler gets
										// what=0 with "delids" = [1, 3].
										message.what = 0;
										message.getData().putIntegerArrayList("delids", delIds);
										handler.sendMessage(message);
									}
								}
							})
					.setNegativeButton(context.getString(R.string.userCancel), null);
			builder.show();
		}
	}

	public void clearCheck()
	{
		if (data != null && data.size() > 0)
		{
			for (int i = 0; i < data.size(); i++)
				data.get(i).checked = false;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		if (!this.notAnimition())
		{
			return;
		}
		// A row tap sends what=1 with the position in arg1. Taps during a screen transition are
		// ignored.
		message = new Message();
		message.arg1 = position;
		message.what = 1;
		handler.sendMessage(message);
	}
}
