/*
 * Registers the five burstly_ functions of an AIR context, mapping each AS3 name to a new function
 * object; a put under a name already in the map replaces the earlier function.
 */
package com.meldelix.sdk.mobile.ane.extensions.burstly;

import com.adobe.fre.FREFunction;

import java.util.Map;

public class BurstlyFunctions {

	public static void addFunctions(Map<String, FREFunction> functionMap) {
		functionMap.put("burstly_startWithApplicationIds", new StartWithApplicationIds());
		functionMap.put("burstly_showAdView", new ShowAdView());
		functionMap.put("burstly_hideAdView", new HideAdView());
		functionMap.put("burstly_fetchFullScreenAd", new FetchFullScreenAd());
		functionMap.put("burstly_showFullScreenAdView", new ShowFullScreenAdView());
	}
}
