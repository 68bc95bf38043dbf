// Stand-in for the Adwo ad SDK's AdListener: the banner's callbacks.
package com.adwo.adsdk;

public interface AdListener {
	void onClickAd();

	void onFailedToReceiveAd(AdwoAdView adView);

	void onFailedToReceiveRefreshedAd(AdwoAdView adView);

	void onReceiveAd(AdwoAdView adView);
}
