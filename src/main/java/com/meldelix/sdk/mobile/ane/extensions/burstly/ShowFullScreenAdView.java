/*
 * Shows a Burstly interstitial in its own activity and reports its state back to AIR. The FRE call
 * saves its context in a static field and starts FullScreenActivity in a new task. The activity
 * shows a cancelable spinner, builds the interstitial from StartWithApplicationIds.interstitialID
 * and listens to it. When the ad goes full screen, AIR gets a READY status, and when the activity
 * is destroyed, a DISMISSED status, both under FULLSCREEN_DISPLAY_EVENT.
 */
package com.meldelix.sdk.mobile.ane.extensions.burstly;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.burstly.conveniencelayer.BurstlyActivity;
import com.burstly.conveniencelayer.BurstlyBaseAd;
import com.burstly.conveniencelayer.BurstlyInterstitial;
import com.burstly.conveniencelayer.BurstlyListenerAdapter;
import com.burstly.conveniencelayer.events.AdCacheEvent;
import com.burstly.conveniencelayer.events.AdClickEvent;
import com.burstly.conveniencelayer.events.AdDismissFullscreenEvent;
import com.burstly.conveniencelayer.events.AdFailEvent;
import com.burstly.conveniencelayer.events.AdHideEvent;
import com.burstly.conveniencelayer.events.AdPresentFullscreenEvent;
import com.burstly.conveniencelayer.events.AdShowEvent;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class ShowFullScreenAdView implements FREFunction {
	
	/**
	 * Static so that the activity, which the system creates with no reference to this function,
	 * can reach the AIR context; it is set before startActivity so it is ready for the callbacks.
	 */
	public static FREContext freContext = null;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{							
		try {
			
			freContext = context;

			Intent intent = new Intent(context.getActivity()
					.getApplicationContext(), FullScreenActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getActivity().startActivity(intent);

		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		return null;
	}

	public static class FullScreenActivity extends BurstlyActivity 
	{
		private static final String TAG = "ShowFullScreenAdView";
		
		ProgressDialog mSpinner = null;
		/**
		 * Event name for both AIR callbacks; its status field tells READY from DISMISSED.
		 */
		public static final String FULLSCREEN_DISPLAY_EVENT = "ZDK_BURSTLY_FS_DISPLAY_EVENT";

		/**
		 * Only show, full-screen present and full-screen dismiss do any work; the other events are
		 * only logged.
		 */
		private BurstlyListenerAdapter mListener = new BurstlyListenerAdapter() 
		{
			@Override
			public void onHide(BurstlyBaseAd contextView, AdHideEvent event) 
			{
				Log.d(TAG, "==========> hide");
				
			}

			@Override
			public void onShow(BurstlyBaseAd contextView, AdShowEvent event)
			{
				Log.d(TAG, "==========> show");
				// mSpinner is already set, because onCreate creates it before attaching this
				// listener.
				mSpinner.dismiss();	
				
			}

			@Override
			public void onFail(BurstlyBaseAd contextView, AdFailEvent event) 
			{
				Log.d(TAG, "==========> fail");		

			}

			@Override
			public void onCache(BurstlyBaseAd contextView, AdCacheEvent event)
			{
				Log.d(TAG, "==========> cache");				
				
			}

			@Override
			public void onClick(BurstlyBaseAd contextView, AdClickEvent event) 
			{
				Log.d(TAG, "==========> click");  
			}

			@Override
			public void onPresentFullscreen(BurstlyBaseAd contextView,
					AdPresentFullscreenEvent event) 
			{
				Log.d(TAG, "==========> present full screen");
				
				// Create JSON
				JSONObject extParams = new JSONObject();
				try {
					extParams.put("status", "READY");
					Utilities.callCallback(freContext, FULLSCREEN_DISPLAY_EVENT, extParams, 0, "");

				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}

			@Override
			public void onDismissFullscreen(BurstlyBaseAd contextView,
					AdDismissFullscreenEvent event) 
			{
				Log.d(TAG, "==========> dismiss full screen");
				// Ending the activity here leads to onDestroy, which sends the DISMISSED status.
				finish();
				
			}		
		};

		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);

			// The spinner covers the ad load; cancelling it ends the activity, which still reports
			// DISMISSED through onDestroy.
			mSpinner = new ProgressDialog(this);
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSpinner.setMessage("Loading...");
			mSpinner.setCancelable(true);
			mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			mSpinner.show();

			// No title bar for the activity, so the ad view is not
			// overlaid by one.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			try 
			{			
				// Needs the interstitial id stored by StartWithApplicationIds; if this throws, the
				// error is logged and the spinner stays until it is cancelled.
				BurstlyInterstitial burstlyView = new BurstlyInterstitial(this, StartWithApplicationIds.interstitialID, "interstitialBurstlyView", false);
				burstlyView.addBurstlyListener(mListener);				
				burstlyView.showAd();

			} catch (Exception e) {
				Log.e(ZdkANEContext.TAG, e.getMessage(), e);
			}

		}

		@Override
		public void onResume() {
			Log.d(TAG, "==========> onResume");
			super.onResume();
		}

		@Override
		public void onPause() {
			Log.d(TAG, "==========> onPause");
			super.onPause();
		}

		@Override
		public void onDestroy() 
		{
			Log.d(TAG, "==========> onDestroy");

			// Create JSON
			JSONObject extParams = new JSONObject();
			try {
				// Sent on every destroy, whether the ad was dismissed or the spinner was
				// cancelled.
				extParams.put("status", "DISMISSED");
				Utilities.callCallback(freContext, FULLSCREEN_DISPLAY_EVENT, extParams, 0, "");

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

			super.onDestroy();
		}

	}

}
