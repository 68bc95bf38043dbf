/*
 * Sends login, password-change, password-mail and registration requests to the server, and turns
 * its "^"-separated replies (status in field 0, message in field 1) into strings or Handler
 * messages. The three synchronous calls block the caller. Registration runs on an AsyncTask and
 * posts its result to the Handler given to the constructor.
 */
package com.ralnenix.engine;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralnenix.Utils.HttpUtils;
import com.ralnenix.Utils.Utils;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;

public class LoginEngine {
	
	/**
	 * A reply of "1^x" gives "success-x", "0^msg" gives "msg", and anything else, including null
	 * or empty, gives an empty string.
	 */
	public String login(String url) {
		String rsString = HttpUtils.postServerString(url);
		String rs = "";
		if (rsString != null && !rsString.equals(""))
		{
			String[] result = rsString.split("\\^");
			if (result.length > 1 && result[0].equals("1"))
			{
				rs = "success" + "-" + result[1];
			}
			else if (result.length > 1 && result[0].equals("0"))
			{
				
				rs = result[1];
			}
		}
		return rs;
	}
	
	/**
	 * Same as login, except that a status 0 reply gives "error-msg".
	 */
	public String modifyPwd(String url){
		String rsString = HttpUtils.postServerString(url);
		String rs = "";
		if (rsString != null && !rsString.equals(""))
		{
			String[] result = rsString.split("\\^");
			if (result.length > 1 && result[0].equals("1"))
			{
				rs = "success" + "-" + result[1];
			}
			else if (result.length > 1 && result[0].equals("0"))
			{
				rs = "error" + "-" + result[1];
			}
		}
		return rs;
	}
	
	/**
	 * Uses GET and returns field 1 whatever the status.
	 */
	public String sendEmail(String url){
		String rsString = HttpUtils.getServerString(url,"", false, -1);
		String rs = "";
		if(rsString != null && !rsString.equals("")){
			String[] result = rsString.split("\\^");
			if(result.length > 1){
				rs = result[1];
			}
		}
		return rs;
	}
	
	Context context;
	Handler callback;
	public LoginEngine(Handler handler, Context c) {
		callback = handler;
		context = c;
	}
	
	register asynRegister;
	public void register(String email,String pwd)
	{
		// An AsyncTask runs only once, so each registration needs a new instance; a call made
		// while one is still running is ignored.
		if(asynRegister == null || asynRegister.isFinished()){
			asynRegister = new register();
			asynRegister.execute(email,pwd);
		}
	}
	public void cancel(){
		if (asynRegister != null && !asynRegister.isFinished()){
			asynRegister.cancel(true);
		}
	}
	private class register extends AsyncTask<String, String, String> {
		
		String username;
		@Override
		protected String doInBackground(String... params) {
			username = params[0];
			String userhttpString = Configs.HostName[6] + "/tlcy/UserRegister.do?username=" + Uri.encode(params[0]) + 
					"&password="
							+ Uri.encode(params[1]) + "&imsi=" + Utils.getIMEI(context) + Configs.clientTypeANDversion[0];
			return HttpUtils.getServerString(userhttpString, "", false, 2);
		}

		public boolean isFinished(){
			return getStatus() == AsyncTask.Status.FINISHED;
		}

		@Override
		protected void onPostExecute(String rString) {
			// Posts code 23 for no usable reply. Otherwise it posts 24 with field 1, or with a
			// local text when the reply has only one field, and adds 26 with the username only
			// when field 0 is "1".
			if (rString == null || rString.length() < 2) {
				callback.sendEmptyMessage(23);
			} else {
				String[] rs = rString.split("\\^");
				if (rs.length > 1) {
					callback.sendMessage(callback.obtainMessage(24, rs[1]));
					if (rs[0].equals("1"))
						callback.sendMessage(callback.obtainMessage(26, username));
				} else {
					callback.sendMessage(callback.obtainMessage(24, context.getString(R.string.serverNotRegister)));
				}
			}
			super.onPostExecute(rString);
		}
	}
}
