package com.burstly.lib.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for Burstly's ad SDK: an ad view. precacheAd reports didPrecacheAd, on the main thread
 * after the call, when a publisher and a zone are set, and failedToLoad otherwise.
 */
public class BurstlyView {
	private String mPublisherId;
	private String mZoneId;
	private IBurstlyAdListener mListener;

	public BurstlyView(Context context) {
	}

	public void setPublisherId(String publisherId) {
		mPublisherId = publisherId;
	}

	public void setZoneId(String zoneId) {
		mZoneId = zoneId;
	}

	/** Names the view in Burstly's reports; there are none here. */
	public void setBurstlyViewId(String viewId) {
	}

	/** How long a shown ad stays; a precached ad is not shown. */
	public void setDefaultSessionLife(int seconds) {
	}

	public void setBurstlyAdListener(IBurstlyAdListener listener) {
		mListener = listener;
	}

	public void precacheAd() {
		final boolean ready = !TextUtils.isEmpty(mPublisherId) && !TextUtils.isEmpty(mZoneId);
		final String zone = mZoneId;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (ready) {
				mListener.didPrecacheAd(zone);
			} else {
				mListener.failedToLoad(zone);
			}
		});
	}
}
