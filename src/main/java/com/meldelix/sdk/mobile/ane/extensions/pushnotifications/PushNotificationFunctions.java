/*
 * Registers pushnotifications_pushNotificationsStoreInitialize, backed by a new
 * PushNotificationsStoreInitialize, as the only function of the push notifications group.
 */
package com.meldelix.sdk.mobile.ane.extensions.pushnotifications;

import com.adobe.fre.FREFunction;

import java.util.Map;

public class PushNotificationFunctions {

	public static void addFunctions(Map<String, FREFunction> functionMap) {
		functionMap.put("pushnotifications_pushNotificationsStoreInitialize", new PushNotificationsStoreInitialize());
	}
}
