/*
 * Registers localnotifications_initialize, which stores the class name of the activity the
 * extension runs in for LocalNotificationIntentService and returns null to AS3.
 */
package com.meldelix.sdk.mobile.ane.extensions.localnotifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.Map;

public class LocalNotificationFunctions {

	public static void addFunctions(Map<String, FREFunction> functionMap) {
		// A tapped notification then opens the activity the extension runs in.
		functionMap.put("localnotifications_initialize", new FREFunction() {
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				// The field is static, so each call overwrites the name any earlier context set.
				LocalNotificationIntentService.mainActivityClassName = context.getActivity().getClass().getName();
				return null;
			}
		});
	}
}
