/*
 * Receives ad lifecycle callbacks and forwards four of them to ActionScript as JSON objects with a
 * single status field. Precache success and load failure go out as the cache event through
 * FetchFullScreenAd's static freContext. Full-screen present and dismiss go out as the display
 * event through ShowFullScreenAdView's static freContext. Every other callback is empty. Errors
 * while building or sending an event are logged under ZdkANEContext.TAG and not rethrown.
 */
package com.meldelix.sdk.burstly;

import com.burstly.lib.ui.AdSize;
import com.burstly.lib.ui.IBurstlyAdListener;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.mobile.ane.extensions.burstly.FetchFullScreenAd;
import com.meldelix.sdk.mobile.ane.extensions.burstly.ShowFullScreenAdView;

import org.json.JSONObject;

public class MyBurstlyAdListener implements IBurstlyAdListener
{
	/**
	 * Event name for fetch outcomes; didPrecacheAd sends status SUCCESS and failedToLoad sends
	 * FAILURE.
	 */
	public final String PREFETCH_EVENT = "ZDK_BURSTLY_FS_CACHE_EVENT";
	/**
	 * Event name for full-screen visibility; status READY on present, DISMISSED on dismiss.
	 */
	public final String FULLSCREEN_DISPLAY_EVENT = "ZDK_BURSTLY_FS_DISPLAY_EVENT";

	@Override
	public void startRequestToServer()
	{

	}

	@Override
	public void finishRequestToServer()
	{

	}

	@Override
	public void didLoad(final String adNetwork, final boolean cached)
	{

	}

	@Override
	public void attemptingToLoad(final String adNetwork)
	{

	}

	@Override
	public void failedToLoad(final String adNetwork)
	{
		Log.i("===============>failedToLoad", adNetwork);

		final JSONObject params = new JSONObject();
		try
		{
			params.put("status", "FAILURE");
			// Uses the fetch context, the same channel didPrecacheAd uses for SUCCESS, so both
			// outcomes of a fetch arrive as one event name.
			Utilities.callCallback(FetchFullScreenAd.freContext, PREFETCH_EVENT, params, 0, "");
		}
		catch (final Exception e)
		{
			// Exceptions from the JSON put or the callback stop here, so the ad library's callback
			// returns normally.
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
	}

	@Override
	public void adNetworkWasClicked(final String adNetwork)
	{

	}

	@Override
	public void viewDidChangeSize(final AdSize oldSize, final AdSize newSize)
	{

	}

	@Override
	public void onHide()
	{

	}

	@Override
	public void onShow()
	{

	}

	@Override
	public void onExpand(final boolean landscape)
	{

	}

	@Override
	public void onCollapse()
	{

	}

	@Override
	public void requestThrottled(final int reason)
	{

	}

	@Override
	public void adNetworkDismissFullScreen(final String adNetwork)
	{
		final JSONObject params = new JSONObject();
		try
		{
			params.put("status", "DISMISSED");
			// Uses the show context, the same channel adNetworkPresentFullScreen uses for READY.
			Utilities.callCallback(ShowFullScreenAdView.freContext, FULLSCREEN_DISPLAY_EVENT, params, 0, "");
		}
		catch (final Exception e)
		{
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
	}

	@Override
	public void adNetworkPresentFullScreen(final String adNetwork)
	{
		final JSONObject params = new JSONObject();
		try
		{
			params.put("status", "READY");
			Utilities.callCallback(ShowFullScreenAdView.freContext, FULLSCREEN_DISPLAY_EVENT, params, 0, "");
		}
		catch (final Exception e)
		{
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
	}

	@Override
	public void failedToDisplayAds()
	{

	}

	@Override
	public void didPrecacheAd(final String adNetwork)
	{
		Log.i("===============>didPrecacheAd", adNetwork);

		final JSONObject params = new JSONObject();
		try
		{
			params.put("status", "SUCCESS");
			// Each event here passes 0 and an empty string as the last two arguments.
			Utilities.callCallback(FetchFullScreenAd.freContext, PREFETCH_EVENT, params, 0, "");
		}
		catch (final Exception e)
		{
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
	}

}
