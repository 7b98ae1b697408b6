package com.meldelix.sdk.mobile.ane.extensions.burstly;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.burstly.conveniencelayer.BurstlyBanner;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class ShowAdView implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {			
		
		try {
			// The banner is created once and reused. Later calls only make it visible again. It is
			// stored before showAd, so if showAd throws, the next call skips creation.
			if (StartWithApplicationIds.bannerView == null) {
				// For showing a banner, the following parameters are used:
				// parameter1: Your activity (where the context is handled)
				// parameter2: The linear layout where you wish the ad to appear
				// parameter3: A reference to the layout parameters (RelativeLayout.LayoutParams) to be applied to the ad.
				// parameter4: Your Banner Zone string provided by Burstly

				LinearLayout bannerSlot = new LinearLayout(context.getActivity().getApplicationContext());
				bannerSlot.setOrientation(LinearLayout.VERTICAL);
				// Bottom gravity places the ad at the foot of the full-size slot.
				bannerSlot.setGravity(Gravity.BOTTOM);
								
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

				BurstlyBanner banner = new BurstlyBanner(context.getActivity(), bannerSlot,
						layoutParams, StartWithApplicationIds.bannerId, "bannerBurstlyView", 15);

				StartWithApplicationIds.bannerView = banner;
				context.getActivity().addContentView(bannerSlot, layoutParams);

				// Ask the BurstlyBanner to show an ad. Calling showAd will cause the
				// associated ad to be downloaded and shown automatically.
				StartWithApplicationIds.bannerView.showAd();
			}
			
			// This also runs right after creation, so a banner hidden by HideAdView is shown
			// again.
			StartWithApplicationIds.bannerView.setVisibility(true);
			
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		
		return null;
	}

}
