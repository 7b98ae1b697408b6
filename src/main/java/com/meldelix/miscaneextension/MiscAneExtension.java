/*
 * Acts as the extension's entry point: each createContext call returns a new MiscAneContext, while
 * initialize and dispose do nothing.
 */
package com.meldelix.miscaneextension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Entry Point Class for your Extension
 *
 */
public class MiscAneExtension implements FREExtension
{
	@Override
	public void initialize()
	{

	}

	@Override
	public FREContext createContext(String extId)
	{
		return new MiscAneContext();
	}

	@Override
	public void dispose()
	{

	}
}
