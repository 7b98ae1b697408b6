package com.adobe.fre;

/** Stand-in for Adobe AIR's FREInvalidObjectException: an object is no longer valid. */
public class FREInvalidObjectException extends Exception
{
}
