/*
 * Background task that requests the ad-click upload address on the server in Configs.HostName[8]
 * and returns the response string.
 */
package com.ralnenix.dc;

import android.os.AsyncTask;

import com.ralnenix.Utils.HttpUtils;
import com.ralnenix.main.Configs;

/** 上传广告点击信息（AwAdListener.onClickAd），签到后的参数里带着customerid */
class UploadAdDianjiInfo extends AsyncTask<String, String, String> {

	@Override
	protected String doInBackground(String... params) {
		// Any arguments passed to execute are ignored. The query is always
		// Configs.clientTypeANDversion[0].
		return HttpUtils.getServerString(Configs.HostName[8] + "/tlcy/UploadAdDianjiInfo.do?" + Configs.clientTypeANDversion[0], "", false, -1);
	}
}
