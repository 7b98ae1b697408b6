package com.burstly.conveniencelayer;

import android.app.Activity;
import android.view.ViewGroup;

import com.burstly.conveniencelayer.events.AdPresentFullscreenEvent;
import com.burstly.conveniencelayer.events.AdShowEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Burstly's ad SDK: a full-screen ad. showAd fills the activity with the ad view and
 * calls each listener's onShow and onPresentFullscreen.
 */
public class BurstlyInterstitial extends BurstlyBaseAd {
	private final Activity mActivity;
	private final List<BurstlyListenerAdapter> mListeners = new ArrayList<BurstlyListenerAdapter>();

	public BurstlyInterstitial(Activity activity, String zoneId, String viewId, boolean cacheOnly) {
		mActivity = activity;
	}

	public void addBurstlyListener(BurstlyListenerAdapter listener) {
		mListeners.add(listener);
	}

	public void showAd() {
		mActivity.addContentView(newAdView(mActivity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		for (BurstlyListenerAdapter listener : mListeners) {
			listener.onShow(this, new AdShowEvent());
			listener.onPresentFullscreen(this, new AdPresentFullscreenEvent());
		}
	}
}
