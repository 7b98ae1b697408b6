package com.burstly.conveniencelayer;

import com.burstly.conveniencelayer.events.AdCacheEvent;
import com.burstly.conveniencelayer.events.AdClickEvent;
import com.burstly.conveniencelayer.events.AdDismissFullscreenEvent;
import com.burstly.conveniencelayer.events.AdFailEvent;
import com.burstly.conveniencelayer.events.AdHideEvent;
import com.burstly.conveniencelayer.events.AdPresentFullscreenEvent;
import com.burstly.conveniencelayer.events.AdShowEvent;

/** Stand-in for Burstly's ad SDK: an ad's listener, every call doing nothing until overridden. */
public class BurstlyListenerAdapter {
	public void onHide(BurstlyBaseAd ad, AdHideEvent event) {
	}

	public void onShow(BurstlyBaseAd ad, AdShowEvent event) {
	}

	public void onFail(BurstlyBaseAd ad, AdFailEvent event) {
	}

	public void onCache(BurstlyBaseAd ad, AdCacheEvent event) {
	}

	public void onClick(BurstlyBaseAd ad, AdClickEvent event) {
	}

	public void onPresentFullscreen(BurstlyBaseAd ad, AdPresentFullscreenEvent event) {
	}

	public void onDismissFullscreen(BurstlyBaseAd ad, AdDismissFullscreenEvent event) {
	}
}
