package com.adobe.fre;

/** Stand-in for Adobe AIR's FRETypeMismatchException: a value is not of the type asked for. */
public class FRETypeMismatchException extends Exception
{
	public FRETypeMismatchException(String message)
	{
		super(message);
	}
}
