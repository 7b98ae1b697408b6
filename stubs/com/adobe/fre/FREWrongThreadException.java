package com.adobe.fre;

/** Stand-in for Adobe AIR's FREWrongThreadException: a call comes from a thread other than the runtime's. */
public class FREWrongThreadException extends Exception
{
	public FREWrongThreadException(String message)
	{
		super(message);
	}
}
