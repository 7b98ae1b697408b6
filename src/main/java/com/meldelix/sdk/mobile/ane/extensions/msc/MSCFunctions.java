/*
 * Registers msc_appLaunchRequest, backed by a new AppLaunchRequest, as the one function of the msc
 * group.
 */
package com.meldelix.sdk.mobile.ane.extensions.msc;

import com.adobe.fre.FREFunction;

import java.util.Map;

public class MSCFunctions {

	public static void addFunctions(Map<String, FREFunction> functionMap) {
		functionMap.put("msc_appLaunchRequest", new AppLaunchRequest());
	}
}
