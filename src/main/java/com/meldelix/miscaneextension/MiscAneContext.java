/*
 * Supplies the AIR runtime with MiscAne's native functions: each getFunctions call builds a new
 * map filled by DeviceInfoFunctions.addFunctions, and dispose releases nothing.
 */
package com.meldelix.miscaneextension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.meldelix.miscaneextension.deviceinfo.DeviceInfoFunctions;

import java.util.HashMap;
import java.util.Map;

/**
 * The FRE context of MiscAne: the device info functions.
 */
public class MiscAneContext extends FREContext
{
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		final Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		DeviceInfoFunctions.addFunctions(functionMap);
		return functionMap;
	}

	@Override
	public void dispose()
	{

	}
}
