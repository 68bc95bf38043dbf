/*
 * Runs a settings screen with login toggling, password confirmation, account sync, help and a
 * timed switch-off. Most buttons only post handler messages. The two timer buttons schedule or
 * cancel a wake-up alarm that broadcasts SETTING_SWITCHOFF_INTENT_ACTION, save the chosen time
 * through the settings manager and show it in a label. initSettingDc refreshes button visibility
 * from the login flag and reloads the saved time, and the calendar and alarm manager fields are
 * shared with the time picker listener.
 */
package com.ralnenix.dc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralnenix.Utils.Utils;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;

import java.util.Calendar;

public class SettingDC extends BaseDC {
	private LinearLayout layout = null;
	private Button backbutton = null;
	public TextView timeView = null;
	private Button confimPasswordButton = null;
	private Button loginOrLocalButton = null;
	
	private Button managerSyn = null;
	private Button helpBtn=null;
	/**
	 * This class only ever sets it to true, when a login is requested from this screen.
	 */
	public boolean isSetting = false;
	private LinearLayout headlayout=null;
	private Button timerSettingBtnButton = null;
	private Button timerCancelBtnButton  = null;
	private TextView settingTimeInfo;
	private Calendar calendar;
	private AlarmManager am;

	public SettingDC(Context context) {
		super(context);
	}
	
	/**
	 * Base init runs first with the application screen size, before the layout is inflated and
	 * setheadHeight reads the screen fields.
	 */
	public SettingDC(Context context, Handler handler) {
		super(context);
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		layout = (LinearLayout) inflater.inflate(R.layout.setting, null);
		backbutton = (Button) layout.findViewById(R.id.back);
		confimPasswordButton = (Button) layout.findViewById(R.id.confirmpassword);
		loginOrLocalButton = (Button) layout.findViewById(R.id.loginorlocal);
		managerSyn=(Button)layout.findViewById(R.id.setting_syn_acconts);
		helpBtn=(Button)layout.findViewById(R.id.setting_about_help);
		
		settingTimeInfo = (TextView) layout.findViewById(R.id.timeEdit);//显示设定的定时关闭时间
		
		timerSettingBtnButton = (Button) layout.findViewById(R.id.settingBtn);   //让用户设置定时关闭
		timerCancelBtnButton = (Button) layout.findViewById(R.id.cancelBtn);
		timerSettingBtnButton.setOnClickListener(this);
		timerCancelBtnButton.setOnClickListener(this);
		
		calendar = Calendar.getInstance(); 
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		confimPasswordButton.setOnClickListener(this);
		loginOrLocalButton.setOnClickListener(this);
		managerSyn.setOnClickListener(this);
		helpBtn.setOnClickListener(this);
		timeView = (TextView) layout.findViewById(R.id.time);
		headlayout =(LinearLayout)layout.findViewById(R.id.head);
		
		backbutton.setOnClickListener(this);

		setheadHeight();
        
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(layout);
	}

	/**
	 * Only four exact resolutions get a header height, each 4/30 of the screen height; 854 pixels
	 * high gives 3416/30 = 113. Any other size keeps the layout's own height.
	 */
	public void setheadHeight(){
		if (ScreenWidth == 240 && ScreenHeight == 320) {
			headlayout.getLayoutParams().height= ScreenHeight * 4/ 30;
		} else if (ScreenWidth == 480 && ScreenHeight == 800) {
			headlayout.getLayoutParams().height = ScreenHeight * 4 / 30;
		} else if (ScreenWidth == 320 && ScreenHeight == 480) {
			headlayout.getLayoutParams().height= ScreenHeight * 4/ 30;
		}else if(ScreenWidth == 480 && ScreenHeight == 854){
			headlayout.getLayoutParams().height= ScreenHeight * 4 / 30;
		}
		
	}
	/**
	 * When logged in, the confirm-password and sync buttons are shown. When logged out, sync and
	 * the service-time line are hidden, but the confirm-password button keeps its current
	 * visibility. The saved switch-off time is reloaded on every call.
	 */
	public void initSettingDc() {
		if (Configs.isLogin) {
			confimPasswordButton.setVisibility(View.VISIBLE);
			managerSyn.setVisibility(View.VISIBLE);
		} else {
			managerSyn.setVisibility(View.GONE);
			timeView.setVisibility(View.INVISIBLE);
		}
		
		settingTimeInfo.setText(getSettingTime());
		
		confimPasswordButton.invalidate();
		loginOrLocalButton.invalidate();
		timeView.invalidate();
	}

