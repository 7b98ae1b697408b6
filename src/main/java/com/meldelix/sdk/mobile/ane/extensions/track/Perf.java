/*
 * Reports a timing to Track: the metric name, an integer duration and a JSON object text of extra
 * fields, read in that order from the AS3 arguments.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class Perf implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try {
            String metric = args[ 0 ].getAsString();
            // The duration is read with getAsInt, so it must arrive as an integer; any failure is
            // logged, and nothing is reported.
            int millis = args[ 1 ].getAsInt();
            JSONObject jsonObject = new JSONObject(args[ 2 ].getAsString());
            Track.getSharedInstance().logPerf(metric, millis, jsonObject);
        } catch( Exception e ) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }
        return null;
    }
}
