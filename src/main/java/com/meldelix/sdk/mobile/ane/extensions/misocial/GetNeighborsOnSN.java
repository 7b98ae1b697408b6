/*
 * Retrieves the user's neighbors on a social network through MiSocial.getNeighbors and returns
 * them to AS3 asynchronously as a JSON object keyed by zid, each value holding name, zid and snid.
 * Unlike the friend lookups, it takes no offset or limit, only a sinceLast flag. call returns
 * null; data and errors reach AS3 through Utilities.callCallback with the given callback id.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.ArrayList;

import org.json.JSONObject;

public class GetNeighborsOnSN implements FREFunction {
    @Override
    public FREObject call(final FREContext context, FREObject[] arguments) {
        try {

            // The argument order is callback id, network id, then the flag. A missing third
            // argument throws and is logged, and no request is made.
            final String cbId = arguments[0].getAsString();
            String snid = arguments[1].getAsString();
            // Third argument is passed to MiSocial.getNeighbors as its sinceLast flag.
            boolean sinceLast = arguments[2].getAsBool();

            SocialUtil.SNID social = SocialUtil.SNID.getSNID(snid);

            MiSocial.getNeighbors(social, sinceLast, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
                @Override
                public void onRequestComplete(ArrayList<Friend> response) {
                    Log.i(ZdkANEContext.TAG, "GetFriendsOnSN: success");
                    try {
                        JSONObject returnVal = new JSONObject();

                        // Any exception while building the result or calling back is logged, and
                        // AS3 then receives no callback for this id.
                        for (Friend f : response) {

                            JSONObject json = new JSONObject();

                            json.put("name", f.mName);
                            json.put("zid", f.mZid);
                            json.put("snid", f.mSNUID);
                            // Friends that share a zid collapse into one key, and the last one
                            // wins.
                            returnVal.put(f.mZid, json);
                        }

                        Utilities.callCallback(context, cbId, returnVal, 0, "");
                    } catch (Exception ex) {
                        Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
                    }
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    try {
                        Utilities.callCallback(context, cbId, null, errorCode, errorString);
                    } catch (Exception ex) {
                        Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }

        return null;
    }
}