	public void setServiceTip() {
		timeView.setText(Application.userManager.serviceTip);
	}

	/**
	 * Account actions are forwarded as handler messages; only the login toggle and the two timer
	 * buttons act locally.
	 */
	public void onClicked(View view) {
		switch (view.getId()) {
		case R.id.back:
			Application.appEngine.back();
			break;
		case R.id.confirmpassword:
			handler.sendMessage(handler
					.obtainMessage(2));
			break;
		case R.id.loginorlocal:
			changeState();
			break;
		case R.id.setting_syn_acconts:
			handler.sendEmptyMessage(6);
			break;
		case R.id.setting_about_help:
			handler.sendEmptyMessage(8);
			break;
		case R.id.settingBtn:                                        //定时关闭
			settingWitchOn(); 
			break;
		case R.id.cancelBtn:
			settingSwitchOff();
		}
	}
	
	/**
	 * The PendingIntent is rebuilt with the same action and request code 0 as in onTimeSet, so it
	 * matches the scheduled one and AlarmManager.cancel removes that alarm.
	 */
	private void settingSwitchOff() {
		Intent intent = new Intent(Configs.SETTING_SWITCHOFF_INTENT_ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  
		am.cancel(pendingIntent);
		
		Application.settingManager.savaSettingTime("禁用");
		
		settingTimeInfo.setText("禁用");      //凡是设置进settingManager就要同步到界面
	}
	
	/**
	 * The picker opens at the current time in 24-hour mode, and nothing is scheduled until a time
	 * is confirmed.
	 */
	private void settingWitchOn() {
		calendar.setTimeInMillis(System.currentTimeMillis());
		int mHour = calendar.get(Calendar.HOUR_OF_DAY);
		int mMinute = calendar.get(Calendar.MINUTE);
		TimePickerDialog mTimePickerDialog = new TimePickerDialog(context,new TimePickerListener(), mHour , mMinute, true); 
		mTimePickerDialog.show();
	}
	
	/**
	 * Logging out updates the buttons at once and sends message 5; logging in only sets isSetting
	 * and sends message 1. The login flag itself is not changed here.
	 */
	private void changeState() {
		if (Configs.isLogin) {
			confimPasswordButton.setVisibility(View.INVISIBLE);
			loginOrLocalButton.setText(context.getText(R.string.login));
			managerSyn.setVisibility(View.GONE);
			timeView.setVisibility(View.INVISIBLE);
			confimPasswordButton.invalidate();
			timeView.invalidate();
			loginOrLocalButton.invalidate();
			handler.sendMessage(handler.obtainMessage(5));
		} else {
			isSetting = true;
			handler.sendMessage(handler.obtainMessage(1));
		}
	}

	public void dismissButton() {
		confimPasswordButton.setVisibility(View.GONE);
		confimPasswordButton.invalidate();
	}

	/**
	 * Reads key settingTime from the preferences file settingTime, defaulting to "00:00".
	 */
	public String getSettingTime() {
		SharedPreferences sp = context.getSharedPreferences("settingTime",
				Context.MODE_APPEND);
		return sp.getString("settingTime","00:00");
	}

	/**
	 * Turns the picked hour and minute into the next matching moment and sets one wake-up alarm
	 * for it. Any earlier alarm with an equal PendingIntent is replaced.
	 */
	private class TimePickerListener implements TimePickerDialog.OnTimeSetListener {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			long currentTimeInMillis = System.currentTimeMillis();
			calendar.setTimeInMillis(currentTimeInMillis);
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			 calendar.set(Calendar.MINUTE, minute);  
	         calendar.set(Calendar.SECOND, 0);  
	         calendar.set(Calendar.MILLISECOND, 0);

	         Intent intent = new Intent(Configs.SETTING_SWITCHOFF_INTENT_ACTION);
	         PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
	         
	         // At 22:30, picking 07:15 gives today 07:15, which has passed, so the alarm moves to
	         // tomorrow 07:15, while picking 23:00 stays today. Calendar is lenient by default, so
	         // adding one to the last day of a month rolls into the next month.
	         if (calendar.getTimeInMillis() - currentTimeInMillis <= 0) {   //如果当前的比设置的时间小，只有明天再关闭，
	        	calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
	         }
	         // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
	         am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);  
			
			String timeText = Utils.timeformat(hourOfDay, minute);
			//以下代码用于保存配置时间。
			Application.settingManager.savaSettingTime(timeText);
			settingTimeInfo.setText(timeText);
		}
	}

}
