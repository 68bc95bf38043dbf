/*
 * Runs the settings screens from one Handler whose codes 0 to 10 open the login, password-change
 * and sync screens, log out, link or unlink the shop account, and refresh the sync screen. A
 * password change builds a GET URL from modifyUrl, the stored user name and both passwords, and
 * runs it through LoginEngine on an AsyncTask. A result containing "success" saves the new
 * password to preferences. Shop-account sync counts as linked only when the "tongbuUsers" file
 * holds taoBaoUser equal to "true". initDC must run before messages arrive, since it creates the
 * controllers and the engine.
 */
package com.ralnenix.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ralnenix.Utils.LogInfo;
import com.ralnenix.dc.ModifyPasswordDC;
import com.ralnenix.dc.SettingDC;
import com.ralnenix.dc.SettingSynDC;
import com.ralnenix.engine.LoginEngine;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;

public class SettingManager extends BaseManager{
    //主界面    	
	public SettingDC mainDC = null;
	/**
	 * Code 6 replaces this with a fresh instance each time the sync screen opens.
	 */
	SettingSynDC ssdc = null;
	
	public SharedPreferences sharedPreferences = null;
	private ProgressDialog progressDialog= null;
	
	//引擎    	
	private LoginEngine loginEngine = null;	
	private AlertDialog.Builder builder = null;
	private String newpwd = "";
	/**
	 * Fixed once when the field is set; because the query already starts with the client type and
	 * version, modifyPwd appends its parameters with "&".
	 */
	private String modifyUrl = Configs.HostName[6] + "/tlcy/userlogin/changePwd.jsp?" +Configs.clientTypeANDversion[0];
	private ModifyPasswordDC modifyPasswordDC;
	public void setServiceTip(){
		mainDC.setServiceTip();
	}
	
	
	/**
	 * 界面控制器初始化数据控制对象
	 * */
	@Override
	public void initDC(Context c){
		context = c;
		
		mainDC = new SettingDC(c, handler);

		ssdc = new SettingSynDC(c, handler, this);
		
		
		//修改密码界面
		modifyPasswordDC = new ModifyPasswordDC(c, handler);
		
		//登录引擎       
		loginEngine = new LoginEngine(handler, context);
		 
	}	
	@Override
	protected void initHandler() {
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what)
		        {	
		        case 0:
		        	quit();
		        	removeMessages(-100);
					removeMessages(-101);
					sendMessageDelayed(obtainMessage(-101), 800);
					break;
		        case 3:	back(); break;
		        // The login form is reset, downloads are stopped and the stored password is
		        // reloaded before the login screen is entered.
		        case 1: {
		        	Application.loginManager.mainDC.loginFormSetting();
	    			Application.downloadManager.stopAll();
	    			Application.loginManager.updatePassword();
	    			enterDC(Application.loginManager.mainDC);
		        }
		        	break;
		        	
		        case 2: {
		        	enterDC(modifyPasswordDC);
		        }break;
		        case 4:
		        	modifyPwd(msg); break;
		        case 5:{
		        	// Logout clears the login flag, restores the client type and version, and
		        	// stops playback and downloads.
		        	Configs.isLogin =false;
		    		Configs.clientTypeANDversionRestore();
		    		Application.playManager.onLogOut();
                    Application.downloadManager.stopAll();
		        }break;
		        case 6: {
		        	ssdc = new SettingSynDC(context, handler, SettingManager.this);
		        	enterDC(ssdc);
		        }
		        	break;	
		        case 7:{
		        	// Toggles sync: a linked account is unlinked, and an unlinked one starts the
		        	// sync flow.
		        	if(isSynchronizeTaoBao()){
		        		 removeSynWithTaoBao();
		        	}else{
		        		Application.baoBeiManager.synToTaoBao(BaoBeiManager.VIEWS_FROM.FROM_SETTING, context);
		        	}
		        	
		        	
		        }break;
		        case 8:{
		        	Application.aboutManager.showDC();
		        	
		        }break;
		        case 9:{
		        		// initDC is called before every sync so the manager has the current
		        		// context.
		        		Application.sinaweiboManager.initDC(context);
		        		Application.sinaweiboManager.synToSinaweibo(SinaweiboManager.VIEWS_FROM.FROM_SETTING, context);	
		        }break;
		        case 10: {
		        	LogInfo.LogOut("ssdc.refreshSelf();------------------------");
		        	ssdc.refreshSelf();
		        }
		        	break;	
		        
		        }
			}
		};
	}
	/**
	 * Reads oldpwd and newpwd from the message Bundle; newpwd is kept in a field so that
	 * onPostExecute can save it.
	 */
	private void modifyPwd(Message msg) {
		String username;
		String password = msg.getData().getString("oldpwd");
		newpwd = msg.getData().getString("newpwd");

		SharedPreferences sharedPreferences = context
				.getSharedPreferences("username", Context.MODE_PRIVATE);
		// With no stored user name, an empty name is sent.
		username = sharedPreferences.getString("username", "");

        
		// Uri.encode keeps special characters inside each value; for example, "a&b" becomes
		// "a%26b".
		String url = modifyUrl + "&username=" + Uri.encode(username) + "&oldpwd=" + Uri.encode(password) + "&newpwd=" + Uri.encode(newpwd);
		ModifyPwd modifypwd = new ModifyPwd();
		modifypwd.execute(url);

		
	    
	}
	
    private class ModifyPwd extends AsyncTask<String, String, String> {
    	
		@Override
		protected void onPostExecute(String result) {
			// The reply is read as "code-message"; for "success-done", showinfo displays split[1],
			// which is "done".
			String[] split = result.split("-");

			// An empty reply shows the generic login error instead.
			if ("".equals(result)) {
				progressDialog.dismiss();
				builder = new AlertDialog.Builder(context);
				builder.setMessage(context.getText(R.string.loginerror))
						.setCancelable(false)
						.setPositiveButton(context.getString(R.string.userOK),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {

									}
								});
				builder.show();
			} else if (result.contains("success")) {
				showinfo(split, true);
				
				SharedPreferences sharedPreferences = context.getSharedPreferences(
						"rempassword", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sharedPreferences.edit();
				// The saved password replaces the one stored in "rempassword", and the login
				// screen then reloads it.
				edit.putString("password", newpwd);
				edit.commit();
				
				Application.loginManager.mainDC.updatePassword();
			}

			else {
				showinfo(split, false);

			}
			// The input fields are cleared after every outcome.
			modifyPasswordDC.cleanInput();

		}

		/**
		 * The OK button leaves the screen only on success, so after a failure the user stays on
		 * the form.
		 */
		private void showinfo(String[] split, final boolean isSucc) {
			progressDialog.dismiss();
			builder = new AlertDialog.Builder(context);
			builder.setMessage(split[1])
					.setCancelable(false)
					.setPositiveButton(context.getString(R.string.userOK),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										final int id) {
									// 修改密码成功后关闭当前界面
									if (isSucc) {
										back();

									}
								}
							});
			builder.show();
		}

		// 这里可以是提示进行中的代码
		@Override
		protected void onPreExecute() {
		    // The dialog is reused and is configured and shown only when it is not already
		    // visible.
		    if(progressDialog==null){
		    	progressDialog = new ProgressDialog(context);
		    }
		    if(!progressDialog.isShowing()){
			progressDialog
					.setMessage(context.getString(R.string.modifypwd));
			progressDialog.setCancelable(true);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();}
		}

		// 调用子线程需要做的事即请求的结果
		@Override
		protected String doInBackground(String... params) {
			
			// Runs on the background thread; its result goes to onPostExecute on the UI thread.
			return loginEngine.modifyPwd(params[0]);
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
			super.onCancelled();
		}
	}

	
	
	/**
	 * 显示设置界面控制器
	 * */
	@Override
	public void showDC(){
		enterDC(mainDC);
		
	}
	 protected void removeSynWithTaoBao() {
		   
			 // Unlinking sets taoBaoUser to "false" and blanks the stored session fields, then
			 // refreshes the sync screen.
			 SharedPreferences sp = context.getSharedPreferences("tongbuUsers", 
			            Context.MODE_APPEND);
			  SharedPreferences.Editor e = sp.edit(); 
			  e.putString("taoBaoUser", "false");
			  e.putString("tusername", "");
			  e.commit();
			  
			  SharedPreferences sp01 = context.getSharedPreferences("UserSession", 
			            Context.MODE_APPEND);
			  SharedPreferences.Editor e01 = sp01.edit(); 
			  e01.putString("token", "");
			  e01.putString("sid", "");
			  e01.putString("ecode", "");
			  e01.putString("nick", "");
			  e01.putString("time", "");
			  e01.putString("topsession", "");
			  e01.commit();
			  
			  synToTaoBaoEnd();
			 
			}
	 
	 
	 
	 public void synToTaoBaoEnd() {
		 if(ssdc!=null)ssdc.refreshSelf();
		}
	 
	 public void synToSinaweiboEnd() {
		 if(ssdc!=null)ssdc.refreshSelf();
	    }
	
	 public boolean isSynchronizeTaoBao(){
	    	// Returns false when no context is set or when taoBaoUser is missing, since the
	    	// default is "0".
	    	return context!=null&&context.getSharedPreferences("tongbuUsers", 
	 			    Context.MODE_APPEND).getString("taoBaoUser", "0").equals("true");
			
		}
		
public void savaSettingTime(String time){
		
		// The value is stored under "settingTime" in a preferences file of the same name.
		SharedPreferences sharedPreferences = context.getSharedPreferences("settingTime", 
				    Context.MODE_APPEND);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("settingTime", time);
		editor.commit();
		
	}
	

}
