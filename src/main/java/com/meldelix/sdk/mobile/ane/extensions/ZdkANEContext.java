/*
 * Serves as the AIR native-extension context. getFunctions builds a new name-to-FREFunction map on
 * each call and lets every feature group register its functions into it, so the AIR side can call
 * social, storage, notification, tracking, ad and miscellaneous functions through this context.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.burstly.BurstlyFunctions;
import com.meldelix.sdk.mobile.ane.extensions.installtracker.InstallTrackerFunctions;
import com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationFunctions;
import com.meldelix.sdk.mobile.ane.extensions.localstorage.LocalStorageFunctions;
import com.meldelix.sdk.mobile.ane.extensions.misc.MiscFunctions;
import com.meldelix.sdk.mobile.ane.extensions.misocial.MiSocialFunctions;
import com.meldelix.sdk.mobile.ane.extensions.msc.MSCFunctions;
import com.meldelix.sdk.mobile.ane.extensions.pushnotifications.PushNotificationFunctions;
import com.meldelix.sdk.mobile.ane.extensions.track.TrackFunctions;

import java.util.HashMap;
import java.util.Map;

public class ZdkANEContext extends FREContext {	
	
	public static ZdkANEContext instance;
	
	/**
	 * Shared static state open to any extension code; nothing in this class writes to it.
	 */
	public static Map<String,Integer> resources = new HashMap<String,Integer>();
	public static String pubID;
	public static String TAG = "ZDK_ANE";
	
	/**
	 * Holds nothing of its own to release.
	 */
	@Override
	public void dispose() {
	
	}
	
	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		
		MiSocialFunctions.addFunctions(functionMap);
		LocalStorageFunctions.addFunctions(functionMap);
		PushNotificationFunctions.addFunctions(functionMap);
		LocalNotificationFunctions.addFunctions(functionMap);
		InstallTrackerFunctions.addFunctions(functionMap);
		MSCFunctions.addFunctions(functionMap);
		TrackFunctions.addFunctions(functionMap);
		BurstlyFunctions.addFunctions(functionMap);
		MiscFunctions.addFunctions(functionMap);
		
		return functionMap;
	}
}
