/*
 * Hides the banner kept in StartWithApplicationIds.bannerView without discarding it, so ShowAdView
 * can make it visible again; does nothing before any banner exists.
 */
package com.meldelix.sdk.mobile.ane.extensions.burstly;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class HideAdView implements FREFunction {
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {		
		if(StartWithApplicationIds.bannerView != null) {
			StartWithApplicationIds.bannerView.setVisibility(false);
		}
		return null;
	}

}
