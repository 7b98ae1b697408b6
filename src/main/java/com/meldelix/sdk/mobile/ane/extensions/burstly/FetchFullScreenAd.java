package com.meldelix.sdk.mobile.ane.extensions.burstly;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.burstly.lib.BurstlySdk;
import com.burstly.lib.ui.BurstlyView;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.burstly.MyBurstlyAdListener;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Reads pubID and interstitialID from StartWithApplicationIds, so that function must have been
 * called first.
 */
public class FetchFullScreenAd implements FREFunction {

	public static FREContext freContext = null;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {		
		try {
			// Initalize the BurstlySdk with an activity
			BurstlySdk.init(context.getActivity());

			// Create an instance of the BurstlyView ad view.
			BurstlyView adview_interstitial = new BurstlyView(context.getActivity());

			// Set the Publisher ID. This ID should be provided by Burstly.
			adview_interstitial.setPublisherId(StartWithApplicationIds.pubID);

			// Set the Zone ID. This ID should be provided by Burstly.
			adview_interstitial.setZoneId(StartWithApplicationIds.interstitialID);

			// Set the Burstly view ID. This ID is an arbitrary string that will be used
			// throughout our reporting system to break down traffic by where
			// ads are being shown within your application. It is important that
			// this string always be the same for a given view within your application
			// so that the system can accurately group requests based on this value.
			adview_interstitial.setBurstlyViewId("interstitialBurstlyView");

			// Specify the number of seconds that the ad view will persist on screen.
			adview_interstitial.setDefaultSessionLife(15);


			// Attach the ad listener
			adview_interstitial.setBurstlyAdListener(new MyBurstlyAdListener());


			// Ask the BurstlyView to precache the ad so that future calls to showAd 
			// will load quickly. Calling precacheAd will cause the ad's 
			// associated images to be locally cached. This call does not require 
			// special handling like showAd.
			adview_interstitial.precacheAd();
			
			
			// This is set only when setup got this far. After an exception it keeps its previous
			// value.
			freContext = context;
			
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		
		return null;
	}

}
