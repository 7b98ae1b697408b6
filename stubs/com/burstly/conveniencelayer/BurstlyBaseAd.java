package com.burstly.conveniencelayer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** Stand-in for Burstly's ad SDK: an ad, shown as a plain coloured view. */
public abstract class BurstlyBaseAd {
	protected View newAdView(Context context) {
		View view = new View(context);
		view.setBackgroundColor(Color.MAGENTA);
		return view;
	}
}
