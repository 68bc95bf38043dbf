// Stand-in for the analytics SDK's MobclickAgent: events are only logged locally, nothing is sent.
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	public static void onEvent(Context context, String eventId) {
		Log.d("MobclickAgent", "onEvent " + eventId);
	}
}
