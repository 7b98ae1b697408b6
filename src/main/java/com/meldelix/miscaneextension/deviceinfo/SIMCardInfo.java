package com.meldelix.miscaneextension.deviceinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

/*
 * Set of utility method for getting info related to the SIM card of an android Device.<br>
 */
public class SIMCardInfo
{
	private TelephonyManager mTelephonyManager;

	/**
	 * @param context
	 *            context used to look up the telephony service
	 */
	public SIMCardInfo(final Context context)
	{
		// Looked up once; every getter reuses this manager.
		mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * To get the phone number registred for that SIM card in the activity
	 * @return phone number as a String.
	 */
	public String getPhoneNumber()
	{
		// May be null or empty when no number is available.
		return mTelephonyManager.getLine1Number();
	}

	/**
	 * To get the provider name of that SIM card, derived from the subscriber id prefix
	 * @return provider name as a String, empty if unknown.
	 */
	public String getProviderName()
	{
		String providerName = "";
		final String imsi = mTelephonyManager.getSubscriberId();
		// A null subscriber id, such as with no SIM, gives an empty name.
		if (imsi == null)
		{
			return providerName;
		}
		// Matched on a five-digit prefix; any other prefix leaves the name empty.
		if (imsi.startsWith("46000") || imsi.startsWith("46002"))
		{
			providerName = "China Mobile";
		}
		else if (imsi.startsWith("46001"))
		{
			providerName = "China Unicom";
		}
		else if (imsi.startsWith("46003"))
		{
			providerName = "China Telecom";
		}
		return providerName;
	}
}
