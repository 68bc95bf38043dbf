/*
 * Plays MP3 audio from a local file or from an HTTP download cached in a temp file, decoding
 * frames with MP3 and writing the PCM to an AudioTrack. Commands arrive as messages on the static
 * handler h, which runs on a looper thread of its own, and every report goes to the handler passed
 * in by message -1. The download fills the temp file cell by cell and posts each saved position
 * back through h; once enough bytes lie past the read point, a track is built and state moves to
 * 1. A polling thread then runs DecodeAndPlay while state is 1 and no network error is set,
 * breaking out to buffer when it nears the received length. The static state field is shared by
 * these threads and by call handling, which pauses and resumes playback around phone calls.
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
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ralnenix.Utils.HttpUtils;
import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.Utils;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.manager.PlayManager;
import com.ralnenix.model.DownModel;
import com.ralnenix.mp3.MP3;
import com.ralnenix.mp3.Mp3Info;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/**
 * 音频
 */
public class PlayMp3Engine extends Service implements Runnable {

	// 0 preparing, 1 playing, 2 paused, 3 stopped
	public static int state = -1;
	/**
	 * Handler on this service's own looper thread, set in run; other classes and the download post
	 * to it, and EventHandler maps each what code to a method.
	 */
	public static Handler h;

	/**
	 * Current track and playlist, set by message 0; Start reads it without a null check, so
	 * message 0 must come before any start.
	 */
	PlayManager manager;

	/**
	 * Receives every status and progress report; set by message -1.
	 */
	Handler handler;
	AudioTrack iAudioTrack;
	/**
	 * Position to resume from, in the same units as iTimelength; DecodeAndPlay seeks to it once
	 * and then clears it.
	 */
	int bookmarkPos = 0;
	/**
	 * Factor applied to AudioTrack.getMaxVolume for both channels.
	 */
	float volume = 1;
	int retryFlag = 0;

	/**
	 * iMp3Buf holds raw file bytes read in blocks of Mp3Info.getMainBufSize(); iPcmBuf receives
	 * the PCM of each decoded frame.
	 */
	byte[] iMp3Buf, iPcmBuf;
	MP3 iMp3decode = new MP3();
	/**
	 * Bytes the decoder has consumed, set to a file offset by seekTo; it is compared with
	 * iFileRecvLength to decide on buffering and converted into the progress time.
	 */
	int iFileReaded = 0;
	/**
	 * Path decoded from: the local file itself for type 0, a fixed temp file for downloads.
	 */
	String iFileTempPath;

	/**
	 * Header info parsed from the first block of the file; a sample rate of 0 means no usable
	 * header.
	 */
	Mp3Info mp3Info;

	FileInputStream iReadStream;

	File iReadFile;

	/**
	 * Total length, computed as the byte count times 8 divided by the bit rate from mp3Info.
	 */
	int iTimelength = 0;

	// Set at destroy: the polling thread leaves and the call listener is removed.
	volatile boolean destroyed;

	/**
	 * Kept so that onDestroy can unregister it.
	 */
	TelListener telListener;

