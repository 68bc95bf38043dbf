package com.ralnenix.Utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class CDMAUtils {
	/**
	 * Sends the text through SmsManager, split into parts when it is long. The sent and delivered
	 * reports are broadcast with the two given actions. False on any failure.
	 */
	public static boolean sendSMS(Context c, String number, String text, String sentAction, String deliveredAction) {
		try {
			SmsManager smsManager = SmsManager.getDefault();
			PendingIntent sentPI = PendingIntent.getBroadcast(c, 0, new Intent(sentAction), PendingIntent.FLAG_IMMUTABLE);
			PendingIntent deliverPI = PendingIntent.getBroadcast(c, 0, new Intent(deliveredAction), PendingIntent.FLAG_IMMUTABLE);
			ArrayList<String> parts = smsManager.divideMessage(text);
			if (parts.size() > 1) {
				ArrayList<PendingIntent> sent = new ArrayList<PendingIntent>();
				ArrayList<PendingIntent> delivered = new ArrayList<PendingIntent>();
				// Only the last part reports, so one message gives one "sent" broadcast.
				for (int i = 0; i < parts.size(); i++) {
					boolean last = i == parts.size() - 1;
					sent.add(last ? sentPI : null);
					delivered.add(last ? deliverPI : null);
				}
				smsManager.sendMultipartTextMessage(number, null, parts, sent, delivered);
			} else {
				smsManager.sendTextMessage(number, null, text, sentPI, deliverPI);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
