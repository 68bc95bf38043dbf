/*
 * On creation a background thread deletes each entry directly under the cache folder, pausing 10
 * ms per file, unless a service with PlayMp3Engine's class name is running. After clearing, or at
 * once when that player runs, it calls onDestroy on the instance kept in static tlcycs. onDestroy
 * clears tlcycs, interrupts the thread and stops the service, and it ends the whole process if
 * isGoOn is still true. The player branch clears isGoOn first, so only a finished clear exits.
 */
package com.ralnenix.main;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.List;

public class TLCYClearService extends Service {
	public static Thread thread ;
	/**
	 * Any message runs onDestroy and then stops the static thread.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			onDestroy();
			thread.stop();
			super.handleMessage(msg);
		};
	};
	/**
	 * Shared by the cleaning loop and onDestroy: false both stops deletion and stops onDestroy
	 * from exiting.
	 */
	public static boolean isGoOn=true;
	static TLCYClearService tlcycs=null;//采用单例模式
	public void onCreate() {
		super.onCreate();
		isGoOn=true;//如果此标识被关闭,则需重新开启
		tlcycs=this;
		Log.e("TLCYClearService", "TLCYClearService has created!");
		
		thread = new Thread() {
			boolean interruptRequested = false;
			@Override
			public void run() {
				// tlcycs is read once into a local: onDestroy on the main thread may null it meanwhile.
				TLCYClearService service;
				if(!isServiceRun(TLCYClearService.this)){
					Log.e("TLCYClearService", "TLCYClearService start clear!");
					try {
						String path = "/sdcard/NewBook/cache/";
						File dir = new File(path);
						// Returning here skips onDestroy, so the service stays running and tlcycs
						// stays set.
						if (!dir.exists()) {
							//无本地缓存内容
							return;
						}
						// listFiles gives null when the path isn't a readable directory; a
						// non-empty subfolder is not removed, since File.delete returns false.
						File[] fils = dir.listFiles();
						if (fils != null) {
							for (int i = 0; i < fils.length; i++) {
								// At 10 ms each, 200 files take at least 2 seconds; an interrupt
								// during sleep throws and lands in the catch below.
								Thread.sleep(10);
								if (interruptRequested) {
									break;
								}
								if(!isGoOn ){
									break;
								}
								Log.i("TLCYClearService", "clearFile:"
										+ fils[i].getName());
								fils[i].delete();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.e("TLCYClearService", "TLCYClearService clearOpera has complete!");
					// With isGoOn still true, this onDestroy ends the process.
					if((service=tlcycs)!=null)service.onDestroy();
				}else{
					if((service=tlcycs)!=null){
						isGoOn=false;
						service.onDestroy();
					}
				}
			}

			@Override
			public void interrupt() {
				interruptRequested = true;
				super.interrupt();
			}
		};
		thread.start();

	}
	public static TLCYClearService getTLCYClearService(){
		return tlcycs;
	}
    public boolean isServiceRun(Context context){
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 30 running services are checked.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
		boolean isServiceRun = false;
		for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
			if (serviceInfo.service.getClassName().equals("com.ralnenix.engine.PlayMp3Engine")) {
				isServiceRun = true;
				break;
			}
		}
		return isServiceRun;
     }
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		tlcycs=null;
		// Goes through the overridden interrupt, so the loop also sees interruptRequested.
		if(thread!=null && thread.isAlive() )thread.interrupt();
		Log.e("TLCYClearService", "TLCYClearService has canceled..01");
		this.stopSelf();
		Log.e("TLCYClearService", "TLCYClearService has canceled..02");
		if(isGoOn)System.exit(0);
		Log.e("TLCYClearService", "TLCYClearService has canceled..03");
		super.onDestroy();
		Log.e("TLCYClearService", "TLCYClearService has canceled..04");
	}

}
