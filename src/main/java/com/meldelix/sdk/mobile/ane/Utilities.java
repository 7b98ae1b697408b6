package com.meldelix.sdk.mobile.ane;

import com.adobe.fre.FREContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What every ANE function shares.
 */
public class Utilities {

	/**
	 * Sends an asynchronous result to AS3: one status event whose code is the callback id and whose
	 * level is the JSON text {"data": data or null, "errorCode": errorCode, "errorMessage": message}.
	 */
	public static void callCallback(FREContext context, String callbackId, JSONObject data, int errorCode, String message) throws JSONException {
		JSONObject level = new JSONObject();
		level.put("data", data == null ? JSONObject.NULL : data);
		level.put("errorCode", errorCode);
		level.put("errorMessage", message);
		context.dispatchStatusEventAsync(callbackId, level.toString());
	}
}
