package com.burstly.lib.ui;

/** Stand-in for Burstly's ad SDK: what a BurstlyView reports. */
public interface IBurstlyAdListener {
	void startRequestToServer();
	void finishRequestToServer();
	void didLoad(String adNetwork, boolean cached);
	void attemptingToLoad(String adNetwork);
	void failedToLoad(String adNetwork);
	void adNetworkWasClicked(String adNetwork);
	void viewDidChangeSize(AdSize oldSize, AdSize newSize);
	void onHide();
	void onShow();
	void onExpand(boolean landscape);
	void onCollapse();
	void requestThrottled(int reason);
	void adNetworkDismissFullScreen(String adNetwork);
	void adNetworkPresentFullScreen(String adNetwork);
	void failedToDisplayAds();
	void didPrecacheAd(String adNetwork);
}
