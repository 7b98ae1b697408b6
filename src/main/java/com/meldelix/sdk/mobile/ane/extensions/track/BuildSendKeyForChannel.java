/*
 * Returns to AS3 the send key that Track builds for the channel named by the first argument,
 * wrapped as an FREObject.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class BuildSendKeyForChannel implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try {
            String channel = args[ 0 ].getAsString();
            return FREObject.newObject(Track.getSharedInstance().buildSendKeyForChannel(channel));
        } catch( Exception e ) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }
        return null;
    }
}
