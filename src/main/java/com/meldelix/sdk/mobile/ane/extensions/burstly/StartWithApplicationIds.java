/*
 * Stores the publisher, banner and interstitial ids passed from AIR in static fields, then starts
 * Burstly with the activity and publisher id. ShowAdView, ShowFullScreenAdView and
 * FetchFullScreenAd read these fields, so this call has to come first.
 */
package com.meldelix.sdk.mobile.ane.extensions.burstly;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.burstly.conveniencelayer.Burstly;
import com.burstly.conveniencelayer.BurstlyBanner;
import com.burstly.conveniencelayer.BurstlyInterstitial;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class StartWithApplicationIds implements FREFunction {

	public static String pubID;
	
	public static FREContext freContext = null;
	
	/**
	 * Created once by ShowAdView and reused by it and HideAdView.
	 */
	public static BurstlyBanner bannerView = null;
	public static BurstlyInterstitial interstitialView = null;
	public static String bannerId;
	public static String interstitialID;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			freContext = context;			                               
			// Needs at least three arguments; if one is missing, the error is logged and the ids
			// set before it remain.
			StartWithApplicationIds.pubID = args[0].getAsString();
			StartWithApplicationIds.bannerId = args[1].getAsString();
			StartWithApplicationIds.interstitialID = args[2].getAsString();
			
			Burstly.init(context.getActivity(), StartWithApplicationIds.pubID);
			
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		
		return null;
	}

	
}
