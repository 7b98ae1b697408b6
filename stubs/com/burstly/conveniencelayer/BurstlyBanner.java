package com.burstly.conveniencelayer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Burstly's ad SDK: a banner, which showAd puts into the layout it was given as a strip
 * the layout's full width and 50dp high, sizing itself as Burstly's banner does.
 */
public class BurstlyBanner extends BurstlyBaseAd {
	private final Activity mActivity;
	private final ViewGroup mLayout;
	private View mAdView;

	public BurstlyBanner(Activity activity, ViewGroup layout, ViewGroup.LayoutParams params, String zoneId, String viewId, int sessionLife) {
		mActivity = activity;
		mLayout = layout;
	}

	public void showAd() {
		mAdView = newAdView(mActivity);
		int height = Math.round(50 * mActivity.getResources().getDisplayMetrics().density);
		mLayout.addView(mAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
	}

	public void setVisibility(boolean visible) {
		mAdView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
