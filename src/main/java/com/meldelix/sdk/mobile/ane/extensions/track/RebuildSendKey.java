/*
 * Bridges an AIR call to Track: reads a channel and a zid as strings from the first two arguments
 * and returns the rebuilt send key wrapped as a string object.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class RebuildSendKey implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try {
            String channel = args[ 0 ].getAsString();
            String zid = args[ 1 ].getAsString();
            return FREObject.newObject(Track.getSharedInstance().rebuildSendKey(channel, zid));
        } catch( Exception e ) {
            // Any failure, such as fewer than two arguments or a non-string one, is only logged,
            // and the caller then receives null.
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }
        return null;
    }
}
