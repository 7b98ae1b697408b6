package com.burstly.conveniencelayer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for Burstly's ad SDK: a banner, which showAd puts into the layout it was given. */
public class BurstlyBanner extends BurstlyBaseAd {
	private final Activity mActivity;
	private final ViewGroup mLayout;
	private final ViewGroup.LayoutParams mParams;
	private View mAdView;

	public BurstlyBanner(Activity activity, ViewGroup layout, ViewGroup.LayoutParams params, String zoneId, String viewId, int sessionLife) {
		mActivity = activity;
		mLayout = layout;
		mParams = params;
	}

	public void showAd() {
		mAdView = newAdView(mActivity);
		mLayout.addView(mAdView, mParams);
	}

	public void setVisibility(boolean visible) {
		mAdView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
