/*
 * Fetches SMS registration settings from Configs.SinaweiboregisterUrl in a background AsyncTask
 * and reports the outcome on the UI thread. SinaSmsRegister() starts the task, and doInBackground
 * calls SinaSmsRegisterInfo. That method parses the JSON reply into static Configs fields and
 * returns either "" or a string beginning with "success-". onPostExecute splits that string: on
 * success it sends message 102 to the caller's handler, otherwise it shows an alert. A static
 * ProgressDialog and a static context are shared by every instance, and each new instance
 * overwrites the context.
 */
package com.ralnenix.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralnenix.Utils.HttpUtils;
import com.ralnenix.Utils.Json;
import com.ralnenix.Utils.LogInfo;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;
import com.ralnenix.manager.SinaSmsRegisterManager;

public class SinaSmsRegisterEngine {
	/**
	 * Static, so the dialogs built in the task use whichever context the most recent constructor
	 * stored.
	 */
	static Context context = null;
	Handler handler = null;
	SinaSmsRegisterManager manager = null;
	private AlertDialog.Builder builder = null;
	public static ProgressDialog progressDialog = null;
	public SinaSmsRegisterEngine(Handler handler,Context context,SinaSmsRegisterManager manager) {
		this.handler = handler;
		this.manager = manager;
		this.context = context;
	}
	
	/**
	 * 短信注册初始化线程
	 */
	public void SinaSmsRegister() {
		String Url = Configs.SinaweiboregisterUrl;
		SinaSmsRegister asynSinaSmsRegister = new SinaSmsRegister();
		// AsyncTask.execute must be called on the UI thread, because onPreExecute builds and shows
		// a dialog there.
		asynSinaSmsRegister.execute(Url);
		LogInfo.LogOut("CategoryInformation " + " " +Url);
	}
	
	/**
	 * 短信注册初始化线程
	 * @param Url
	 * @return
	 */
	public  String SinaSmsRegisterInfo(String Url) {
		String result = "";
		String reply = HttpUtils.getServerString(Url, "", false, -1);
		if (reply != null && !reply.equals("")) {
			// A reply of 15 characters or fewer is ignored, and the method returns "", which
			// onPostExecute treats as an error.
			if (reply.length() > 15) {
				Json json = new Json(reply);
				LogInfo.LogOut("SinaSmsRegisterInfo result " + reply);
				Configs.SinaSmsResult = json.getInt("result");
				// A result of 0 fills in fixed fallback SP values and an error text and leaves the
				// return value "". Any other result takes spnum, appname and sptext from the JSON
				// and returns "success-" followed by Configs.result.
				if(Configs.SinaSmsResult == 0)
				{
					Configs.SinaSmsError = json.getString("text");
					Configs.SinaSmsSpNum =  "123987651063";
					Configs.SinaSmsSpText = "我们相信，声音是有灵魂的。天籁听书，把故事，‘说’给你听";
					Configs.SinaSmsAppName = "天籁听书";
				}else {
					Configs.SinaSmsSpNum =  json.getString("spnum");
					Configs.SinaSmsAppName = json.getString("appname");
					Configs.SinaSmsSpText = json.getString("sptext");
				    result = "success"+"-"+Configs.result;
				}
			}
		}
		
		return result;
	}
	
	private  class SinaSmsRegister extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			// progressDialog is static and shared, so it is reused only while it is visible;
			// otherwise a new one is built on the current context and shown.
			if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(context);
		}
		//如果窗口不可见(或许未显示)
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
			// Runs on the worker thread and receives the URL passed to execute in
			// SinaSmsRegister().
			return SinaSmsRegisterEngine.this.SinaSmsRegisterInfo(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Split on "-": for example "success-5" gives str[0] "success". An empty result gives
			// [""], so control falls to the next branch.
			String str[] = result.split("-");
			if (str[0].equals("success")) {
				handler.sendEmptyMessage(102);
				progressDialog.dismiss();
			}
			else if("".equals(result))
			{
				progressDialog.dismiss();
				builder = new AlertDialog.Builder(context);
			    
				// Shows whatever Configs.SinaSmsError currently holds. That field is set only when
				// the server answered with result 0.
				builder.setMessage(Configs.SinaSmsError).setCancelable(
				    false).setPositiveButton(context.getString(R.string.userOK),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
						}
					});
				
                
				builder.show();
			}
			else {
				progressDialog.dismiss();
				builder = new AlertDialog.Builder(context);
			    
				// Shows the raw result text itself.
				builder.setMessage(result).setCancelable(
				    false).setPositiveButton(context.getString(R.string.userOK),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
						}
					});
				
               
				builder.show();
			}
		}
	}
	
}
