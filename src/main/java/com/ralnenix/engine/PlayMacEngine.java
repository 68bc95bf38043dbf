/*
 * Plays a compressed audio stream through an AudioTrack, decoded frame by frame by Macdecode, from
 * either a local file or a temp file that MacDown fills over HTTP in 8 KB cells. Commands arrive
 * as messages on the static handler h, which runs on a looper thread started in onCreate. A second
 * thread polls state and calls DecodeAndPlay while it is 1. Both threads share state, iFileReaded
 * (bytes consumed) and iFileRecvLength (bytes available). Download progress goes to h as message
 * 9, where onDowning starts playback. Messages -1 and 0 must set handler and manager before any
 * other command.
 */
package com.ralnenix.engine;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.ralnenix.Utils.HttpUtils;
import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.Utils;
import com.ralnenix.mac.MacInfo;
import com.ralnenix.mac.Macdecode;
import com.ralnenix.main.Application;
import com.ralnenix.manager.PlayManager;
import com.ralnenix.model.DownModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

public class PlayMacEngine extends Service implements Runnable {
	// path
	String iFileTempPath;

	/**
	 * Header info from the last DecoderInit; null or a sample rate of 0 means nothing can be
	 * played. Byte offsets are turned into seconds as bytes * 8 / getBsRate().
	 */
	MacInfo macInfo;
	/**
	 * Start position in seconds; DecodeAndPlay seeks there on its next pass and then clears it.
	 */
	int bookmarkPos = 0;
	/**
	 * Fraction of AudioTrack.getMaxVolume(); it is kept across tracks and applied each time a
	 * track starts.
	 */
	float volume = 1;
	int retryFlag = 0;
	Macdecode iMacdecode = new Macdecode();
	/**
	 * iFileReaded counts bytes after the header that have already been read into frames;
	 * iTimelength is the duration in seconds.
	 */
	int iFileReaded = 0, iTimelength = 0;
	/**
	 * Local file size, or the HTTP Content-Length; startDown resets it to 0 until the length is
	 * known.
	 */
	int iFileLength = 0;
	/**
	 * When above zero, seekTo checks up to this many frames after the target for one whose first
	 * byte has the top bit set.
	 */
	int Ref_frame_interval = 0;

	// -1 idle, 0 prepared/buffering, 1 playing, 2 paused, 3 stopped
	public static int state = -1;
	/**
	 * Null until the looper thread runs; AsynDown also posts its progress here.
	 */
	public static Handler h;
	/**
	 * Receives every status and progress message this engine reports.
	 */
	Handler handler;
	PlayManager manager;

	// 音效处理 todo,int 32bit?
	AudioTrack iAudioTrack;
	/**
	 * iMacBuf holds one compressed frame of getMacBufSize bytes; iPcmBuf takes the decoded output
	 * and is sized in DecoderInit.
	 */
	byte[] iMacBuf, iPcmBuf;

	// 来电关联
	boolean pauseByPhone = false;
	// read file
	File iReadFile;
	/**
	 * Shared by DecoderInit, seekTo and DecodeAndPlay; its file position is iFileReaded plus the
	 * header.
	 */
	FileInputStream iReadStream;
	// 记录上次可读的文件位置
	long iFileRecvLength;

	// 记录每小块下载的情况
	public boolean[] cellStatus;// 每小块的下载状态

	/**
	 * Set by AsynDown after three failed reads of one cell, and cleared when each download task
	 * starts.
	 */
	boolean isNetError = false;

	// Set at destroy: the polling thread leaves.
	volatile boolean destroyed;
	
