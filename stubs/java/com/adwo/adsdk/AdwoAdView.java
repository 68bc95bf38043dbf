// Stand-in for the Adwo ad SDK's AdwoAdView: a banner that shows a plain placeholder, fetches no ad,
// and calls its listener: onReceiveAd once shown, onClickAd when tapped.
package com.adwo.adsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdwoAdView extends TextView {
	private AdListener listener;

	public AdwoAdView(Context context) {
		super(context);
		setText("AD");
		setGravity(Gravity.CENTER);
	}

	public void setListener(final AdListener listener) {
		this.listener = listener;
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onClickAd();
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (listener != null)
			listener.onReceiveAd(this);
	}
}
