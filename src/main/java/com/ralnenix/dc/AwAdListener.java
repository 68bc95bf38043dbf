/*
 * Starts an UploadAdDianjiInfo task when an ad is clicked, but only if the user is checked in,
 * trying a check-in first when needed; every other ad callback does nothing.
 */
package com.ralnenix.dc;

import com.adwo.adsdk.AdListener;
import com.adwo.adsdk.AdwoAdView;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;

class AwAdListener implements AdListener
{
	@Override 
	public void onClickAd() {
		try{	
			if(!Configs.isCheckin){
				Application.userManager.checkUser();
				if(!Configs.isCheckin)return;
			}
			UploadAdDianjiInfo uploadAd = new UploadAdDianjiInfo();
			uploadAd.execute();
			}catch(Exception ex){
				ex.printStackTrace();
			}	
	}

	@Override
	public void onFailedToReceiveAd(AdwoAdView arg0) {
	}

	@Override
	public void onFailedToReceiveRefreshedAd(AdwoAdView arg0) {
	}

    @Override
    public void onReceiveAd(AdwoAdView arg0) {
    }
}
