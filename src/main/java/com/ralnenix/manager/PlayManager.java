/*
 * Coordinates audio playback: it keeps the play list (mainList), the current index (playIndex) and
 * a copy of the playing entry (model), drives the player screen mainDC, and reaches the two
 * engines PlayMp3Engine and PlayMacEngine only by posting numbered messages to their static
 * handlers. initDC creates mainDC, gives both engines this manager and its handler, and starts
 * fetchWebUrl. playOnline, playLocal and playBookmark rebuild mainList, copy the chosen entry into
 * model and call play(). The engines and mainDC report back through handler, whose switch sends
 * each message code to an on... method. audioType, set from the url by checkAudioType, picks which
 * engine gets pause, continue, seek, volume and bookmark messages, and -1 makes most controls
 * return at once.
 */
package com.ralnenix.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ralnenix.Utils.HttpUtils;
import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.Utils;
import com.ralnenix.dc.PlayDC;
import com.ralnenix.engine.PlayMacEngine;
import com.ralnenix.engine.PlayMp3Engine;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;
import com.ralnenix.model.BookmarkModel;
import com.ralnenix.model.CategoryModel;
import com.ralnenix.model.LocalModel;
import com.ralnenix.model.OnlineModel;
import com.ralnenix.model.PlayModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayManager extends BaseManager {
	public PlayDC mainDC;
	// 用来播放的列表
	public ArrayList<PlayModel> mainList = new ArrayList<PlayModel>();
	public String parentName = "";
	public int parentID = 0;
	public int playIndex = 0;
	/**
	 * Always the same object; the play methods overwrite its fields from a mainList entry, so
	 * other code holding it sees the change.
	 */
	public PlayModel model = new PlayModel();
	/**
	 * Stays -1 until checkAudioType matches a url type; onPlayStopClicked, prev, next, pause,
	 * continue, bookmark, list, text and info all return early while it is -1.
	 */
	public int audioType = -1;//0-mac 1-mp3 2-amr
	/**
	 * Set by showDC and cleared by onBackCliked; onPlaying only pushes progress to mainDC while it
	 * is true.
	 */
	boolean isShowDC = false;
	/**
	 * Set from playOnline's isFavorite argument; notifyFavorite only resyncs the list when it is
	 * true.
	 */
	boolean isFavor = false;

	public String cm_name = "";

	@Override
	public void initDC(Context c) {
		context = c;
		mainDC = new PlayDC(c);
		mainDC.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		mainDC.changePlayMode(Configs.getPlayMode(context));
		mainDC.changeVolumeMute(Configs.getVolume(context));
		mainDC.buildInfo(model);
		PlayMp3Engine.h.sendMessage(PlayMp3Engine.h.obtainMessage(-1, handler));
		PlayMp3Engine.h.sendMessage(PlayMp3Engine.h.obtainMessage(0, this));
		PlayMp3Engine.h.sendMessage(PlayMp3Engine.h.obtainMessage(5, String.valueOf(Configs.getVolume(context))));
		PlayMacEngine.h.sendMessage(PlayMacEngine.h.obtainMessage(-1, handler));
		PlayMacEngine.h.sendMessage(PlayMacEngine.h.obtainMessage(0, this));
		PlayMacEngine.h.sendMessage(PlayMacEngine.h.obtainMessage(5, String.valueOf(Configs.getVolume(context))));
		// Starts the background url fetch, which ends by posting 200 to handler.
		fetchWebUrl ();
	}

	public void play() {
		// With nothing to play, the current entry is reset and message 104 makes handler refresh
		// mainDC.
		if (mainList == null || mainList.size() == 0) {
			audioType = -1;
			model.id = -1;
			model.name = "";
			handler.sendEmptyMessage(104);
			return;
		}
		System.gc();
		// An out-of-range index is clamped to the nearest end: size 5 with playIndex 7 becomes 4,
		// and -2 becomes 0. That entry is then copied into model, with parentName taken from its
		// name and parentID set to 1.
		if (playIndex < 0 || playIndex >= mainList.size()) {
			playIndex = (playIndex < 0 ? 0 : mainList.size() - 1);
			model.id = mainList.get(playIndex).id;
			model.name = mainList.get(playIndex).name;
			model.type = mainList.get(playIndex).type;
			model.url = mainList.get(playIndex).url;
			model.lrcUrl = mainList.get(playIndex).lrcUrl;
			parentName = model.name;
			parentID = 1;
		}
		mainDC.refreshDC();
		mainDC.onPrePlay();
		mainDC.setFocus(playIndex);
		mainDC.changeStartViewToPause();
		// Local entries are seekable straight away. Other entries start not seekable until handler
		// message 101 arrives.
		if (model.type == 0) {//本地歌曲
			mainDC.setPlayStatus(0);
			mainDC.setSeekable(true);
			Application.localManager.removeCheckbox();
		} else {
			mainDC.setSeekable(false);
			mainDC.setPlayStatus(1);
		}
		// Any engine message 1 still queued is dropped before a new one is sent, so quick repeated
		// calls leave one pending request.
		if (PlayMp3Engine.h.hasMessages(1)) {
			PlayMp3Engine.h.removeMessages(1);
			LogInfo.LogOut("-------------------------------SkipMessage---------------------------");
		}
		PlayMp3Engine.h.sendEmptyMessage(1);
	}

	public void playBookmark(BookmarkModel m) {
		// Stops the current track before mainList is replaced, because onPlayStopClicked still
		// relies on the old audioType.
		onPlayStopClicked();
		playIndex = m.index;
		mainList.clear();
		for (PlayModel model : m.list) {
			mainList.add(model);
		}
		parentID = m.id;
		parentName = m.name;
		this.model.id = m.list.get(playIndex).id;
		this.model.name = m.list.get(playIndex).name;
		this.model.type = m.list.get(playIndex).type;
		this.model.url = m.list.get(playIndex).url;
		this.model.lrcUrl = m.list.get(playIndex).lrcUrl;
		checkAudioType();
		// The bookmark's saved position goes to both engines as arg1 of message 6 before play().
		// The other play paths send message 6 with no arguments.
		PlayMacEngine.h.sendMessage(PlayMacEngine.h.obtainMessage(6, m.pos, 0));
		PlayMp3Engine.h.sendMessage(PlayMp3Engine.h.obtainMessage(6, m.pos, 0));
		showDC();
		Application.localManager.removeCheckbox();
		play();
	}

	public void playOnline(CategoryModel category, int pIndex, boolean isFavorite) {
		// Choosing the same index and id while an online track is loaded only shows the screen
		// again, so playback is not restarted.
		if (playIndex != pIndex || model.id != category.child.get(pIndex).id || model.type != 1) {
			isFavor = isFavorite;
			onPlayStopClicked();
			playIndex = pIndex;
			model.id = category.child.get(playIndex).id;
			model.name = category.child.get(playIndex).name;
			model.type = 1;
			model.url = null;
			model.lrcUrl = null;
			parentID = category.id;
			parentName = category.name;
			mainList.clear();
			// Online entries carry only id and name; url and lrcUrl stay unset on each copy and on
			// model.
			for (OnlineModel m : category.child) {
				PlayModel tModel = new PlayModel();
				tModel.id = m.id;
				tModel.name = m.name;
				tModel.type = 1;
				mainList.add(tModel);
			}
			showDC();
			Application.bookmarksManager.onOtherPlay();
			Application.localManager.removeCheckbox();
			PlayMacEngine.h.sendEmptyMessage(6);
			PlayMp3Engine.h.sendEmptyMessage(6);
			play();
		} else {
			showDC();
		}
	}

	public void playLocal(ArrayList<LocalModel> l, int pIndex) {
		// Same rule as playOnline: re-selecting the loaded local track only shows the screen.
		if (playIndex != pIndex || model.id != l.get(pIndex).id || model.type != 0) {
			onPlayStopClicked();
			playIndex = pIndex;
			mainList.clear();
			for (LocalModel lModel : l) {
				PlayModel tModel = new PlayModel();
				tModel.id = lModel.id;
				tModel.lrcUrl = lModel.lrcPath;
				tModel.name = lModel.name;
				tModel.type = 0;
				tModel.url = lModel.path;
				mainList.add(tModel);
			}
			model.id = mainList.get(playIndex).id;
			model.name = mainList.get(playIndex).name;
			model.type = mainList.get(playIndex).type;
			model.url = mainList.get(playIndex).url;
			model.lrcUrl = mainList.get(playIndex).lrcUrl;
			parentName = model.name;
			parentID = 1;
			showDC();
			Application.bookmarksManager.onOtherPlay();
			checkAudioType();
			PlayMacEngine.h.sendEmptyMessage(6);
			PlayMp3Engine.h.sendEmptyMessage(6);
			play();
		} else {
			showDC();
		}
	}

	/**
	 * A MAC match wins. Otherwise the AMR test runs after the MP3 test, so a url matching both
	 * ends as 2. A url matching none leaves -1.
	 */
	public void checkAudioType() {
		audioType = -1;
		if (Utils.isMAC(model.url))
			audioType = 0;
		else {
			if (Utils.isMP3(model.url))
				audioType = 1;
			if (Utils.isAMR(model.url))
				audioType = 2;
		}
	}

	/**
	 * Returns model while playback is active, otherwise null. For local entries, any engine state
	 * other than -1 counts unless either engine is at 3, the value onPlayStopClicked writes. For
	 * other entries, either engine being at 0, 1 or 2 counts.
	 */
	public PlayModel isPlaying() {
		PlayModel model = null;
		if (this.model.type == 0 && (PlayMp3Engine.state != -1 || PlayMacEngine.state != -1)) {
			if (PlayMp3Engine.state != 3 && PlayMacEngine.state != 3)
				model = this.model;
		} else if (PlayMp3Engine.state == 0 || PlayMp3Engine.state == 1 || PlayMp3Engine.state == 2 || PlayMacEngine.state == 0 || PlayMacEngine.state == 1 || PlayMacEngine.state == 2) {
			model = this.model;
		}
		return model;
	}

	public void notifyFavorite(ArrayList<OnlineModel> list) {
		// Only runs while an online track started from favorites is loaded.
		if (model.type != 1 || !isFavor)
			return;
		if (mainList == null || mainList.size() <= 0)
			return;
		if (list == null)
			return;
		// 判断新列表中是否包含当前播放的歌曲
		boolean isChangeThisList = false;
		for (OnlineModel m : list) {
			if (m.id == model.id) {
				isChangeThisList = true;
				break;
			}
		}
		// 如果包含则用新列表重新填充播放列表
		if (isChangeThisList) {
			mainList.clear();
			for (OnlineModel lModel : list) {
				PlayModel tModel = new PlayModel();
				tModel.id = lModel.id;
				tModel.name = lModel.name;
				tModel.type = 1;
				mainList.add(tModel);
			}
		}
		// 查找当前播放的index
		for (PlayModel pm : mainList) {
			if (pm.id == model.id) {
				playIndex = mainList.indexOf(pm);
				break;
			}
		}
		handler.sendEmptyMessage(104);
	}

	public void deleLocal(ArrayList<LocalModel> list) {
		if (model.type != 0)
			return;
		if (mainList == null || mainList.size() <= 0)
			return;
		// Each checked item removes at most one entry with the same id, and the inner loop breaks
		// right after the removal.
		for (LocalModel m : list) {
			if (m.checked) {
				for (PlayModel pm : mainList) {
					if (pm.id == m.id) {
						mainList.remove(pm);
						break;
					}
				}
			}
		}
		// 查找当前播放的index
		for (PlayModel pm : mainList) {
			if (pm.id == model.id) {
				playIndex = mainList.indexOf(pm);
			}
		}
		handler.sendEmptyMessage(104);
	}

	public void addLocal(LocalModel m) {
		// A new local item joins only a non-empty list whose current entry is local, and it is
		// always appended at the end.
		if (model.type != 0)
			return;
		if (mainList == null || mainList.size() <= 0)
			return;
		PlayModel tModel = new PlayModel();
		tModel.id = m.id;
		tModel.lrcUrl = m.lrcPath;
		tModel.name = m.name;
		tModel.type = 0;
		tModel.url = m.path;
		mainList.add(tModel);
		handler.sendEmptyMessage(104);
	}

	/*************************** onEvent ***************************/
	void onBackCliked() {
		// Clears the checked and checkbox state in the other managers before leaving the player
		// screen with back().
		Application.categoryManager.back(true);
		Application.localManager.clearCheck();
		Application.favoriteManager.clearCheck();
		Application.bookmarksManager.cleanChecked();
		Application.localManager.removeCheckbox();
		isShowDC = false;
		back();
	}

	void onLogOut() {
		// Logging out stops only online playback; local playback goes on.
		if (model.type == 1) {
			onPlayStopClicked();
		}
	}

	void onPlayStopClicked() {
		if (audioType == -1)
			return;
		mainDC.changeStartViewToStop();
		// Resets the shown progress to 0/0.
		mainDC.onPlaying(0, 0);
		if (mainDC.getState() == 1) {
			PlayMp3Engine.h.sendEmptyMessage(4);
			PlayMacEngine.h.sendEmptyMessage(4);
		}
		mainDC.setPlayStatus(2);
		mainDC.setSeekable(false);
		// Both engine states are set to 3 before the stop messages are handled, so isPlaying and
		// onPlaying already treat playback as stopped.
		PlayMp3Engine.state = 3;
		PlayMacEngine.state = 3;
		if (audioType == 0) {
			PlayMacEngine.h.sendEmptyMessage(4);
		} else {
			PlayMp3Engine.h.sendEmptyMessage(4);
		}
	}

	void onPlayPrevsClicked() {
		if (audioType == -1)
			return;
		// Play mode 0 steps in order and wraps: from index 0, previous goes to the last entry. Any
		// other mode picks a random index.
		if (Configs.getPlayMode(context) == 0) {
			if (playIndex > 0) {
				onListItemClicked((playIndex - 1));
			} else {
				onListItemClicked((mainList.size() - 1));
			}
		} else {
			// With more than one entry, it redraws until the index differs from playIndex. With
			// size 3 and playIndex 1, only 0 or 2 is accepted.
			int p = (int) (Math.random() * mainList.size());
			if (mainList.size() > 1) {
				while (p == playIndex) {
					p = (int) (Math.random() * mainList.size());
				}
			}
			onListItemClicked(p);
		}
	}

	void onPlayNextClicked() {
		if (audioType == -1)
			return;
		if (Configs.getPlayMode(context) == 0) {
			// From the last entry, next wraps to index 0.
			if (playIndex == mainList.size() - 1) {
				onListItemClicked(0);
			} else {
				onListItemClicked((playIndex + 1));
			}
		} else {
			int p = (int) (Math.random() * mainList.size());
			if (mainList.size() > 1) {
				while (p == playIndex) {
					p = (int) (Math.random() * mainList.size());
				}
			}
			onListItemClicked(p);
		}
	}

	public void onPlayPauseClicked() {
		Log.i("PlayManager","11234214");
		if (audioType == -1)
			return;
		// Only the engine matching audioType is paused. A MAC source (0) goes to PlayMacEngine,
		// and MP3 or AMR go to PlayMp3Engine.
		if (audioType == 0) {
			PlayMacEngine.h.sendEmptyMessage(2);
		} else {
			PlayMp3Engine.h.sendEmptyMessage(2);
		}
		mainDC.changeStartViewToContinue();
		mainDC.setPlayStatus(3);
	}

	void onPlayContinueClicked() {
		if (audioType == -1)
			return;
		mainDC.changeStartViewToPause();
		if (audioType == 0) {
			// The play status shown on resume is 0 for MAC and 1 for the other types.
			mainDC.setPlayStatus(0);
			PlayMacEngine.h.sendEmptyMessage(3);
		} else {
			mainDC.setPlayStatus(1);
			PlayMp3Engine.h.sendEmptyMessage(3);
		}
	}

	void onPlayStartClicked() {
		// Does nothing while model.id is 0. Otherwise it restarts the current entry through
		// play().
		if (model.id == 0)
			return;
		play();
	}

	void onListItemClicked(int pIndex) {
		// An index at or past the end marks nothing as playable by setting audioType to -1.
		if (mainList == null || mainList.size() == 0 || mainList.size() < pIndex + 1) {
			audioType = -1;
			return;
		}
		// Starts at once when nothing is playing. While playing, a different entry first asks for
		// confirmation, whose handler route is message 26. Clicking the entry that is already
		// playing does nothing.
		if (isPlaying() == null)
			onListItemConfirmClicked(pIndex);
		else if (model.id != mainList.get(pIndex).id) {
			mainDC.showPlayConfirm(pIndex, context.getString(R.string.playConfirm1) + mainList.get(pIndex).name + context.getString(R.string.playConfirm2));
		}
	}

	void onListItemConfirmClicked(int pIndex) {
		if (mainList == null || mainList.size() < pIndex + 1)
			return;
		mainDC.setFocus(pIndex);
		// Stops first, while audioType still describes the old track.
		onPlayStopClicked();
		playIndex = pIndex;
		model.id = mainList.get(playIndex).id;
		model.name = mainList.get(playIndex).name;
		model.type = mainList.get(playIndex).type;
		model.url = mainList.get(playIndex).url;
		model.lrcUrl = mainList.get(playIndex).lrcUrl;
		PlayMacEngine.h.sendEmptyMessage(6);
		PlayMp3Engine.h.sendEmptyMessage(6);
		play();
	}

	void onChangeModeClicked() {
		// Toggles the saved mode between 0, which plays in order, and 1, which plays at random,
		// and keeps mainDC and the toast in step with it.
		if (Configs.getPlayMode(context) == 0) {
			Configs.setPlayMode(context, 1);
			mainDC.changePlayMode(1);
			Toast.makeText(context, context.getString(R.string.PlayMode1), Toast.LENGTH_SHORT).show();
		} else {
			Configs.setPlayMode(context, 0);
			mainDC.changePlayMode(0);
			Toast.makeText(context, context.getString(R.string.PlayMode0), Toast.LENGTH_SHORT).show();
		}
	}

	void onChageVolumeClicked() {
		mainDC.showVolumeBar();
	}

	void onBookmarkClicked() {
		if (audioType == -1)
			return;
		if (audioType == 0) {
			// The engine's reply comes back as handler message 25, which onInfo turns into a
			// success or failure toast.
			PlayMacEngine.h.sendEmptyMessage(8);
		} else {
			PlayMp3Engine.h.sendEmptyMessage(8);
		}
	}

	void onListClicked() {
		if (audioType == -1)
			return;
		mainDC.buildList(mainList);
		mainDC.setFocus(playIndex);
	}

	void onTextClicked() {
		if (audioType != -1) {
			LogInfo.LogOut("-=-=-=-onTextClicked__into");
			mainDC.buildText(model);
		}
		LogInfo.LogOut("-=-=onTextClicked__end");
	}

	void onInfoClicked() {
		if (audioType == -1)
			return;
		mainDC.buildInfo(model);
	}

	/*************************** engine ***************************/
	void onBuffering() {
		mainDC.setPlayStatus(1);
	}

	void onBuffered() {
		mainDC.setPlayStatus(0);
	}

	/**
	 * Moves on automatically at the end of a track, following the same rules as onPlayNextClicked.
	 * It calls onListItemConfirmClicked directly, so no confirmation dialog appears.
	 */
	void onPlayOver() {
		mainDC.changeStartViewToStop();
		mainDC.onPlaying(0, 0);
		mainDC.disWaiting();
		Application.localManager.removeCheckbox();
		if (Configs.getPlayMode(context) == 0) {
			if (playIndex == mainList.size() - 1)
				onListItemConfirmClicked(0);
			else
				onListItemConfirmClicked(playIndex + 1);
		} else {
			int p = (int) (Math.random() * mainList.size());
			if (mainList.size() > 1) {
				while (p == playIndex) {
					p = (int) (Math.random() * mainList.size());
				}
			}
			onListItemConfirmClicked(p);
		}
	}

	void onPlaying(int pos, int dur) {
		// 更新播放进度
		if (isShowDC && ((audioType == 0 && PlayMacEngine.state != 3) || (audioType > 0 && PlayMp3Engine.state != 3))) {
			mainDC.onPlaying(pos, dur);
		}
		// 缓冲状态下收到进度，改为播放状态
		if ((audioType == 0 && PlayMacEngine.state == 1) || (audioType > 0 && PlayMp3Engine.state == 1)) {
			onBuffered();
		}
	}

	void onProbation() {
		// Resets the player controls to stopped before showing the user manager's probation
		// screen.
		mainDC.changeStartViewToStop();
		mainDC.onPlaying(0, 0);
		mainDC.disWaiting();
		mainDC.setPlayStatus(2);
		mainDC.onProbation();
		Application.userManager.showProbationDC();
	}

	void onError(int cause, int cause2) {
		// Cause 0 removes the current entry from mainList and from the local store through
		// deleteLocal. If it was the last entry, playIndex moves back one: with size 3 and index
		// 2, the list shrinks to 2 and the index becomes 1.
		if (cause == 0 && mainList.size() > 0) {
			mainList.remove(playIndex);
			ArrayList<Integer> local = new ArrayList<Integer>();
			local.add(model.id);
			Application.localManager.deleteLocal(local);
			if (playIndex == mainList.size())
				playIndex--;
			mainDC.setPlayStatus(5);
			Toast.makeText(context, context.getString(R.string.errLocalNotExist), Toast.LENGTH_SHORT).show();
			// If the list has emptied, playIndex is -1 and model keeps the removed entry's fields.
			if (playIndex >= 0 && playIndex < mainList.size()) {
				mainDC.setFocus(playIndex);
				model.id = mainList.get(playIndex).id;
				model.name = mainList.get(playIndex).name;
				model.type = mainList.get(playIndex).type;
				model.url = mainList.get(playIndex).url;
				model.lrcUrl = mainList.get(playIndex).lrcUrl;
			}
			mainDC.refreshDC();
			mainDC.onPlaying(0, 0);
		}
		// Cause 1 only shows the online-link error. Any other cause still resets the start button
		// and hides the waiting view.
		if (cause == 1) {
			mainDC.setPlayStatus(4);
			Toast.makeText(context, context.getString(R.string.errOnlineLink), Toast.LENGTH_SHORT).show();
		}
		mainDC.changeStartViewToStop();
		mainDC.disWaiting();
	}

	void onInfo(int cause, int cause2) {
		// Only cause 0 is handled: cause2 0 shows the bookmark-added toast, and any other value
		// shows the bookmark error.
		if (cause == 0) {
			if (cause2 == 0)
				Toast.makeText(context, context.getString(R.string.bookmarkAddSuc), Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(context, context.getString(R.string.bookmarkAddErr), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Saves the volume and hides the bar. onVolume only forwards a new level to the engine without
	 * saving it.
	 */
	public void onSaveVolume(float volume) {
		Configs.setVolume(context, volume);
		mainDC.changeVolumeMute(volume);
		mainDC.disVolumeBar();
	}

	public void onVolume(String per) {
		if (audioType == 0) {
			PlayMacEngine.h.sendMessage(PlayMacEngine.h.obtainMessage(5, per));
		} else {
			PlayMp3Engine.h.sendMessage(PlayMp3Engine.h.obtainMessage(5, per));
		}
	}

	public void onSeek(int per) {
		// The seek value travels as arg1 of message 7 to the engine chosen by audioType.
		if (audioType == 0) {
			PlayMacEngine.h.sendMessage(PlayMacEngine.h.obtainMessage(7, per, 0));
		} else {
			PlayMp3Engine.h.sendMessage(PlayMp3Engine.h.obtainMessage(7, per, 0));
		}
	}

	/*************************** init ***************************/
	@Override
	public void initHandler() {
		// Routes codes from mainDC, the engines and this class to the handler methods. Code 0
		// leads to the probation screen when logged in and to the login dialog otherwise. Code 13
		// uses arg1: 0 continues, 1 starts, and anything else pauses.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (Configs.isLogin)
						onProbation();
					else
						showLoginDialog(PlayManager.this);
					break;
				case 1:
					onBackCliked();
					break;
				case 2:
					onBookmarkClicked();
					break;
				case 3:
					onListClicked();
					break;
				case 4:
					onTextClicked();
					break;
				case 5:
					Application.baoBeiManager.initDC(context);
					Application.baoBeiManager.showDC();
					break;
				case 6:
					Application.postersManager.initDC(context);
					Application.postersManager.showDC();
					break;
				case 11:
					onPlayStopClicked();
					break;
				case 12:
					onPlayPrevsClicked();
					break;
				case 13:
					if (msg.arg1 == 0)
						onPlayContinueClicked();
					else if (msg.arg1 == 1)
						onPlayStartClicked();
					else
						onPlayPauseClicked();
					break;
				case 14:
					onPlayNextClicked();
					break;
				case 15:
					onChangeModeClicked();
					break;
				case 16:
					onSeek(msg.arg1);
					break;
				case 17:
					onVolume(msg.obj.toString());
					break;
				case 18:
					// Expects msg.obj to hold text that parses as a float.
					onSaveVolume(Float.parseFloat(msg.obj.toString()));
					break;
				case 19:
					onListItemClicked(msg.arg1);
					break;
				case 24:
					onError(msg.arg1, msg.arg2);
					break;
				case 25:
					onInfo(msg.arg1, msg.arg2);
					break;
				case 21:
					onPlayOver();
					break;
				case 102:
					onPlaying(msg.arg1, msg.arg2);
					break;
				case 22:
					onBuffering();
					break;
				case 23:
					onBuffered();
					break;
				case 26:
					onListItemConfirmClicked(msg.arg1);
					break;
				case 104:
					mainDC.refreshDC();
					break;
				case 101:
					mainDC.setSeekable(true);
					break;
				case 103:
					mainDC.setPlayStatus(0);
					mainDC.refreshDC();
					mainDC.onStartPlay();
					break;
				case 105://getlastmsg
					fetchWebUrl();
					break;
				case 200:
					// Loads whatever webUrl holds, which is empty if fetchWebUrl found no uri.
					loadBaoBeiUrl(webUrl);
					break;
				}
			}
		};
	}

	protected void showLoginDialog(final BaseManager manager) {
		AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle("提示")
        .setPositiveButton("账户服务", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stops all downloads and records this manager as the one to return to before the
				// login screen is shown.
				Application.loginManager.mainDC.loginFormSetting();
				Application.downloadManager.stopAll();
				Application.loginManager.updatePassword();
				Application.loginManager.setLastManager(manager);
				enterDC(Application.loginManager.mainDC);				
			}
		})
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling puts the player controls back in the stopped state.
				mainDC.changeStartViewToStop();
				mainDC.setPlayStatus(2);
				mainDC.TextViewSettext();
			}
		})
        .create();		
		dialog.setMessage("请注册和登录后，便可获取更多精彩节目！");
		dialog.show();
	}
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
		})
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling here only sets the play status to 1 and leaves playback untouched.
				mainDC.setPlayStatus(1);
			}
		})
        .create();		
		dialog.setMessage("需登录后才能继续操作，是否登录？");
		dialog.show();
	}
	/*************************** gotoTheLastManager ***************************/

	@Override
	public void showDC() {
		// When baobei is 1 the web view is shown and 105 runs fetchWebUrl to load its url. Otherwise
		// the text view is used.
		isShowDC = true;
		mainDC.notifyDataSetChanged();
		if(Configs.baobei==1){
			mainDC.getWeb().setVisibility(View.VISIBLE);
			handler.sendEmptyMessage(105);
		}
		else{
			mainDC.setMainTextView();
		}
		enterDC(mainDC);
	}

	@Override
	public void gotoTheLastManagerSpecilDC(Context context, BaseManager manager) {
		// Returning to this manager goes back one screen and then restarts the current entry with
		// play().
		back();
		play();
	}
	public void loadBaoBeiUrl(String url){
		// Guarded because message 200 can arrive before initDC has created mainDC.
		if(mainDC != null){
			mainDC.loadBaobeiBuyurl(url);
		}
	}
	/**
	 * Written by the fetch thread under the lock on this manager and read on the handler thread
	 * when message 200 arrives.
	 */
	private String webUrl = "";
	/**
	 * Runs on a new thread. If webUrl is already non-empty it only posts 200. Otherwise it fetches
	 * the switch settings and takes the first uri entry whose type is "tlcy". To a url found it then
	 * appends sid, imsi, imei and ttid using '?' or '&', depending on whether the url already has a
	 * query. Failures leave webUrl empty for the next call, and 200 is posted in every case so the
	 * web view is loaded through handler.
	 */
	public void fetchWebUrl () {
		Thread t = new Thread () {
			public void run(){
				// One fetch at a time: a second caller waits and then finds webUrl set.
				synchronized (PlayManager.this) {
				if (!TextUtils.isEmpty(webUrl)) {
					handler.sendEmptyMessage(200);
				} else {
					SharedPreferences preferences = context.getSharedPreferences("UserSession", Context.MODE_APPEND);
					String sid = preferences.getString("sid", "");
					// getServerString's result goes straight to JSONObject. Any parse or key error
					// is caught, and webUrl then stays empty.
					String result = HttpUtils.getServerString(Configs.HostName[8]+"/tlcy/ComponentSwitch.do?"+Configs.clientTypeANDversion[0], null);
					try {
						JSONObject root = new JSONObject(result);
						if (root.getString("result").equals("1")) {
							JSONObject ob = root.getJSONObject("switch");
							JSONArray uris = ob.getJSONArray("uri");
							for (int i=0; i<uris.length();i++) {
								JSONObject temp = uris.getJSONObject(i);
								if (temp.getString("type").equals("tlcy")) {
									webUrl = temp.getString("uri");
									break;
								}
							}
						}
					} catch (Exception e) {						
					}
					// An empty stored sid is replaced with Configs' default sid, after
					// Utils.doDefaultTaoBaoSid runs with the context.
					if(sid == null || sid.trim().equals("")){
						Utils.doDefaultTaoBaoSid(context);
						sid = Configs.TAOBAO_SID_DEFAULT;
					}
					if (!TextUtils.isEmpty(webUrl)) {
						if (!webUrl.contains("?")) {
							webUrl+="?sid=" + sid.trim();
						} else {
							webUrl+="&sid=" + sid.trim();
						}
						String imei=Utils.getIMEI(context);
						String imsi = Utils.getIMSI(context);
						// A missing IMEI is replaced by a fixed fallback, and a missing IMSI
						// reuses the IMEI value.
						if ( imei == null) {
							imei = "000000000000001";
						}
						if (imsi == null) {
							imsi = imei;
						}
						webUrl+="&imsi="+imsi+"&imei="+imei + "&ttid=" + BaoBeiManager.ttid;
					}
					
					handler.sendEmptyMessage(200);
				
				}
				}
			}
			@Override
			public void interrupt() {
				super.interrupt();
			}
		};
		t.start();
	}
}
