package com.adobe.fre;

import android.os.Looper;

/**
 * Stand-in for Adobe AIR's FREObject: an ActionScript value (a String, Number or Boolean here),
 * usable only on the thread the runtime calls functions on (the main thread).
 */
public class FREObject
{
	private final Object mValue;

	private FREObject(Object value)
	{
		mValue = value;
	}

	public static FREObject newObject(String value) throws FREWrongThreadException
	{
		return checked(new FREObject(value));
	}

	public static FREObject newObject(double value) throws FREWrongThreadException
	{
		return checked(new FREObject(value));
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException
	{
		return checked(new FREObject(value));
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return (String) as(String.class);
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return ((Number) as(Number.class)).intValue();
	}

	public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return (Boolean) as(Boolean.class);
	}

	private Object as(Class<?> type) throws FRETypeMismatchException, FREWrongThreadException
	{
		checked(this);
		if (!type.isInstance(mValue))
		{
			throw new FRETypeMismatchException(mValue + " is not a " + type.getSimpleName());
		}
		return mValue;
	}

	private static FREObject checked(FREObject object) throws FREWrongThreadException
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			throw new FREWrongThreadException("FREObject used off the main thread");
		}
		return object;
	}
}
