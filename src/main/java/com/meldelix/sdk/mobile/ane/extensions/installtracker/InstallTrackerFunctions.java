/*
 * Registers installtracker_initialize as a function that does nothing and returns null, so the AS3
 * call completes without native work.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class InstallTrackerFunctions {

	public static void addFunctions(Map<String, FREFunction> functionMap) {
		functionMap.put("installtracker_initialize", new NullFREFunction());
	}
}
