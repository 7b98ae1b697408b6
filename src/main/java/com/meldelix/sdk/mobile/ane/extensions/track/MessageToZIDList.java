/*
 * Reports a message sent to a list of zids: the arguments are the send key, a JSON array text of
 * zids and a JSON object text of extra fields, all passed to Track's logMessageToZIDList.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageToZIDList implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try {
            String sendKey = args[ 0 ].getAsString();
            // The zid list must parse as a JSON array and the third argument as a JSON object; a
            // failure in either parse is logged, and nothing goes to Track.
            JSONArray zids = new JSONArray(args[ 1 ].getAsString());
            JSONObject jsonObject = new JSONObject(args[ 2 ].getAsString());
            Track.getSharedInstance().logMessageToZIDList(sendKey, zids, jsonObject);
        } catch( Exception e ) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }
        return null;
    }
}
