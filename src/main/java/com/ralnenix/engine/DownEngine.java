/*
 * Downloads one model's audio over HTTP on a background thread, resuming from the length of an
 * existing partial file through a Range header and appending the bytes to a temp file.
 * setNewDownLoad, called from another thread, records the model, reads the partial size and wakes
 * the loop through NewStart. run then calls HttpConnect, which resolves the URL (through
 * GetUrlEngine when the model has none), opens the connection in getSongData, reads the total from
 * Content-Range and streams chunks in ReadBuff. The caller and the worker share stop, stopFlag,
 * isChange and isThreadOver: stopHttpAsyn only sets flags, and the worker does the teardown on its
 * next pass. Progress, errors and completion go back to the DownloadManager, and in download mode
 * a finished file is renamed and registered locally before the next task is requested.
 */
package com.ralnenix.engine;

import android.net.Proxy;
import android.os.Handler;

import com.ralnenix.Utils.HttpUtils;
import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.Utils;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.manager.DownloadManager;
import com.ralnenix.model.DownModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

// 下载引擎
public class DownEngine extends Thread {
	/**
	 * Current task; position counts bytes already on disk and duration holds the total byte size
	 * taken from Content-Range.
	 */
	private DownModel DL_model;
	private String SongUrl;
	/**
	 * ReadBuff writes to disk each time this many bytes have accumulated.
	 */
	private static final int MAX_LENGTH = 8192;
	private byte[] buffer = null;
	private boolean file_Finish;

	/**
	 * With 1, bytes go to the .tmp2 file and progress goes to paintPlayDC; with 0, they go to .tmp
	 * and completion advances the queue.
	 */
	private int IsPlay = -1;
	// 0.下载 1.播放

	public Handler handler;
	/**
	 * Starts true so the worker only waits until the first NewStart.
	 */
	private boolean stop = true;
	/**
	 * False while a transfer runs; setNewDownLoad in play mode polls it before starting.
	 */
	public boolean isThreadOver = true;

	private URL requestUrl;
	private FileOutputStream iFileStream;
	HttpURLConnection conn;

	InputStream inputStream;
	/**
	 * -1 after NewStart lets run call HttpConnect; 2 from stopHttpAsyn asks the worker to tear
	 * down; 0 once that is done.
	 */
	private byte stopFlag;
	/**
	 * Counts exception retries in getSongData: it retries while the count is 0 to 3, so one
	 * failing address gets five attempts.
	 */
	private int connFlag;

	private int responseCode = 0;
	DownloadManager DL_Mag;

	private int downingId = 0;
	private long lastPaint = 0;
	/**
	 * Counts connection opens; isWmlPage reopens only while it is below 4 and resets it to 0 when
	 * it gives up.
	 */
	private int connectionNum;

	private String[] SongInfo;

	private String RangeStr;
	/**
	 * Set by NewStart and cleared first thing in HttpConnect, so run connects once per NewStart.
	 */
	private boolean isChange;
	/**
	 * 1 when requestUrl holds a usable URL, 10 on failure, and 0 as reset by NewStart.
	 */
	private byte GetUrlTRUE;

	/**
	 * The started thread runs this object's loop, which idles until setNewDownLoad supplies a
	 * model.
	 */
	public DownEngine(DownloadManager taskListener, int isplay) {
		DL_Mag = taskListener;
		IsPlay = isplay;
		new Thread(this).start();
	}

