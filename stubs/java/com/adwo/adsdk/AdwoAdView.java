// Stand-in for the Adwo ad SDK's AdwoAdView: a banner that shows a plain placeholder, fetches no ad.
package com.adwo.adsdk;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdwoAdView extends TextView {
	public AdwoAdView(Context context) {
		super(context);
		setText("AD");
		setGravity(Gravity.CENTER);
	}
}
