/*
 * Registers localstorage_initialize as a function that does nothing and returns null, so the AS3
 * call completes without native work.
 */
package com.meldelix.sdk.mobile.ane.extensions.localstorage;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class LocalStorageFunctions {

	public static void addFunctions(Map<String, FREFunction> functionMap) {
		functionMap.put("localstorage_initialize", new NullFREFunction());
	}
}