	public void setNewDownLoad(DownModel m) {
		LogInfo.LogOut("	setNewDownLoad  1  " + m.id + " isPlay=" + IsPlay + " isThreadOver=" + isThreadOver);
		DL_model = m;

		if (IsPlay == 1) {
			Utils.deleteFile("/sdcard/NewBook/music/" + DL_model.id + ".tmp2");
			// The loop breaks once waited exceeds 10, so it waits at most about 11 one-second
			// sleeps for the previous transfer to finish.
			int waited = 0;
			while (!isThreadOver) {
				try {
					LogInfo.LogOut("		stopHttpSyn  flag  " + waited);
					Thread.sleep(1000);
					waited++;
					if (waited > 10)
						break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Must run before NewStart so the Range header begins at the bytes already on disk.
		GetFilesize();
		NewStart();
		LogInfo.LogOut("	setNewDownLoad  2  " + m.id);
	}

	// 获得已下载文件大小
	private void GetFilesize() {
		File f = new File("/sdcard/NewBook/music/" + DL_model.id + ".tmp");
		if (f.exists()) {
			// A 5000-byte .tmp gives position 5000, so the request asks for "bytes=5000-".
			DL_model.position = (int) f.length();
		} else {
			DL_model.position = 0;
		}
	}

	/**
	 * Returns "" only when it reached the URL checks and null otherwise; GetUrlTRUE carries the
	 * real outcome. SongInfo[1] holds the URL or "0", and SongInfo[2] an optional lyrics URL.
	 */
	private String getUrl() {
		String s = null;
		if (DL_model != null && DL_model.id != 0) {
			SongInfo = GetUrlEngine.getUrl(DL_model.id);

		}

		if (SongInfo == null)
			GetUrlTRUE = 10;
		else if (Configs.isForceUpdate) {
			GetUrlTRUE = 10;
			DL_Mag.handler.sendEmptyMessage(14);
		} else if (stop)
			GetUrlTRUE = 10;
		else {
			if (SongInfo != null) {
				// The "0" value also makes onError hold back onDownloadNext while the pay or login
				// screen is shown.
				if (SongInfo[1].equals("0")) {
					GetUrlTRUE = 10;
					if (Configs.isLogin)
						DL_Mag.GoToPay();
					else
						DL_Mag.goToLogin();
				} else if (SongInfo[1].length() > 10) {
					try {
						SongUrl = SongInfo[1];
						requestUrl = new URL(SongUrl);

						if (SongInfo[2] != null) {
							DL_model.lrcUrl = SongInfo[2];
						}
						DL_model.url = SongUrl;
						GetUrlTRUE = 1;
					} catch (MalformedURLException e) {
						GetUrlTRUE = 10;
						e.printStackTrace();
					}
				}
			} else {
				GetUrlTRUE = 10;
			}
			s = "";
		}
		return s;
	}

	private void HttpConnect() {
		isChange = false;
		if (!stop) {
			// ReadBuff compares the model id with this to notice that setNewDownLoad replaced the
			// model mid-transfer.
			downingId = DL_model.id;

			if (DL_model != null && DL_model.url == null) {
				if (getUrl() == null) {
					GetUrlTRUE = 10;
				}
			} else if (DL_model != null && DL_model.url != null) {
				try {
					requestUrl = new URL(DL_model.url);
					GetUrlTRUE = 1;
				} catch (MalformedURLException e) {
					GetUrlTRUE = 10;
					e.printStackTrace();
				}
			} else {
				GetUrlTRUE = 10;
			}

			try {
				if (GetUrlTRUE == 1) {
					getSongData();

					// getSongData has already reported a failure or completion when it leaves no
					// stream.
					if (!stop && inputStream != null) {
						GetHttpHeadInfo();
						// GetHttpHeadInfo sets responseCode to 404 when Content-Range cannot be
						// parsed.
						if (responseCode != 404) {
							ReadBuff();
						} else {
							onError();
						}
					}
				} else {
					onError();
				}
				disconnection();
			} catch (Exception e) {
				e.printStackTrace();
				onError();
			}
			if (file_Finish) {
				// file_Finish is set only by ReadBuff in download mode; clearing it keeps the next
				// task from inheriting it.
				file_Finish = false;

				ReName();
				addLocal();
				isThreadOver = true;
				DL_Mag.onDownloadNext();
			}
		}
	}

	private void getSongData() {
		try {
			if (requestUrl != null) {
				if (!stop) {
					connectionNum++;
					// On WiFi the connection is direct; otherwise it goes through the system
					// default HTTP proxy when one is configured.
					String proxyHost = Proxy.getDefaultHost();
					if (HttpUtils.isWifi()) {
						conn = (HttpURLConnection) requestUrl.openConnection();
					} else if (proxyHost != null) {
						java.net.Proxy p = new java.net.Proxy(
								java.net.Proxy.Type.HTTP,
								new InetSocketAddress(Proxy
										.getDefaultHost(), Proxy
										.getDefaultPort()));
						conn = (HttpURLConnection) requestUrl
								.openConnection(p);
					} else {
						conn = (HttpURLConnection) requestUrl.openConnection();
					}

					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setRequestProperty("Accept", "*/*");
					conn.setRequestProperty("Accept-Language", "zh-cn");
					conn.setRequestProperty("Accept-Encoding", "");
					conn.setRequestProperty("User-Agent",
							"Android; Linux 2.6; Webkit");

					// Position 0 gives "bytes=0-", the whole file.
					RangeStr = "bytes=" + DL_model.position + "-";
					conn.setRequestProperty("Range", RangeStr);

					inputStream = conn.getInputStream();

					connFlag = 0;
					isWmlPage();
				}
			}
		} catch (Exception e) {
			// The retry is recursive, so each attempt adds a stack frame and a stop request ends
			// the chain.
			if (connFlag < 4) {
				if (!stop) {
					connFlag++;
					getSongData();
				}
			} else {
				connFlag = 0;
				e.printStackTrace();
				if (IsPlay == 0) {
					// A resumed request that fails with a file-not-found error counts as complete
					// when the server's length equals position and equals the size of either the
					// temp file or the renamed file. For example, 3000000 bytes on disk with
					// position 3000000 and a server length of 3000000 completes the task.
					if (DL_model.position > 0
							&& e != null
							&& e.toString().toLowerCase().indexOf(
									"filenotfound") > -1 && DL_model.url != null) {
						int filesize = HttpUtils.getFileLength(DL_model.url);
						if (filesize == DL_model.position
								&& (filesize == Utils
										.getTempFileLength("/sdcard/NewBook/music/"
												+ DL_model.id + ".tmp") || filesize == Utils
										.getTempFileLength("/sdcard/NewBook/music/"
												+ DL_model.id
												+ "."
												+ Utils
														.buildFileType(DL_model.url)))) {
							ReName();
							addLocal();
							isThreadOver = true;
							DL_Mag.onDownloadNext();
						} else
							onError();
					} else {
						onError();
					}
				}
			}
		}
	}

	/**
	 * Does nothing once stop is set, so a user stop is never reported as an error.
	 */
	private void onError() {
		if (!stop) {
			DL_model.state = 4;
			DL_Mag.paintDC();
			disconnection();
			isThreadOver = true;

			if (!Utils.isSDCardFree()) {
				DL_Mag.onSdcardFull();
			} else {
				if (IsPlay == 0) {
					if (SongInfo == null) {
						DL_Mag.onDownloadNext();
					} else if (!SongInfo[1].equals("0")) {
						DL_Mag.onDownloadNext();
					}
				}
			}
		}
	}

	/**
	 * A WML content type or a status of 400 or more means no audio; responseCode is recorded only
	 * in the status branch. Each reopen goes back through getSongData until connectionNum reaches
	 * 4.
	 */
	private void isWmlPage() throws IOException {
		if (!stop) {
			boolean noAudio = false;
			String contentType = conn.getContentType();
			if (contentType != null && (contentType.contains("wml")
					|| contentType.contains("WML")
					|| contentType.contains("Wml"))) {
				noAudio = true;
			} else {
				int resCode = conn.getResponseCode();
				responseCode = resCode;
				if (resCode >= 400)
					noAudio = true;
			}
			if (noAudio) {
				disconnection();
				if (connectionNum < 4)
					getSongData();
				else {
					connectionNum = 0;
					onError();
				}
			}
		}
	}

	// 获得文件的大小
	private void GetHttpHeadInfo() {
		try {
			String strContent_Range = conn.getHeaderField("Content-Range");
			if (!stop) {
				// Takes the total from Content-Range: "bytes 0-999/1000" becomes "0-999/1000",
				// then "999/1000", then "1000". A missing header throws, which is mapped to
				// responseCode 404.
				int afterSpace = strContent_Range.indexOf(" ") + 1;
				strContent_Range = strContent_Range.substring(afterSpace);
				int afterDash = strContent_Range.indexOf("-") + 1;
				strContent_Range = strContent_Range.substring(afterDash);
				int afterSlash = strContent_Range.indexOf("/") + 1;
				strContent_Range = strContent_Range.substring(afterSlash);
				// The total is stored only when unknown. On resume, "bytes 5000-9999/10000" still
				// yields 10000, the full size, which matches position counting from zero.
				if (DL_model.duration <= 0) {
					DL_model.duration = Integer.parseInt(strContent_Range);
					DL_Mag.Updata(DL_model);
				}
			}
		} catch (Exception e) {
			responseCode = 404;
			e.printStackTrace();
		}
	}

	private void ReadBuff() {
		// The buffer is the smaller of the total and 8192 bytes; a total of 0 is reported as an
		// error.
		int Filesize = DL_model.duration;
		int len = MAX_LENGTH;
		if (Filesize <= MAX_LENGTH)
			len = Filesize;
		buffer = new byte[len];
		int buffer_count = 0;
		int reads = 0;
		int httpSizeFlag = 0;
		if (Filesize == 0) {
			onError();
		} else {
			try {
				while (!stop && DL_model.id == downingId
						&& inputStream != null) {
					DL_model.state = 1;
					// Reading only into the buffer's free space makes buffer_count land exactly on
					// buffer.length.
					int len1 = buffer.length - buffer_count;

					reads = this.inputStream.read(buffer, buffer_count, len1);

					if (reads == 0) {
						sleep(100);
						continue;
					} else if (reads == -1) {
						break;
					}

					buffer_count += reads;
					DL_model.position += reads;

					int downloaded = DL_model.position;
					if (httpSizeFlag == 0 && downloaded > 14) {
						httpSizeFlag = 1;
					}
					// For a 20000-byte file read from zero, writes are 8192, 8192 and then the
					// final 3616 when position reaches the total.
					if (!stop
							&& DL_model.id == downingId
							&& (buffer_count == buffer.length || downloaded == Filesize)) {
						if (downloaded == Filesize)
							SaveToFile(buffer, buffer_count);
						else
							SaveToFile(buffer, buffer.length);

						// Repaints at most every 500 ms; abs keeps a backward clock jump from
						// blocking repaints.
						if (DL_model.id == downingId
								&& Math.abs(System.currentTimeMillis()
										- lastPaint) > 500) {
							lastPaint = System.currentTimeMillis();

							if (IsPlay == 0) {
								DL_Mag.paintDC();
							} else {
								DL_Mag.paintPlayDC(DL_model);
							}
						}
						// Pausing 100 ms per written chunk caps the rate near 8192 bytes per 100
						// ms.
						Thread.sleep(100);

						if (downloaded != Filesize)
							buffer_count = 0;
					}
				}
				// Leaving because stop was set, or because another model took over, does not count
				// as finished. A stream that ended before the total is an error; a failed write has
				// already reported one and closed the stream.
				if (IsPlay == 0 && !stop && DL_model.id == downingId && inputStream != null) {
					if (DL_model.position == Filesize)
						file_Finish = true;
					else
						onError();
				}
			} catch (Exception e) {
				e.printStackTrace();
				onError();
			}
		}
	}

	/**
	 * Registers the finished model with both the global local manager and the download manager.
	 */
	private void addLocal() {
		Application.localManager.addLocal(DL_model);
		DL_Mag.AddLocal(DL_model);
	}

	private void SaveToFile(byte[] b, int lenght) {
		if (!stop) {
			try {
				// Opened lazily in append mode so a resumed download extends the existing temp
				// file; both callers pass the buffer field.
				if (iFileStream == null) {
					if (IsPlay == 1)
						iFileStream = new FileOutputStream("/sdcard/NewBook/music/"
								+ DL_model.id + ".tmp2", true);
					else
						iFileStream = new FileOutputStream("/sdcard/NewBook/music/"
								+ DL_model.id + ".tmp", true);
				}

				iFileStream.write(buffer, 0, lenght);
				iFileStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				// onError closes inputStream, which ends the ReadBuff loop and skips its
				// completion check.
				onError();
			}
		}

	}

	private void ReName() {
		try {
			// The stream is closed before the rename so the temp file is fully written; the new
			// extension comes from the URL.
			if (iFileStream != null) {
				iFileStream.close();
				iFileStream = null;
			}

			File f = new File("/sdcard/NewBook/music/" + DL_model.id + ".tmp");
			f.renameTo(new File("/sdcard/NewBook/music/" + DL_model.id + "."
					+ Utils.buildFileType(DL_model.url)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each stream is nulled after closing, so later calls (onError followed by HttpConnect) skip
	 * it.
	 */
	private void disconnection() {
		try {
			if (iFileStream != null) {
				iFileStream.close();
				iFileStream = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}

			if (conn != null)
				conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so notify is allowed; it wakes the wait in run. It blocks while run holds the
	 * monitor during HttpConnect.
	 */
	private synchronized void NewStart() {
		GetUrlTRUE = 0;
		stop = false;
		isChange = true;
		stopFlag = -1;
		isThreadOver = false;
		DL_model.state = 3;
		DL_Mag.paintDC();
		this.notify();
	}

	/**
	 * The monitor is held through HttpConnect, but stopHttpAsyn is not synchronized, so it can set
	 * stop mid-transfer. While a task is idle after HttpConnect, the loop spins on continue
	 * without waiting.
	 */
	public void run() {
		while (true) {
			synchronized (this) {
				try {
					if (stop) {
						if (stopFlag == 2) {
							stopHttpAsyn1();
						}
						this.wait(1000);
						continue;
					}

					if (stopFlag == -1) {
						if (isChange) {
							HttpConnect();
						}
						continue;
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only sets flags: ReadBuff sees stop and exits, then run calls stopHttpAsyn1 on its next
	 * pass.
	 */
	public void stopHttpAsyn() {
		stop = true;
		stopFlag = 2;
	}

	private void stopHttpAsyn1() {
		stopFlag = 0;
		// The model gets state 5 and then 0 in stopHttpSyn; in play mode the partial .tmp2 is
		// deleted instead of being repainted.
		if (DL_model != null) {
			DL_model.state = 5;
			if (IsPlay == 0)
				DL_Mag.paintDC();
			disconnection();
			stopHttpSyn();
		}
	}

	private void stopHttpSyn() {
		DL_model.state = 0;
		if (IsPlay == 0)
			DL_Mag.paintDC();
		else {
			Utils.deleteFile("/sdcard/NewBook/music/" + DL_model.id + ".tmp2");
		}
		LogInfo.LogOut("stopHttpSyn.isThreadOver=true");
		isThreadOver = true;
		// Clearing downingId makes any ReadBuff check against the old model fail.
		downingId = 0;

		if (IsPlay == 0)
			DL_Mag.onDownloadNext();
	}

	public DownModel getDL_model() {
		return DL_model;
	}
}