	/**
	 * Registers for call state, starts the looper thread that creates h, then starts the polling
	 * thread.
	 */
	@Override
	public void onCreate() {
		LogInfo.LogOut("onCreate" + this.getClass().getName());
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		mTelephonyMgr.listen(telListener = new TelListener(), PhoneStateListener.LISTEN_CALL_STATE);

		new Thread(this).start();

		// Polls every 500 ms. DecodeAndPlay blocks this thread until the file ends, state leaves 1
		// or 2, or data runs short; the next poll at state 1 resumes from the kept stream and ptr.
		new Thread() {
			public void run() {
				while (!destroyed) {
					try {
						if (state == 1) {
							LogInfo.LogOut("DecodeAndPlay.." + this.getName() + "   isNetError+" + isNetError);
							// The download sets isNetError after three failed reads of one cell,
							// so playback stops instead of waiting for data that will not arrive.
							if (isNetError) {
								state = 3;
								handler.sendMessage(handler.obtainMessage(24, 1, 1));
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

	/**
	 * Runs on the thread started in onCreate; h stays null until the handler is created here.
	 */
	@Override
	public void run() {
		Looper.prepare();
		h = new EventHandler(Looper.myLooper());
		Looper.loop();
	}

	/**
	 * Resets to preparing. A network track fetches its link when not logged in or when none is
	 * stored yet, and the links are saved both in the model and in its playlist entry. Local files
	 * play at once; downloads start playing later, from onDowning.
	 */
	public void Start() {
		state = 0;
		iFileReaded = 0;
		pauseByPhone = false;
		if (manager.model.type == 1) {
			if (!Configs.isLogin || manager.model.url == null) {
				String[] rs = GetUrlEngine.getUrl(manager.model.id);
				// rs[1] is the audio link and rs[2] the lyric link, as the else branch stores
				// them.
				if (rs == null || rs.length < 2 || rs[0] == null || rs[1] == null) {
					handler.sendMessage(handler.obtainMessage(24, 1, 0, ""));
					return;
				} else if (Configs.isForceUpdate) {
					handler.sendEmptyMessage(11);
					return;
				} else if (rs[1].equals("0")) {
					// A link of "0" posts what 0 after 800 ms instead of playing.
					handler.sendEmptyMessageDelayed(0, 800);
					return;
				} else if (rs[2] != null && rs[2].equals("0")) {
					handler.sendMessage(handler.obtainMessage(24, 1, 0, ""));
					return;
				} else {
					manager.model.url = rs[1];
					manager.model.lrcUrl = rs[2];
					manager.mainList.get(manager.playIndex).url = rs[1];
					manager.mainList.get(manager.playIndex).lrcUrl = rs[2];
				}
			}
			manager.checkAudioType();
		}
		// Stopped while the link was fetched.
		if (state == 3)
			return;
		// Audio type 0 is played by PlayMacEngine; a start already queued there is not queued a
		// second time.
		if (manager.audioType == 0) {// com.ralnenix.engine.PlayMacEngine
			if (!PlayMacEngine.h.hasMessages(1)) {
				PlayMacEngine.h.sendEmptyMessage(1);
			} else {
				LogInfo.LogOut("-------------------------------SkipMessageMac---------------------------");
			}
			return;
		}
		if (manager.model.type == 0) {
			if (!Utils.isFileExist(manager.model.url)) {
				handler.sendMessage(handler.obtainMessage(24, 0, 0, ""));
				return;
			}
			// The whole file is local, so the received length equals the file length and the
			// buffering check in DecodeAndPlay can never trip.
			iFileLength = (int) Utils.getTempFileLength(manager.model.url);
			iFileRecvLength = iFileLength;
			iFileTempPath = manager.model.url;
			DecoderInit();
			if (mp3Info.getSmpRate() == 0) {
				handler.sendEmptyMessage(200);
				return;
			}
			// Example: a 1,600,100-byte file with a 100-byte header at a bit rate of 128000 gives
			// 1,600,000 * 8 / 128000 = 100.
			iTimelength = (iFileLength - mp3Info.getHeadSize()) * 8 / (mp3Info.getBsRate());
			iAudioTrack.play();
			// State 1 lets the polling thread start DecodeAndPlay within 500 ms.
			state = 1;
			iAudioTrack.setStereoVolume(volume * AudioTrack.getMaxVolume(), volume * AudioTrack.getMaxVolume());
		} else {
			// The track is built in onDowning once enough bytes have arrived.
			iFileTempPath = "/sdcard/NewBook/music/tmp.dat";
			mp3Down.startDown();
		}
	}

	public void Stop() {
		// State goes to 3 before the track stops so the decode loop, which breaks on any state
		// other than 1 or 2, leaves. A track still buffering has no audio track yet, but its
		// download runs.
		state = 3;
		if (manager != null && manager.model.type == 1) {
			mp3Down.stopDown();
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

	/**
	 * With no track yet (still preparing), nothing changes, state included.
	 */
	public void Pause() {
		if (iAudioTrack != null) {
			state = 2;
			try {
				iAudioTrack.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With no track, state stays as it is.
	 */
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

	/**
	 * The value is kept even when no track is playing and is applied when the next track starts.
	 */
	public void setVolume(float v) {
		volume = v;
		if ((state == 1 || state == 2) && iAudioTrack != null) {

			iAudioTrack.setStereoVolume(volume * AudioTrack.getMaxVolume(), volume * AudioTrack.getMaxVolume());
		}
	}

	public void setBookMark(int b) {
		bookmarkPos = b;
	}

	/**
	 * Downloads the current model's url into iFileTempPath in cells the size of cellData, one
	 * AsynDown at a time; every new task first stops the one before it.
	 */
	public class Mp3Down {

		HttpURLConnection conn;

		RandomAccessFile outputStream;
		InputStream inputStream;

		int cellNumber = 0;

		int downHashCode;

		AsynDown down = null;

		/**
		 * Starts at cell 0, whose request fetches the length and rebuilds the temp file and
		 * cellStatus from scratch.
		 */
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
			if (down != null && !down.isFinished()) {
				down.stop();
				down = null;
			}
			down = new AsynDown();
			down.execute(0);
			return true;
		}

		/**
		 * Restarts the download at a given cell, keeping the temp file and cellStatus, so cells
		 * already saved stay valid.
		 */
		public void seekTo(int nextNumber) {
			if (down != null && !down.isFinished()) {
				down.stop();
				down = null;
			}
			down = new AsynDown();
			down.execute(nextNumber);
		}

		/**
		 * Returns true only when a running task was stopped.
		 */
		public boolean stopDown() {
			boolean rs = false;
			if (down != null && !down.isFinished()) {
				down.stop();
				down = null;
				rs = true;
			}
			return rs;
		}

		/**
		 * Opens a new connection after dropping the old one; off Wi-Fi it goes through the system
		 * default proxy when one is set.
		 */
		public void getConn(URL requestUrl) {
			if (conn != null)
				conn.disconnect();
			conn = null;
			try {
				if (HttpUtils.isWifi()) {
					conn = (HttpURLConnection) requestUrl.openConnection();
				} else {
					String proxyHost = android.net.Proxy.getDefaultHost();
					if (proxyHost != null) {
						java.net.Proxy p = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy
								.getDefaultPort()));
						conn = (HttpURLConnection) requestUrl.openConnection(p);
					} else {
						conn = (HttpURLConnection) requestUrl.openConnection();
					}
				}
				conn.setConnectTimeout(60 * 1000);
				conn.setReadTimeout(60 * 1000);
				conn.setRequestProperty("Accept", "*/*");
				conn.setRequestProperty("Accept-Language", "zh-cn");
				conn.setRequestProperty("Accept-Encoding", "");
				conn.setRequestProperty("User-Agent", "Android; Linux 2.6; Webkit");
				// The previous response stream is closed here; callers then take the stream of the
				// new connection.
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Rounds the cell count up: a length of 40000 with 16384-byte cells gives 2 full cells
		 * plus a 7232-byte last one, 3 in all. Any exception, a failed connect included, returns
		 * false so the caller can retry.
		 */
		public boolean getFileAndLength(String url) {
			boolean rs = false;
			try {
				URL requestUrl = new URL(url);
				getConn(requestUrl);
				inputStream = conn.getInputStream();
				iFileLength = conn.getContentLength();
				cellNumber = iFileLength / cellData.length;
				cellNumber = iFileLength % cellData.length == 0 ? cellNumber : cellNumber + 1;
				cellStatus = new boolean[cellNumber];
				LogInfo.LogOut("getFileLengthAndHead.filelength=" + iFileLength);
				buildEmptyFile();
				LogInfo.LogOut("getFileLengthAndHead.buildEmptyFile.cellnumber=" + cellNumber);
				rs = true;
			} catch (Exception e) {
			}
			return rs;
		}

		/**
		 * Requests the file from a byte offset with a Range header, so the body starts at that
		 * cell; cell 3, for example, starts at byte 49152.
		 */
		public boolean getFileFromSeek(int rangeFrom, String url) {
			boolean rs = false;
			try {
				URL requestUrl = new URL(url);
				getConn(requestUrl);
				conn.setRequestProperty("Range", "bytes=" + rangeFrom + "-");
				inputStream = conn.getInputStream();
				LogInfo.LogOut("getFileFromSeek.filelength=" + conn.getContentLength() + "  rangeFrom=" + rangeFrom);
				rs = true;
			} catch (Exception e) {
			}
			return rs;
		}

		// Size of the final cell; a full cell when the length divides evenly.
		int lastCellLength() {
			// Examples: a length of 40000 gives 7232, 32768 gives 16384 rather than 0, and 0 gives
			// 0.
			int rest = iFileLength % cellData.length;
			return rest == 0 && iFileLength > 0 ? cellData.length : rest;
		}

		/**
		 * Fills the temp file with cellNumber cells so it has its full length before any cell
		 * arrives, then opens it for random-access writes; "rws" makes each write reach the device
		 * synchronously.
		 */
		public void buildEmptyFile() {
			try {
				FileOutputStream outputStreamFile = new FileOutputStream(new File(iFileTempPath));
				for (int i = 0; i < cellNumber - 1; i++) {
					outputStreamFile.write(cellData);
				}
				outputStreamFile.write(cellData, 0, lastCellLength());
				outputStreamFile.close();
				if (outputStream != null) {
					outputStream.close();
					outputStream = null;
				}
				outputStream = new RandomAccessFile(new File(iFileTempPath), "rws");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Fills cellData from index 0 up to dataLength, looping over short reads; returns true
		 * only when every byte arrived, and false on end of stream or an exception.
		 */
		public boolean readDataToCell(InputStream inputStream, int dataLength) {
			boolean rs = false;
			int readed = 0;
			try {
				LogInfo.LogOut("readDataToCell.totalCellNumber=" + cellNumber + "  iFileLength=" + iFileLength + "   iFileRecvLength=" + iFileRecvLength
						+ " dataLength=" + dataLength);

				int r;
				for (; readed != dataLength; readed += r) {
					r = inputStream.read(cellData, readed, dataLength - readed);
					if (r == -1)
						break;

				}
				if (readed == dataLength) {
					rs = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rs;

		}

		/**
		 * Writes the cell at its own offset, cellIndex times the cell size, so cells can land in
		 * any order after a seek; marks it saved for seekToByUser.
		 */
		public void saveDataToFile(int cellIndex, int dataLength) {
			try {
				LogInfo.LogOut("saveDataToFile.cellNumber=" + cellIndex + "  dataLength=" + dataLength + "   cellStatus=" + cellStatus[cellIndex]
						+ "  down=" + down);
				outputStream.seek(cellData.length * cellIndex);
				outputStream.write(cellData, 0, dataLength);
				cellStatus[cellIndex] = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Takes the first cell to fetch as its single parameter and reads cells in order from
		 * there to the end.
		 */
		class AsynDown extends AsyncTask<Integer, String, String> {
			boolean isStop = false;

			/**
			 * Snapshot of the track id and url; every progress message carries this same object,
			 * and onDowning ignores those whose id is no longer the current one.
			 */
			DownModel model = new DownModel();

			@Override
			protected String doInBackground(Integer... params) {
				try {
					model.id = manager.model.id;
					model.url = manager.model.url;
					isStop = false;
					isNetError = false;
					int currentCell = params[0];
					int retryFlag = 0;
					// Cell 0 is a fresh download that must learn the length, and any other cell
					// resumes with a Range request; each path gets three tries before posting 24
					// to handler.
					if (currentCell == 0) {
						for (int i = 0; i < 4; i++) {
							if (isStop)
								return null;
							if (i == 3) {
								LogInfo.LogOut("getFileAndLength error");
								handler.sendMessage(handler.obtainMessage(24, 1, 1));
								return null;
							}
							if (Mp3Down.this.getFileAndLength(model.url)) {
								break;
							}
						}
					} else {
						for (int i = 0; i < 4; i++) {
							if (isStop)
								return null;
							if (i == 3) {
								LogInfo.LogOut("getFileFromSeek error");
								handler.sendMessage(handler.obtainMessage(24, 1, 1));
								return null;
							}
							if (Mp3Down.this.getFileFromSeek(cellData.length * currentCell, model.url)) {
								break;
							}
						}
					}

					// No cells remain at or after the start cell.
					if (cellNumber <= currentCell) {
						return null;
					}

					for (int i = currentCell; i < cellNumber; i++) {
						if (isStop)
							return null;
						// The last cell is shorter unless the length divides evenly.
						if (i == cellNumber - 1) {
							if (readDataToCell(inputStream, lastCellLength())) {
								saveDataToFile(i, lastCellLength());
								retryFlag = 0;
								// Position is the end of the saved cell: for cell 2 of a
								// 40000-byte file it is 2 * 16384 + 7232 = 40000.
								model.position = cellData.length * i + lastCellLength();
								h.sendMessage(h.obtainMessage(9, model));
							} else {
								LogInfo.LogOut("readDataToCell error cellNumber=" + i + "  retryFlag=" + retryFlag + " cellNumberTotal=" + cellNumber
										+ "");
								// retry the same cell
								i = i - 1;
								// Counts failures in a row; any saved cell resets it.
								retryFlag++;
							}
						} else {
							if (readDataToCell(inputStream, cellData.length)) {
								saveDataToFile(i, cellData.length);
								retryFlag = 0;
								model.position = cellData.length * (i + 1);
								h.sendMessage(h.obtainMessage(9, model));
							} else {
								LogInfo.LogOut("readDataToCell error cellNumber=" + i + "  retryFlag=" + retryFlag + " isStop=" + isStop + "  down=" + down);
								// retry the same cell
								i = i - 1;
								retryFlag++;
							}
						}

						// Three failures in a row on one cell end the download and set isNetError
						// for the polling thread, which reads it only while state is 1. Only a
						// failure at cell 0 leaves i at -1, and that case is also posted straight
						// to handler.
						if (retryFlag > 2) {
							LogInfo.LogOut("readDataToCell error cellNumber=" + (i + 1) + "  retryFlag=" + retryFlag + " sendMessage");
							isNetError = true;
							if (i == -1) {
								handler.sendMessage(handler.obtainMessage(24, 1, 1));
							}
							break;
						}
						// A failed read may have used part of the stream: ask again from the first
						// byte of the cell to retry.
						if (retryFlag > 0 && !isStop)
							getFileFromSeek(cellData.length * (i + 1), model.url);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			/**
			 * isStop is checked between cells and tries; cancel(true) also interrupts the task's
			 * thread.
			 */
			public void stop() {
				isStop = true;
				LogInfo.LogOut("stop  retryFlag=" + retryFlag + " isStop=" + isStop + "  down=" + down);
				super.cancel(true);
			}

			public boolean isFinished() {
				return this.getStatus() == Status.FINISHED;
			}
		}
	}

	/**
	 * Runs on h's thread for every saved cell. While the current track is preparing and more than
	 * Mp3Info.getMinBufSize() bytes lie beyond the read point, it builds the decoder and track and
	 * starts playback; in any other case it only moves iFileRecvLength forward.
	 */
	public void onDowning(DownModel model) {
		iFileRecvLength = model.position;
		if (model.id == manager.model.id && state == 0 && iFileRecvLength - iFileReaded > Mp3Info.getMinBufSize()) {
			DecoderInit();
			// Data with no mp3 header gives no track: stop and report it.
			if (mp3Info.getSmpRate() == 0) {
				Stop();
				handler.sendMessage(handler.obtainMessage(24, 1, 0));
				return;
			}
			handler.sendMessage(handler.obtainMessage(101));
			// This length takes 14 bytes off the file length before the same bits-over-rate
			// division.
			iTimelength = (iFileLength - 14) * 8 / (mp3Info.getBsRate());
			iAudioTrack.play();
			iAudioTrack.setStereoVolume(volume * AudioTrack.getMaxVolume(), volume * AudioTrack.getMaxVolume());
			// A bookmark of 100 at bit rate 128000 puts the read point at byte 1,600,000. With
			// more than 5120 bytes downloaded past it, DecodeAndPlay seeks there. Otherwise a seek
			// by percent (1,600,000 of 4,000,000 bytes is 40) restarts the download near it, and
			// the bookmark is kept for the next round.
			if (bookmarkPos > 0 && iFileLength > 0) {
				iFileReaded = bookmarkPos * (mp3Info.getBsRate()) / 8;
				if (iFileRecvLength - iFileReaded > 5120) {
					state = 1;
				} else {
					seekToByUser((int) ((long) iFileReaded * 100 / iFileLength));
				}
			} else {
				state = 1;
			}
		}
	}

	/**
	 * Moves the read point to a time (isTime) or to a percent of the file by reopening the temp
	 * file and skipping to the byte offset. It holds the same lock as the passes of the decode
	 * loop, and the empty ptr makes the next pass refill iMp3Buf from the new offset.
	 */
	public synchronized void seekTo(int secondsOrPer, boolean isTime) {
		int lastState = state;
		state = 2;
		iReadFile = new File(iFileTempPath);
		try {
			iReadStream = new FileInputStream(iReadFile);
			if (isTime) {
				iFileReaded = (secondsOrPer * ((mp3Info.getBsRate())) / 8);
			} else {
				iFileReaded = (int) ((long) iFileLength * secondsOrPer / 100);
			}
			// The offset is capped so that a full main buffer still lies after it; 100 percent of
			// a 1,000,000-byte file lands at 1,000,000 minus the buffer size.
			if (iFileReaded > iFileLength - iMp3Buf.length) {
				iFileReaded = iFileLength - iMp3Buf.length;
			}
			iReadStream.skip(iFileReaded);
			ptr = new byte[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		state = lastState;
	}

	/**
	 * A local file seeks directly. For a download the percent becomes a byte target and its cell:
	 * with 100 cells of 16384 bytes, 50 percent is byte 819200, in cell 50. If that cell is saved,
	 * the read point moves within the temp file; if not, playback drops back to preparing and the
	 * download restarts at that cell.
	 */
	public void seekToByUser(int per) {
		if (manager.model.type == 0) {
			seekTo(per, false);
		} else {
			// In long, as iFileLength * per overflows int for files above about 21 MB.
			int aimTime = (int) ((long) iFileLength * per / 100 * 8 / mp3Info.getBsRate());
			int aimCell = (int) ((long) iFileLength * per / 100 / cellData.length);
			// A target beyond the last cell is ignored.
			if (aimCell < cellStatus.length) {
				// skip cells that are already downloaded
				int firstCellToDown = aimCell;
				for (int i = aimCell; i < cellStatus.length; i++) {
					if (cellStatus[i])
						firstCellToDown = firstCellToDown + 1;
					else
						break;
				}

				LogInfo.LogOut("firstCellToDown=" + firstCellToDown + "   aimCell=" + aimCell);
				if (firstCellToDown - aimCell > 0) {
					seekTo(per, false);
				} else {
					if (state == 1) {
						state = 0;
						handler.sendEmptyMessage(22);
					}
					mp3Down.seekTo(firstCellToDown);
				}
				// When not playing, the target time is kept as the bookmark, so onDowning or
				// DecodeAndPlay seeks to it once the data is there.
				if (state != 1) {
					setBookMark(aimTime);
				}
				// Posts the target time and the total length as progress right away.
				handler.sendMessage(handler.obtainMessage(102, aimTime, iTimelength));
			}
		}
	}

	/**
	 * Saves the list position with the read point converted to time, then posts 25 with arg2 set
	 * to 0 on success or 1 on failure.
	 */
	public void addBookmark() {
		if (state == 1 || state == 2) {
			boolean rs = Application.bookmarksManager.addBookmark(manager.parentName, manager.parentID, manager.mainList, manager.playIndex, iFileReaded * 8
					/ mp3Info.getBsRate(), iTimelength);
			if (rs) {
				handler.sendMessage(handler.obtainMessage(25, 0, 0));
			} else {
				handler.sendMessage(handler.obtainMessage(25, 0, 1));
			}
		}
	}

	/**
	 * Bytes still to decode: the tail of iMp3Buf, replaced by a shorter copy after each frame; an
	 * array shorter than the minimum buffer makes the loop refill.
	 */
	byte[] ptr = null;

	/**
	 * Decodes from iReadStream into the track until the file ends, state leaves 1 or 2, the track
	 * goes away, or the read point gets within the minimum buffer of the received length. It
	 * starts only when at least one cell has arrived and more than that margin lies ahead;
	 * otherwise it reports buffering and returns so the polling thread can try again.
	 */
	private void DecodeAndPlay() {
		long lastProgressTime = 0;
		boolean isBuffing = false;
		LogInfo.LogOut("DecodeAndPlay.1.  iFileReaded=" + iFileReaded + "  iFileRecvLength=" + iFileRecvLength + "  iFileLength=" + iFileLength);
		try {

			if (bookmarkPos > 0) {
				seekTo(bookmarkPos, true);
				bookmarkPos = 0;
			}
			if (iFileReaded < iFileRecvLength && iFileRecvLength >= cellData.length && iFileReaded < iFileRecvLength - Mp3Info.getMinBufSize()) {
				handler.sendEmptyMessage(23);
				int bytes_read;
				// Each pass holds the lock that seekTo takes, so a seek never lands inside a pass
				// that then writes back ptr and iFileReaded from before it; its waits free the lock
				// for a seek.
				while (iReadStream != null) synchronized (this) {
					try {
						if (state == 2) {
							wait(200);
							continue;
						}
						if (state != 1 || iAudioTrack == null)
							break;

						// Refill: the leftover bytes move to the front of iMp3Buf and the rest is
						// read from the file; a short read leaves zeros after the data.
						if (ptr.length < Mp3Info.getMinBufSize()) {
							System.arraycopy(ptr, 0, iMp3Buf, 0, ptr.length);
							bytes_read = iReadStream.read(iMp3Buf, ptr.length, iMp3Buf.length - ptr.length);
							if (bytes_read < iMp3Buf.length - ptr.length) {
								for (int i = ptr.length + bytes_read; i < iMp3Buf.length; i++)
									iMp3Buf[i] = 0;
							}
							ptr = iMp3Buf;
						}
						// plen[0] is the count of PCM bytes and plen[1] the count of input bytes
						// used; a negative plen[1] means no frame was decoded.
						int[] plen = iMp3decode.decode(ptr, iPcmBuf);
						if (plen[1] < 0) {
							LogInfo.LogOut("ret = " + plen[1] + " plen=" + plen[0] + "  bytes_left=" + ptr.length);
							// Near the end of the file a failed decode ends playback; anywhere
							// else, getFindFramSkipSize bytes are dropped while searching for the
							// next frame.
							if (iFileReaded >= iFileLength - Mp3Info.getMinBufSize()) {
								LogInfo.LogOut("file over break");
								break;
							}
							byte[] other = new byte[ptr.length - Mp3Info.getFindFramSkipSize()];
							System.arraycopy(ptr, Mp3Info.getFindFramSkipSize(), other, 0, ptr.length - Mp3Info.getFindFramSkipSize());
							ptr = other;
							iFileReaded += Mp3Info.getFindFramSkipSize();
						} else {
							byte[] other = new byte[ptr.length - plen[1]];
							System.arraycopy(ptr, plen[1], other, 0, ptr.length - plen[1]);
							ptr = other;
							iFileReaded += plen[1];
							// In MODE_STREAM the write blocks until the track takes the data,
							// which paces this loop to the playback speed.
							if (iAudioTrack != null)
								iAudioTrack.write(iPcmBuf, 0, plen[0]);

							if (state == 1) {
								// Progress goes out at most every 400 ms and replaces any report
								// still queued.
								if (Math.abs(System.currentTimeMillis() - lastProgressTime) > 400) {
									lastProgressTime = System.currentTimeMillis();
									if (handler.hasMessages(102)) {
										handler.removeMessages(102);
									}
									handler.sendMessage(handler.obtainMessage(102, iFileReaded * 8 / (mp3Info.getBsRate()),
											iTimelength));
								}
								// Near the end of the downloaded bytes but not of the file, this
								// counts as buffering. State stays 1, so the polling thread calls
								// again and the kept stream and ptr carry on once data arrives.
								if (iFileReaded > iFileRecvLength - Mp3Info.getMinBufSize() && iFileReaded < iFileLength - Mp3Info.getMinBufSize()) {
									isBuffing = true;
									handler.sendEmptyMessage(22);
									break;
								}
							}
							// The short wait releases the lock so that seekTo can run between
							// frames.
							wait(2);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} else {
				LogInfo.LogOut("buffering   iFileRecvLength - Mp3Info.getMinBufSize()=" + (iFileRecvLength - Mp3Info.getMinBufSize()));
				isBuffing = true;
				handler.sendEmptyMessage(22);
			}
		} catch (Exception io) {
			io.printStackTrace();
			handler.sendMessage(handler.obtainMessage(24, 1, 0));
		}
		// A loop that ended at state 1 without buffering has reached the end of the file: post 21
		// and close the stream.
		if (state == 1 && !isBuffing) {
			handler.sendEmptyMessage(21);
			try {
				if (iReadStream != null) {
					iReadStream.close();
					iReadStream = null;
				}
				if (manager.model.type == 1) {

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reopens the file from its start and parses the header from the first main buffer. On a
	 * nonzero sample rate it builds a new stream track (mono with an 8192-byte buffer, otherwise
	 * stereo with 16384) and the PCM buffer, and starts ptr just past the header bytes. With a
	 * sample rate of 0 nothing else is built, and callers check for that.
	 */
	private void DecoderInit() {
		iReadFile = new File(iFileTempPath);
		iMp3Buf = new byte[Mp3Info.getMainBufSize()];
		try {
			iReadStream = new FileInputStream(iReadFile);
			iReadStream.read(iMp3Buf);
			mp3Info = iMp3decode.init(iMp3Buf);

			if (mp3Info.getSmpRate() != 0) {
				LogInfo.LogOut("iMinBufSize" + AudioTrack.getMinBufferSize(mp3Info.getSmpRate(), AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT));
				LogInfo.LogOut("iStInfo.getSmpRate():" + mp3Info.getSmpRate() + " iStInfo.getMacBufSize():" + Mp3Info.getMainBufSize() + "  ");

				// A seek into data not yet downloaded comes here again: the old track is let go.
				if (iAudioTrack != null)
					iAudioTrack.release();
				if (mp3Info.getNumChannels() == 1) {
					iAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mp3Info.getSmpRate(), AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 8192, AudioTrack.MODE_STREAM);
				} else {
					iAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mp3Info.getSmpRate(), AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, 16384, AudioTrack.MODE_STREAM);
				}

				iPcmBuf = new byte[mp3Info.getPcmBufSize()];
				iTimelength = (iFileLength) * 8 / (mp3Info.getBsRate());
				ptr = new byte[iMp3Buf.length - mp3Info.getHeadSize()];
				System.arraycopy(iMp3Buf, mp3Info.getHeadSize(), ptr, 0, iMp3Buf.length - mp3Info.getHeadSize());
				handler.sendMessage(handler.obtainMessage(27, true));
			}
		} catch (IOException io) {
			io.printStackTrace();
		}
	}

	/**
	 * Stops playback and the download, ends the looper thread, lets the polling thread leave its
	 * loop, and stops call updates.
	 */
	public void onDestroy() {
		Stop();
		h.getLooper().quit();
		destroyed = true;
		((TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE)).listen(telListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Runs each command in order on h's thread, so starts, seeks and download progress never
	 * overlap; the decode loop runs on the polling thread instead.
	 */
	class EventHandler extends Handler {
		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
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

	/**
	 * Set when a call paused playback, so that only those pauses are resumed when the call ends.
	 */
	boolean pauseByPhone = false;

	class TelListener extends PhoneStateListener {
		/**
		 * The state parameter here is the call state and hides the playback state field. Ringing
		 * and off-hook pause, idle resumes; audio type 0 is routed to PlayMacEngine's handler
		 * instead.
		 */
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			if (manager == null)
				return;

			switch (state) {

			case TelephonyManager.CALL_STATE_IDLE: {
				if (manager.audioType == 0) {
					PlayMacEngine.h.sendEmptyMessage(102);
				}else{
					h.sendEmptyMessage(102);
				}
			}
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK: {
				if (manager.audioType == 0) {
					PlayMacEngine.h.sendEmptyMessage(101);
				}else{
					h.sendEmptyMessage(101);
				}
			}
				break;
			case TelephonyManager.CALL_STATE_RINGING: {
				if (manager.audioType == 0) {
					PlayMacEngine.h.sendEmptyMessage(101);
				}else{
					h.sendEmptyMessage(101);
				}
			}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Preparing counts too, but Pause changes nothing until a track exists, so in that case only
	 * the flag is set.
	 */
	void onCallIn() {
		if (state == 0 || state == 1) {
			pauseByPhone = true;
			Pause();
		}
	}

	/**
	 * Resumes only a pause made by a call, never one made by the user.
	 */
	void onCallOff() {
		if (state == 2 && pauseByPhone) {
			pauseByPhone = false;
			Continue();
		}
	}

	/**
	 * Not bound; clients drive the service through the static h.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Total bytes of the file, taken from the local file or from the download's Content-Length.
	 */
	int iFileLength = 0;

	// the download is split into cells of this size
	public byte[] cellData = new byte[16 * 1024];
	/**
	 * Byte offset at the end of the latest saved cell, or the full length for a local file.
	 */
	long iFileRecvLength;

	/**
	 * One flag per cell, set once that cell is written to the temp file; rebuilt at each fresh
	 * download.
	 */
	public boolean cellStatus[];

	public Mp3Down mp3Down = new Mp3Down();

	/**
	 * Cleared when each download task starts and set after three failed reads of one cell.
	 */
	boolean isNetError = false;
}
