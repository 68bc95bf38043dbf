// Stand-in for the ad-click upload: the sources show neither its address nor its data, so it sends nothing.
package com.ralnenix.dc;

import android.os.AsyncTask;

/** 上传广告点击信息（AwAdListener.onClickAd） */
class UploadAdDianjiInfo extends AsyncTask<String, String, String> {

	@Override
	protected String doInBackground(String... params) {
		return null;
	}
}