	@Override
	public void onCreate() {
		LogInfo.LogOut("onCreate" + getClass().getName());

		// message loop thread
		new Thread(this).start();

		// decode thread
		new Thread() {
			@Override
			public void run() {
				// Polls every 500 ms. DecodeAndPlay returns on pause, short data or end, so the
				// loop re-enters it whenever state is back at 1. isNetError, set after three
				// failed reads of one cell, turns into a stop plus message 24. Ends at destroy.
				while (!destroyed) {
					try {
						if (PlayMacEngine.state == 1) {
							LogInfo.LogOut("DecodeAndPlay.." + getName()
									+ "   isNetError+" + isNetError);
							if (isNetError) {
								PlayMacEngine.state = 3;
								handler.sendMessage(handler.obtainMessage(
										24, 1, 1));
							} else {
								handler.sendEmptyMessage(103);
								DecodeAndPlay();
							}
						}
						sleep(500);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}

	@Override
	public void run() {
		// prepare must run before EventHandler is built, so that h binds to this thread's looper
		// and every command runs on it one after another.
		Looper.prepare();
		h = new EventHandler(Looper.myLooper());
		Looper.loop();
	}

	class EventHandler extends Handler {
		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Case 5 parses obj as text, so an obj that is not a number throws on the looper
			// thread.
			switch (msg.what) {
			case -1:
				handler = (Handler) msg.obj;
				break;
			case 0:
				manager = (PlayManager) msg.obj;
				break;
			case 1:
				Start();
				break;
			case 2:
				Pause();
				break;
			case 3:
				Continue();
				break;
			case 4:
				Stop();
				break;
			case 5:
				setVolume(Float.parseFloat(msg.obj.toString()));
				break;
			case 6:
				setBookMark(msg.arg1);
				break;
			case 7:
				seekToByUser(msg.arg1);
				break;
			case 8:
				addBookmark();
				break;
			case 9:
				onDowning((DownModel) msg.obj);
				break;
			case 101:
				onCallIn();
				break;
			case 102:
				onCallOff();
				break;
			default:
				break;
			}

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Stop comes first, while the looper still exists; destroyed lets the poll thread leave
		// after its current sleep.
		Stop();
		h.getLooper().quit();
		destroyed = true;
		super.onDestroy();
	}

	public void Start() {
		// State 0 keeps the poll thread idle while setup runs.
		state = 0;
		iFileReaded = 0;

		// Type 0 plays a local file directly; any other type is downloaded first, and playback
		// begins from onDowning.
		if (manager.model.type == 0) {
			if (!Utils.isFileExist(manager.model.url)) {
				handler.sendMessage(handler.obtainMessage(
						24, 0, 0, ""));
				return;
			}

			// The length is cut to int, so files over 2 GB would overflow.
			iFileLength = (int) Utils.getTempFileLength(manager.model.url);
			iFileRecvLength = iFileLength;

			// 以下具体播放
			iFileTempPath = manager.model.url;
			DecoderInit();

			if (macInfo == null || macInfo.getSmpRate() == 0) {
				handler.sendEmptyMessage(200);
			} else {
				// Example: a file of 100,014 bytes with a 14-byte header at a bsRate of 32000
				// gives 100000 * 8 / 32000 = 25 seconds.
				iTimelength = (iFileLength - macInfo.getHeadSize()) * 8
						/ macInfo.getBsRate();

				iAudioTrack.play();
				state = 1;
				iAudioTrack.setStereoVolume(volume
						* AudioTrack.getMaxVolume(), volume
						* AudioTrack.getMaxVolume());
			}
		} else {
			iFileTempPath = "/sdcard/NewBook/music/tmp.dat";
			macDown.startDown();
		}

	}

	public void Stop() {
		// A track still buffering has no audio track yet, but its download runs.
		state = 3;
		// manager may still be null if Stop runs from onDestroy before message 0 has arrived.
		if (manager != null && manager.model.type == 1) {
			macDown.stopDown();
		}
		if (iAudioTrack != null) {
			try {
				iAudioTrack.stop();
				iAudioTrack.release();
				iAudioTrack = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void Pause() {
		if (iAudioTrack != null) {
			// With no track, state is left as it is, so a buffering track stays at 0.
			state = 2;
			try {
				iAudioTrack.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void Continue() {
		if (iAudioTrack != null) {
			try {
				state = 1;
				iAudioTrack.play();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setVolume(float b) {
		volume = b;
		// The value is always stored; when nothing is playing or paused it is applied when the
		// next track starts.
		if ((state == 1 || state == 2)
				&& iAudioTrack != null) {
			iAudioTrack.setStereoVolume(volume
					* AudioTrack.getMaxVolume(), volume
					* AudioTrack.getMaxVolume());
		}
	}

	public void onDowning(DownModel m) {
		// The received length is updated for every message, whatever its id.
		iFileRecvLength = m.position;

		// Playback starts only once more than 5120 bytes lie past the read point. Example: with
		// position 8192 and iFileReaded 0, 8192 > 5120 starts it.
		if (m.id == manager.model.id
				&& PlayMacEngine.state == 0
				&& iFileRecvLength - iFileReaded > 1024 * 5) {

			DecoderInit();
			// A header that gives no usable stream cannot be played: stop and report it.
			if (macInfo == null || macInfo.getSmpRate() == 0) {
				Stop();
				handler.sendMessage(handler.obtainMessage(24, 1, 0));
				return;
			}
			handler.sendMessage(handler.obtainMessage(101));

			// Uses a fixed 14-byte offset here, the same one seekTo adds when it skips.
			iTimelength = (iFileLength - 14) * 8 / macInfo.getBsRate();

			iAudioTrack.play();
			iAudioTrack.setStereoVolume(volume
					* AudioTrack.getMaxVolume(), volume
					* AudioTrack.getMaxVolume());

			// A bookmark in seconds becomes a byte offset: 60 s at bsRate 32000 gives 240000. If
			// too little has been downloaded, seekToByUser restarts the download at the cell that
			// holds it.
			if (bookmarkPos > 0 && iFileLength > 0) {
				iFileReaded = bookmarkPos * macInfo.getBsRate() / 8;
				if (iFileRecvLength - iFileReaded > 1024 * 5) {
					state = 1;
				} else
					seekToByUser((int) ((long) iFileReaded * 100 / iFileLength));
			} else {
				state = 1;
			}
		}
	}

	public void seekTo(int secondsOrPer, boolean isTime) {
		// State 2 makes a running DecodeAndPlay loop break out while the stream is replaced; the
		// earlier state is restored at the end.
		int lastState = state;
		state = 2;
		iReadFile = new File(iFileTempPath);
		try {
			// Waits with no limit until the download has passed the read position; not on the
			// message thread, where the progress messages that move it could not arrive.
			while (iFileRecvLength < iFileReaded && Looper.myLooper() != h.getLooper()) {
				Thread.sleep(400);
			}

			// Each seek opens a new stream and positions it with skip from the start of the file.
			iReadStream = new FileInputStream(iReadFile);
			if (isTime) {
				// The offset is rounded down to whole frames: 10 s at bsRate 32000 is 40000 bytes,
				// and with 384-byte frames that becomes 104 * 384 = 39936.
				iFileReaded = secondsOrPer * macInfo.getBsRate() / 8
						/ iMacBuf.length * iMacBuf.length;
			} else {
				// The long arithmetic keeps length * percent from overflowing: 1,000,000 bytes at
				// 50% is 500000, rounded to 1302 * 384 = 499968.
				iFileReaded = (int) ((long) iFileLength * secondsOrPer / 100
						/ iMacBuf.length * iMacBuf.length);
			}
			if (Ref_frame_interval > 0 && iFileReaded > 0) {
				// step back one frame and look for a reference frame
				iReadStream.skip(iFileReaded + 14 - iMacBuf.length);
				iFileReaded = iFileReaded - iMacBuf.length;

				int i = 0;
				while (true) {
					i++;
					iReadStream.read(iMacBuf);
					// A frame with the top bit set ends the search and reopens the stream at
					// iFileReaded + 14 less one frame. Otherwise iFileReaded moves one frame per
					// read until the interval is used up.
					int refBit = iMacBuf[0] & 0x80;
					LogInfo.LogOut("Ref_frame_interval=" + Ref_frame_interval
							+ " i=" + i + " iMacBuf[0]=" + iMacBuf[0]
							+ " iMacBuf[0]&128=" + refBit);
					if (i > Ref_frame_interval)
						break;
					else {
						if (refBit == 128) {
							iReadFile = new File(iFileTempPath);
							iReadStream = new FileInputStream(iReadFile);
							iReadStream.skip(iFileReaded + 14
									- iMacBuf.length);
							break;
						}
					}
					iFileReaded = iFileReaded + iMacBuf.length;
				}
			} else
				iReadStream.skip(iFileReaded + 14);
		} catch (Exception io) {
			io.printStackTrace();
		}
		state = lastState;
	}

	public void seekToByUser(int per) {
		// Local files seek at once. Downloads get a target time and cell: 819200 bytes at 50% is
		// byte 409600, cell 409600 / 8192 = 50, and 102 s at bsRate 32000.
		if (manager.model.type == 0) {
			seekTo(per, false);
		} else {
			int aimTime = (int) ((long) iFileLength * per / 100 * 8 / macInfo.getBsRate());
			int aimCell = (int) ((long) iFileLength * per / 100 / cellData.length);
			if (aimCell < cellStatus.length) {
				int firstCellToDown = aimCell;
				// Counts the downloaded cells in a row from aimCell. Any count seeks inside the
				// file; none restarts the download at aimCell.
				for (int i = aimCell; i < cellStatus.length; i++) {
					if (cellStatus[i]) {
						firstCellToDown++;
					} else {
						break;
					}
				}
				LogInfo.LogOut("firstCellToDown=" + firstCellToDown
						+ "   aimCell=" + aimCell);
				if (firstCellToDown - aimCell > 0) {
					seekTo(per, false);
				} else {
					// Playing drops back to buffering (state 0) and reports 22 until onDowning has
					// enough data again.
					if (state == 1) {
						state = 0;
						handler.sendEmptyMessage(22);
					}
					macDown.seekTo(firstCellToDown);
				}
				// When not playing, the target time is saved so that playback resumes there once
				// it starts.
				if (state != 1)
					setBookMark(aimTime);
				handler.sendMessage(handler.obtainMessage(
						102, aimTime, iTimelength));
			}

		}
	}

	public void setBookMark(int sec) {
		bookmarkPos = sec;
	}

	public void addBookmark() {
		// The position is saved in seconds; the reply is 25 with arg2 0 on success and 1 on
		// failure.
		if (state == 1 || state == 2) {
			boolean rs = Application.bookmarksManager.addBookmark(
					manager.parentName, manager.parentID, manager.mainList,
					manager.playIndex, iFileReaded * 8 / macInfo.getBsRate(),
					iTimelength);
			if (rs) {
				handler.sendMessage(handler
						.obtainMessage(25, 0, 0));
			} else {
				handler.sendMessage(handler
						.obtainMessage(25, 0, 1));
			}
		}
	}

	private void DecodeAndPlay() {
		long lastProgressTime = 0;
		boolean isBuffing = false;
		LogInfo.LogOut("DecodeAndPlay.1.");
		try {
			if (bookmarkPos > 0) {
				seekTo(bookmarkPos, true);
				bookmarkPos = 0;
			}
			// Decodes only when the read point is behind the received bytes and more than 5 KB has
			// arrived; otherwise it reports buffering.
			if (iFileReaded < iFileRecvLength && iFileRecvLength > 1024 * 5) {
				handler.sendEmptyMessage(23);
				while (iReadStream != null) {
					try {
						if (state == 2) {
							break;
						}
						int read = iReadStream.read(iMacBuf, 0,
								iMacBuf.length);
						// A short read before the last frame means the data has not arrived yet,
						// so state goes to 0 to wait.
						if (read == iMacBuf.length) {
							if (state == 1 && iAudioTrack != null) {
								iMacdecode.decode(iMacBuf, iPcmBuf);
								if (iAudioTrack != null) {
									iAudioTrack.write(iPcmBuf, 0,iPcmBuf.length);
								}
							} else {
								break;
							}
						} else {
							if (iFileReaded < iFileLength
									- macInfo.getHeadSize()
									- macInfo.getMacBufSize()) {
								state = 0;
							}
							break;
						}
						iFileReaded += iMacBuf.length;
						// Progress is sent at most every 400 ms, and any queued 102 is removed
						// first, so only the newest position waits.
						if (state == 1
								&& Math.abs(System.currentTimeMillis()
										- lastProgressTime) > 400) {
							lastProgressTime = System.currentTimeMillis();
							if (handler.hasMessages(102)) {
								handler.removeMessages(102);
							}
							handler.sendMessage(handler
									.obtainMessage(102,
											iFileReaded * 8
													/ macInfo.getBsRate(),
											iTimelength));
						}
						// && binds tighter than ||, so this stops when not playing near the end of
						// the file, or when the read point is within one frame of the received
						// bytes.
						if (state != 1
								&& iFileReaded > iFileLength - iMacBuf.length - macInfo.getHeadSize()
								|| iFileReaded > iFileRecvLength - iMacBuf.length) {
							isBuffing = true;
							handler.sendEmptyMessage(22);
							break;
						} else {
							Thread.sleep(2);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				isBuffing = true;
				handler.sendEmptyMessage(22);
			}
		} catch (Exception io) {
			io.printStackTrace();
			handler.sendMessage(handler.obtainMessage(24, 1, 0));
		}
		// Reached with state 1 and no buffering only when the loop ended for another reason: it
		// reports 21, then closes and clears the stream.
		if (state == 1 && !isBuffing) {
			handler.sendEmptyMessage(21);
			try {
				if (iReadStream != null) {
					iReadStream.close();
					iReadStream = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void DecoderInit() {
		iReadFile = new File(iFileTempPath);
		try {
			iReadStream = new FileInputStream(iReadFile);

			macInfo = iMacdecode.init(iReadStream);
			// A sample rate of 0 means init found no usable header, and Start reports this as 200,
			// onDowning as a link error.
			if (macInfo != null && macInfo.getSmpRate() != 0) {
				iMacBuf = new byte[macInfo.getMacBufSize()];

				// 解码准备
				int iBitLen = 16;
				int iMinBufSize = AudioTrack.getMinBufferSize(
						macInfo.getSmpRate(),
						AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						AudioFormat.ENCODING_PCM_16BIT);

				LogInfo.LogOut("iMinBufSize" + iMinBufSize);
				LogInfo.LogOut("iStInfo.getSmpRate():" + macInfo.getSmpRate()
						+ " iStInfo.getMacBufSize():"
						+ macInfo.getMacBufSize() + "  ");

				// A seek into data not yet downloaded comes here again: the old track is let go.
				if (iAudioTrack != null)
					iAudioTrack.release();
				if (macInfo.getNumChannels() == 1) {
					iAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
							macInfo.getSmpRate(),
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							1024 * iBitLen / 16 * 8,
							AudioTrack.MODE_STREAM);
					iPcmBuf = new byte[1024 * iBitLen / 16 * 8];
				} else {
					iAudioTrack = new AudioTrack(
							AudioManager.STREAM_MUSIC,
							macInfo.getSmpRate(),
							AudioFormat.CHANNEL_CONFIGURATION_STEREO,
							AudioFormat.ENCODING_PCM_16BIT,
							1024 * iBitLen / 16 * 8 * 2,
							AudioTrack.MODE_STREAM);
					iPcmBuf = new byte[1024 * iBitLen / 16 * 8 * 2];
				}
				// Counts the header bytes too; Start and onDowning compute the value again
				// afterwards.
				iTimelength = (iFileLength) * 8 / macInfo.getBsRate();// 计算播放时间
				handler.sendMessage(handler.obtainMessage(
						27, true));
			}
		} catch (IOException io) {
			io.printStackTrace();
		}
	}

	// 暂停播放，当来电时调用
	void onCallIn() {
		// Pause changes nothing without a track, so a call during buffering only sets
		// pauseByPhone.
		if (state == 0 || state == 1) {
			pauseByPhone = true;
			Pause();
		}
	}

	// 继续播放
	void onCallOff() {
		// A pause made by the user is left as it is.
		if (state == 2 && pauseByPhone) {
			pauseByPhone = false;
			Continue();
		}
	}

	public MacDown macDown = new MacDown();
	/**
	 * One 8192-byte buffer per cell, used for both reading and writing; cell i starts at byte i *
	 * 8192 of the temp file.
	 */
	public byte[] cellData = new byte[1024 * 8];
	public class MacDown {

		RandomAccessFile outputStream;
		InputStream inputStream;
		HttpURLConnection conn;
		int cellNumber = 0;
		AsynDown down = null;

		public boolean startDown() {
			iFileLength = 0;
			File file = new File(iFileTempPath);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Only one task runs at a time; false means one is still running.
			if (down == null || down.isFinished()) {
				down = new AsynDown();
				down.execute(0);
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Cancels any running task and starts a new one at aimCell.
		 */
		public void seekTo(int aimCell) {
			if (down != null) {
				if (!down.isFinished()) {
					down.stop();
					down = null;
				}
			}
			down = new AsynDown();
			down.execute(aimCell);
		}

		public boolean stopDown() {
			if (down != null) {
				if (!down.isFinished()) {
					down.stop();
					down = null;
					return true;
				}
			}
			return false;
		}

		/**
		 * Without wifi, the system's default proxy is used when one is set. The previous stream is
		 * closed before it is replaced.
		 */
		public void getConn(URL url) {
			if (conn != null) {
				conn.disconnect();
			}
			conn = null;
			try {
				if (HttpUtils.isWifi()) {
					conn = (HttpURLConnection) url.openConnection();
				} else {
					String strHost = android.net.Proxy.getDefaultHost();
					if (strHost != null) {
						java.net.Proxy proxy = new java.net.Proxy(
								java.net.Proxy.Type.HTTP,
								new InetSocketAddress(
										android.net.Proxy.getDefaultHost(),
										android.net.Proxy.getDefaultPort()));
						conn = (HttpURLConnection) url.openConnection(proxy);
					} else {
						conn = (HttpURLConnection) url.openConnection();
					}
				}
				conn.setConnectTimeout(1000 * 60);
				conn.setReadTimeout(1000 * 60);
				conn.setRequestProperty("Accept", "*/*");
				conn.setRequestProperty("Accept-Language", "zh-cn");
				conn.setRequestProperty("Accept-Encoding", "");
				conn.setRequestProperty("User-Agent",
						"Android; Linux 2.6; Webkit");
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public boolean getFileAndLength(String strUrl) {
			boolean result = false;
			try {
				URL url = new URL(strUrl);
				getConn(url);

				inputStream = conn.getInputStream();
				// Example: 20000 bytes gives 2 full cells plus a remainder, so 3 cells.
				iFileLength = conn.getContentLength();
				cellNumber = iFileLength / cellData.length;
				cellNumber = iFileLength % cellData.length == 0 ? cellNumber
						: (cellNumber + 1);

				cellStatus = new boolean[cellNumber];
				LogInfo.LogOut("getFileLengthAndHead.filelength="
						+ iFileLength);

				// Fills the temp file to its full length, so that any cell can later be written at
				// its own offset.
				buildEmptyFile();
				LogInfo.LogOut("getFileLengthAndHead.buildEmptyFile.cellnumber="
						+ cellNumber);
				result = true;
			} catch (Exception e) {
			}
			return result;
		}

		public boolean getFileFromSeek(int start, String strUrl) {
			boolean result = false;
			try {
				URL url = new URL(strUrl);
				getConn(url);

				// Range has to be set before getInputStream, which sends the request.
				conn.setRequestProperty("Range", "bytes=" + start + "-");
				inputStream = conn.getInputStream();

				LogInfo.LogOut("getFileFromSeek.filelength="
						+ conn.getContentLength() + "  rangeFrom=" + start);
				result = true;
			} catch (Exception e) {
			}
			return result;
		}

		// Size of the final cell; a full cell when the length divides evenly.
		int lastCellLength() {
			int rest = iFileLength % cellData.length;
			// Example: 20000 gives 3616, 16384 gives 8192, and 0 gives 0.
			return rest == 0 && iFileLength > 0 ? cellData.length : rest;
		}

		public void buildEmptyFile() {
			try {
				FileOutputStream outputStreamFile = new FileOutputStream(
						new File(iFileTempPath));
				for (int i = 0; i < cellNumber - 1; i++) {
					outputStreamFile.write(cellData);
				}
				outputStreamFile.write(cellData, 0, lastCellLength());
				outputStreamFile.close();
				if (outputStream != null) {
					outputStream.close();
					outputStream = null;
				}
				// "rws" writes content and metadata to disk on every write.
				outputStream = new RandomAccessFile(
						new File(iFileTempPath), "rws");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public boolean readDataToCell(InputStream read, int cellLength) {
			boolean rs = false;
			// this may fail,so use while loop
			int followByte = 0;
			try {
				while (followByte != cellLength) {
					// read may return fewer bytes than asked for, so it loops until the cell is
					// full; end of stream or an exception returns false.
					int re = read.read(cellData, followByte, cellLength
							- followByte);
					if (re != -1) {
						followByte = followByte + re;
					} else {
						break;
					}
				}
				if (followByte == cellLength)
					rs = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return rs;
		}

		public void saveDataToFile(int cellIndex, int cellLength) {
			try {
				LogInfo.LogOut("saveDataToFile.cellNumber=" + cellIndex
						+ "  dataLength=" + cellLength + "   cellStatus="
						+ cellStatus[cellIndex]);
				// Writes at the cell's own offset, then marks it downloaded for seekToByUser.
				outputStream.seek(cellData.length * cellIndex);
				outputStream.write(cellData, 0, cellLength);
				cellStatus[cellIndex] = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		class AsynDown extends AsyncTask<Integer, String, String> {
			boolean isStop = false;
			DownModel model = new DownModel();

			@Override
			protected String doInBackground(Integer... params) {
				try {

					model.id = manager.model.id;
					model.url = manager.model.url;
					isStop = false;
					isNetError = false;
					int currentCell = params[0];// 0: fetch the file length and start from the beginning
					int retryFlag = 0;
					if (currentCell == 0) {
						// Tries three times; on the fourth pass it reports 24 with arg2 1 and
						// ends.
						for (int i = 0; i < 4; i++) {
							if (isStop) {
								return null;
							}
							if (i == 3) {
								handler.sendMessage(handler.obtainMessage(
										24, 1, 1));
								return null;
							}
							if (getFileAndLength(model.url)) {
								break;
							}
						}
					} else {
						for (int i = 0; i < 4; i++) {
							if (isStop) {
								return null;
							}
							if (i == 3) {
								handler.sendMessage(handler.obtainMessage(
										24, 1, 1));
								return null;
							}
							if (getFileFromSeek(cellData.length * currentCell,
									model.url)) {
								break;
							}
						}
					}
					if (cellNumber > currentCell) {

						// A failed cell sets i back by one so that the same cell is tried again;
						// retryFlag counts failures in a row and a success resets it.
						for (int i = currentCell; i < cellNumber; i++) {
							if (isStop) {
								break;
							}

							// 下载完信息单独做出来
							if (i == cellNumber - 1) {
								if (readDataToCell(inputStream, lastCellLength())) {
									saveDataToFile(i, lastCellLength());
									model.position = cellData.length
											* i
											+ lastCellLength();
									// The same model object is sent each time; position is the end
									// offset of the cell just saved.
									h.sendMessage(h.obtainMessage(
											9, model));
									retryFlag = 0;
								} else {
									i--;
									retryFlag++;
								}
							} else {
								if (readDataToCell(inputStream, cellData.length)) {
									saveDataToFile(i, cellData.length);
									model.position = cellData.length * (i + 1);
									h.sendMessage(h.obtainMessage(
											9, model));
									retryFlag = 0;
								} else {
									i--;
									retryFlag++;
								}

							}
							if (retryFlag > 2) {// 一个块尝试读取三次
								isNetError = true;
								// i is -1 only when cell 0 failed, which also sends 24 with arg2
								// 0.
								if(i == -1){
									handler.sendMessage(handler.obtainMessage(24, 1, 0));
								}
								return null;
							}
							// A failed read may have used part of the stream: ask again from the
							// first byte of the cell to retry.
							if (retryFlag > 0 && !isStop)
								getFileFromSeek(cellData.length * (i + 1), model.url);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			/**
			 * cancel(true) can interrupt a blocking read; isStop ends the loops at their next
			 * check.
			 */
			public void stop() {
				isStop = true;
				super.cancel(true);
			}

			public boolean isFinished() {
				return getStatus() == Status.FINISHED;
			}
		}
	}
}
