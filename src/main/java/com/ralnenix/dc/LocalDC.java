/*
 * Runs the local-management screen: a list of LocalModel items with checkboxes, plus buttons for
 * select all, invert, delete, rename, new entry and a show toggle. State lives in the shared data
 * list, and the buttons read or write its checked flags. LocalAdapter renders that list and routes
 * checkbox clicks back to onClicked. Actions the screen can't finish by itself are posted to the
 * handler: what 0 is delete, 1 opens an item, 3 renames, 4 is a new name and 5 is the show toggle.
 * Callers must call setData before init, because the adapter built in init reads the list.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnenix.Utils.LogInfo;
import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.manager.LocalManager;
import com.ralnenix.model.LocalModel;

import java.util.ArrayList;
import java.util.List;

//本地管理界面
public class LocalDC extends BaseDC implements AdapterView.OnItemClickListener
{

	private LinearLayout layout = null;
	private LinearLayout headlayout = null;
	private ListView listView = null;
	private Button backButton = null;
	private Button allSelButton = null;
	private Button noSelButton = null;
	private Button delButton = null;
	private Button newLocalButton = null;
	private Button showButton = null;
	private Button changeNameButton = null;
	private AlertDialog.Builder builder = null;
	private ArrayList<Integer> delIds = null;
	private List<LocalModel> data = null;
	private Message message = null;
	private Context context = null;
	public LocalAdapter myAdapter = null;
	/**
	 * Both heights are ScreenHeight*4/30, and only the fallback branch of setlistViewHeight uses
	 * them.
	 */
	int HeadHeight, BottomHeight;

	public LocalDC(Context context)
	{
		super(context);

	}

	/**
	 * isColumn is compared with the string "true". "true" labels the show button with
	 * R.string.show. Any other value uses showcolumn and also hides the rename and new-entry
	 * buttons.
	 */
	public LocalDC(Context context, Handler handler, String isColumn)
	{
		super(context);
		// The Application screen size is handed to the base init before the height math below uses
		// ScreenHeight.
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		this.context = context;
		this.layout = (LinearLayout) inflater.inflate(R.layout.local, null);
		headlayout = (LinearLayout) layout.findViewById(R.id.head);
		allSelButton = (Button) this.layout.findViewById(R.id.allSel);
		backButton = (Button) this.layout.findViewById(R.id.back);
		noSelButton = (Button) this.layout.findViewById(R.id.noSel);
		delButton = (Button) this.layout.findViewById(R.id.del);
		changeNameButton = (Button) this.layout.findViewById(R.id.changename);
		newLocalButton = (Button) this.layout.findViewById(R.id.newlocal);
		showButton = (Button) this.layout.findViewById(R.id.show);
		changeNameButton.setVisibility(View.VISIBLE);
		newLocalButton.setVisibility(View.INVISIBLE);
		showButton.setOnClickListener(this);
		newLocalButton.setOnClickListener(this);
		changeNameButton.setOnClickListener(this);
		delButton.setFocusable(false);
		allSelButton.setFocusable(false);
		delButton.setFocusable(false);
		noSelButton.setFocusable(false);
		backButton.setFocusable(false);
		backButton.setOnClickListener(this);
		allSelButton.setOnClickListener(this);
		noSelButton.setOnClickListener(this);
		delButton.setOnClickListener(this);
		listView = (ListView) this.layout.findViewById(R.id.listview);

		// These must be set before setlistViewHeight runs, because its fallback branch subtracts
		// them.
		HeadHeight = (ScreenHeight * 4) / 30;
		BottomHeight = (ScreenHeight * 4) / 30;
		setlistViewHeight();
		listView.setFocusable(false);
		listView.setOnItemClickListener(this);
		if (isColumn.equals("true"))
		{
			showButton.setText(R.string.show);

		}
		else
		{
			showButton.setText(R.string.showcolumn);
			newLocalButton.setVisibility(View.INVISIBLE);
			changeNameButton.setVisibility(View.INVISIBLE);

		}
		this.addView(layout);
	}

	/**
	 * Four known resolutions get fixed list heights of 230, 590, 360 and 645 px, and there the
	 * header is set to ScreenHeight*4/30. Any other size keeps the header as it is and gives the
	 * list what remains after the header and bottom bar. For example, at 320x533 the list gets 533
	 * - 71 - 71 = 391 px.
	 */
	public void setlistViewHeight()
	{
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
		else if (ScreenWidth == 480 && ScreenHeight == 854)//480*854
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
	 * Builds the adapter over the current data list, so calling it before setData leaves the
	 * adapter with a null list.
	 */
	public void init()
	{
		this.myAdapter = new LocalAdapter(context, data, this);

		this.listView.setAdapter(this.myAdapter);
	}

	@Override
	public void onClicked(View v)
	{
		// A new Message is made on each click, and the delete confirm dialog later fills and sends
		// this same field.
		message = new Message();
		switch (v.getId())
		{

		case R.id.checkbox:
		{
			// The tag is the row position set by LocalAdapter.getView. The model's flag is flipped
			// and the list is redrawn.
			int position = (Integer) v.getTag();
			if (data.get(position).checked)
				data.get(position).checked = false;
			else
				data.get(position).checked = true;
			myAdapter.notifyDataSetChanged();
		}
			break;
		case R.id.allSel:
		{
			for (int i = 0; i < data.size(); i++)
			{
				data.get(i).checked = true;
			}
			myAdapter.notifyDataSetChanged();
		}
			break;
		case R.id.noSel:
		{
			// This inverts every flag rather than clearing them: with A and B checked out of A, B
			// and C, only C ends up checked.
			for (int i = 0; i < data.size(); i++)
			{
				if (data.get(i).checked)
				{
					data.get(i).checked = false;
				}
				else
				{
					data.get(i).checked = true;
				}
			}
			myAdapter.notifyDataSetChanged();
		}
			break;

		case R.id.back:
			// Checks are cleared after navigating back so the list opens with nothing selected.
			Application.appEngine.back();
			clearCheck();
			break;
		case R.id.changename:
			changename();
			break;
		case R.id.show:
		{
			// This only posts what 5. The button label is changed separately, by show and
			// showColumn.
			handler.sendMessage(handler.obtainMessage(5));
		}
			break;
		case R.id.newlocal:
			newColumn();
			break;

		case R.id.del:
			LogInfo.LogOut("-----------------R.id.del");
			del();
			break;

		default:
			break;
		}

	}

	/**
	 * showColumn and show only set the show button's label and leave the list unchanged.
	 */
	public void showColumn()
	{
		showButton.setText(R.string.showcolumn);
		showButton.invalidate();
	}

	public void show()
	{
		showButton.setText(R.string.show);
		showButton.invalidate();
	}

	/**
	 * Asks for a name in the changname layout. On OK it posts what 4 with the typed text as obj,
	 * and Cancel does nothing. The text is not checked, so an empty name is sent too.
	 */
	private void newColumn()
	{
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.changname, null);
		final TextView textView = (TextView) textEntryView.findViewById(R.id.changename);
		AlertDialog dlg = new AlertDialog.Builder(context).setTitle(R.string.newlocalname)
				.setView(textEntryView).setPositiveButton(R.string.userOK,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								handler.sendMessage(handler.obtainMessage(4, textView.getText().toString()));
							}
						}).setNegativeButton(R.string.userCancel,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{

							}
						}).create();
		dlg.show();

	}

	/**
	 * Deletes checked items in stages. It collects their ids, then refuses with a toast when a
	 * checked item's cached list holds the playing model. If nothing is checked it prompts for a
	 * selection. It refuses when the playing item itself (type 0) is checked. Otherwise it asks
	 * for confirmation and posts what 0.
	 */
	private void del()
	{
		delIds = new ArrayList<Integer>();
		delIds.clear();
		LogInfo.LogOut("private void del() ");
		for (int i = 0; i < data.size(); i++)
		{
			if (data.get(i).checked)
			{
				delIds.add(data.get(i).id);
			}
		}
		// 有节目正在播放时，若栏目中包含正在播放的节目则不能删除
		if (Application.playManager.isPlaying() != null && delIds.size() > 0)
		{
			// This scan runs only while something is playing and at least one item is checked.
			for (int i = 0; i < data.size(); i++)
			{
				LocalModel modellocal = new LocalModel();
				ArrayList<LocalModel> listlocal = new ArrayList<LocalModel>();
				modellocal = data.get(i);

				// LocalManager.cache is keyed by item id. Every checked item in data is looked up, and
				// a match with the playing model's id stops the delete with a toast.
				listlocal = LocalManager.cache.get(modellocal.id);
				if (listlocal != null && modellocal.checked)
					for (LocalModel model : listlocal)
					{
						if (Application.playManager.model.id == model.id)
						{
							//当前播放的栏目包含此节目，不能删除
							Toast.makeText(context,
									context.getString(R.string.bookmarkNotice),
									Toast.LENGTH_SHORT).show();
							return;
						}

					}
			}
		}

		// Reached with an empty list when nothing is checked, and the dialog only asks the user to
		// select something.
		if (delIds == null || delIds.size() == 0)
		{
			builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.seldownloaditem))
					.setCancelable(false).setPositiveButton(
							context.getString(R.string.userOK),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int id)
								{
									return;

								}
							});
			builder.show();
		}
		else
		{
			// isPlaying() yields the playing model or null. A type 0 model whose id is among the
			// checked ids blocks the delete.
			if (Application.playManager.isPlaying() != null && Application.playManager.isPlaying().type == 0
					&& delIds.contains(Application.playManager.isPlaying().id))
			{
				builder = new AlertDialog.Builder(context);
				builder.setMessage(context.getString(R.string.cantdelinfo));
				builder.setCancelable(false).setNegativeButton(
						context.getString(R.string.userOK),
						null);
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
										// On confirm, delIds is refilled with the list positions
										// (index i) of the checked rows. It is sent in the message
										// bundle under the key delids with what 0. An empty data
										// list sends nothing.
										if (data.size() > 0)
										{
											delIds.clear();
											for (int i = 0; i < data.size(); i++)
											{
												if (data.get(i).checked)
													delIds.add(i);
											}
											message.what = 0;
											message.getData().putIntegerArrayList("delids", delIds);
											handler.sendMessage(message);
										}
										return;
									}
								})
						.setNegativeButton(context.getString(R.string.userCancel), null);
				builder.show();

			}

		}
	}

	/**
	 * Renaming needs exactly one checked item, and more than one or none shows a toast. The dialog
	 * starts with the item's current name. On OK it posts what 3 with arg1 set to the item id,
	 * arg2 set to 1 and obj set to the new text.
	 */
	private void changename()
	{

		final List<Integer> changeNameIds = new ArrayList<Integer>();
		final List<LocalModel> changeNameObjs = new ArrayList<LocalModel>();
		for (int i = 0; i < data.size(); i++)
		{
			if (data.get(i).checked)
			{
				changeNameIds.add(data.get(i).id);
				changeNameObjs.add(data.get(i));
			}
		}
		if (changeNameIds.size() > 1)
		{
			Toast.makeText(context, R.string.selectModifyColumnNumber,
					Toast.LENGTH_SHORT).show();
		}
		else if (changeNameIds.size() == 0)
		{
			Toast.makeText(context, R.string.selectModifyColumn,
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			LayoutInflater factory = LayoutInflater.from(context);
			final View textEntryView = factory.inflate(R.layout.changname, null);
			final TextView textView = (TextView) textEntryView.findViewById(R.id.changename);
			textView.setText(changeNameObjs.get(0).name);
			AlertDialog dlg = new AlertDialog.Builder(context).setTitle(R.string.addchagename)
					.setView(textEntryView).setPositiveButton(R.string.userOK,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									handler.sendMessage(handler.obtainMessage(3,
											changeNameIds.get(0), 1,
											textView.getText().toString()));
								}
							}).setNegativeButton(R.string.userCancel,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton)
								{

								}
							}).create();
			dlg.show();

		}

	}

	/**
	 * Clears every flag and pushes the list to the adapter. A null or empty list is left alone.
	 */
	public void clearCheck()
	{

		if (data != null && data.size() > 0)
		{
			for (int i = 0; i < data.size(); i++)
			{
				data.get(i).checked = false;
			}
			this.notifyDataSetChanged();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Clicks are ignored while notAnimition() returns false.
		if (!this.notAnimition())
		{
			return;
		}
		message = new Message();
		// arg1 carries the row position, not the model id.
		message.arg1 = position;
		message.what = 1;
		handler.sendMessage(message);
	}

	/**
	 * Only stores the reference; notifyDataSetChanged or init must follow for the list to display
	 * it.
	 */
	public void setData(ArrayList<LocalModel> data)
	{
		this.data = data;
	}

	/**
	 * Hands the current list to the adapter before redrawing, so a list swapped in by setData
	 * shows up. Does nothing until init has created the adapter.
	 */
	public void notifyDataSetChanged()
	{
		if (this.myAdapter != null)
		{
			this.myAdapter.setData(data);
			this.myAdapter.notifyDataSetChanged();
		}
	}

	public void hiddenBottmButton()
	{
		newLocalButton.setVisibility(View.INVISIBLE);
		changeNameButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Both this method and hiddenBottmButton keep the new-entry button invisible, and only the
	 * rename button changes.
	 */
	public void showBottmButton()

	{
		newLocalButton.setVisibility(View.INVISIBLE);
		changeNameButton.setVisibility(View.VISIBLE);
	}
}
