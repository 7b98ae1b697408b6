package com.meldelix.sdk.mobile.ane.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The ZDK ANE's entry point: the AIR runtime loads it and asks it for the context.
 */
public class ZdkANEExtension implements FREExtension {

	@Override
	public void initialize() {

	}

	/** Each call makes a new context, which becomes ZdkANEContext.instance. */
	@Override
	public FREContext createContext(String extId) {
		ZdkANEContext.instance = new ZdkANEContext();
		return ZdkANEContext.instance;
	}

	@Override
	public void dispose() {

	}
}
