/*
 * Passes an integer amount and a JSON object text of extra fields to Track's logEconomyWithAmount,
 * and returns null to AS3.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class EconomyWithAmount implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try {
            int amount = args[ 0 ].getAsInt();
            // Both arguments are read before Track is called; any failure is logged under
            // ZdkANEContext.TAG, and the call returns with nothing sent.
            JSONObject jsonObject = new JSONObject(args[ 1 ].getAsString());
            Track.getSharedInstance().logEconomyWithAmount(amount, jsonObject);
        } catch( Exception e ) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }
        return null;
    }
}
