/*
 * Builds a SIMCardInfo from the context's Activity and returns one string, phone number and
 * provider name joined by "&&", or null if anything throws.
 */
package com.meldelix.miscaneextension.deviceinfo;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Implements the getPhoneNumber ANE function.<br>
 *<br>
 *AS 3 signature:<br>
 * public function getPhoneNumber() : String;
 */
public class GetPhoneNumber implements FREFunction
{

	@Override
	public FREObject call(final FREContext freContext, final FREObject[] args)
	{
		FREObject retVal = null;
		try
		{
			final Context context = freContext.getActivity();
			final SIMCardInfo simCardInfo = new SIMCardInfo(context);
			// Both parts are joined as they are, so a null line number becomes the text "null";
			// for example, "null&&" when neither is known.
			final String phoneNumberAndProvider = simCardInfo.getPhoneNumber() + "&&" + simCardInfo.getProviderName();
			retVal = FREObject.newObject(phoneNumberAndProvider);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return retVal;
	}

}
