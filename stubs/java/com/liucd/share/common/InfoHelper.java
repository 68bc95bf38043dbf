// Stand-in for the share library's InfoHelper: reads the account AccessInfoHelper stores.
package com.liucd.share.common;

import android.content.Context;

import com.liucd.share.bean.AccessInfo;
import com.liucd.share.db.AccessInfoHelper;

public class InfoHelper {
	/** The stored Sina account, or null when none is stored. */
	public static AccessInfo getAccessInfo(Context context) {
		AccessInfoHelper helper = new AccessInfoHelper(context);
		helper.open();
		AccessInfo info = helper.getAccessInfo();
		helper.close();
		return info;
	}
}
