package com.adobe.fre;

/** Stand-in for Adobe AIR's FREExtension: the class the runtime loads to start an extension. */
public interface FREExtension
{
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
