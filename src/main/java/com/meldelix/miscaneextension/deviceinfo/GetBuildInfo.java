/*
 * Reads the first argument as a key, compares it without case against a fixed list of
 * android.os.Build fields, and returns the matching field's text as an FREObject string. A key
 * with no match yields an empty string. If one of the four caught exceptions is thrown, it is
 * printed and the call returns null.
 */
package com.meldelix.miscaneextension.deviceinfo;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

/**
 * Implements the getBuildInfo ANE function.<br>
 *<br>
 *AS 3 signature:<br>
 * public function getBuildInfo($key) : String;
 */
public class GetBuildInfo implements FREFunction
{
	@Override
	public FREObject call(final FREContext context, final FREObject[] args)
	{
		try
		{
			// Only args[0] is read. A null key matches no branch, because equalsIgnoreCase returns
			// false for null.
			final String key = args[0].getAsString();
			// Default for keys with no match; for example, "serial" returns "".
			String value = "";
			if ("BOARD".equalsIgnoreCase(key))
			{
				value = Build.BOARD;
			}
			else if ("BOOTLOADER".equalsIgnoreCase(key))
			{
				value = Build.BOOTLOADER;
			}
			else if ("DEVICE".equalsIgnoreCase(key))
			{
				value = Build.DEVICE;
			}
			else if ("DISPLAY".equalsIgnoreCase(key))
			{
				value = Build.DISPLAY;
			}
			else if ("FINGERPRINT".equalsIgnoreCase(key))
			{
				value = Build.FINGERPRINT;
			}
			else if ("HARDWARD".equalsIgnoreCase(key))
			{
				value = Build.HARDWARE;
			}
			else if ("ID".equalsIgnoreCase(key))
			{
				value = Build.ID;
			}
			else if ("MANUFACTURER".equalsIgnoreCase(key))
			{
				value = Build.MANUFACTURER;
			}
			else if ("MODEL".equalsIgnoreCase(key))
			{
				value = Build.MODEL;
			}
			else if ("PRODUCT".equalsIgnoreCase(key))
			{
				value = Build.PRODUCT;
			}
			else if ("RADIO".equalsIgnoreCase(key))
			{
				value = Build.RADIO;
			}
			else if ("USER".equalsIgnoreCase(key))
			{
				value = Build.USER;
			}
			else if ("VERSION_SDK".equalsIgnoreCase(key))
			{
				// Build.VERSION.SDK holds the API level as text, for example "19".
				value = Build.VERSION.SDK;
			}

			return FREObject.newObject(value);
		}
		catch (final IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (final FRETypeMismatchException e)
		{
			e.printStackTrace();
		}
		catch (final FREInvalidObjectException e)
		{
			e.printStackTrace();
		}
		catch (final FREWrongThreadException e)
		{
			e.printStackTrace();
		}

		// Reached only after a caught exception, so the ActionScript caller receives null.
		return null;
	}
}
