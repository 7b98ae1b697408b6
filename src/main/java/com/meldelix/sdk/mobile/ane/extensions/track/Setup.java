/*
 * Sets up the shared Track instance from an AIR call, passing the context's activity with the app
 * id, zid and network id read as strings from the first three arguments.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class Setup implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try {
            String appId = args[ 0 ].getAsString();
            String zid = args[ 1 ].getAsString();
            SocialUtil.SNID snid = SocialUtil.SNID.getSNID(args[ 2 ].getAsString());
            Track.getSharedInstance().setup(context.getActivity(), appId, zid, snid);
        } catch( Exception e ) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }
        // Returns null whether setup succeeded or failed, since a failure is only logged, so the
        // AIR side cannot tell the two outcomes apart.
        return null;
    }
}
