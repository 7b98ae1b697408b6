/*
 * Puts the two device-info native functions into the given map, keyed by the names ActionScript
 * calls them by.
 */
package com.meldelix.miscaneextension.deviceinfo;

import com.adobe.fre.FREFunction;

import java.util.Map;

public class DeviceInfoFunctions
{
	public static void addFunctions(final Map<String, FREFunction> functionMap)
	{
		functionMap.put("device_info_getPhoneNumber", new GetPhoneNumber());
		functionMap.put("device_info_getBuildInfo", new GetBuildInfo());
	}
}
