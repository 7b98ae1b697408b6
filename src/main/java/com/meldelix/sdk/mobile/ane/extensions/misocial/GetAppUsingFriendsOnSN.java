/*
 * Asks MiSocial for up to 50 friends, starting at offset 0, who use the app on the given network,
 * and returns them to AS3 through an asynchronous callback. Each friend becomes a JSON object with
 * name, zid and snid, stored in a result object keyed by zid. call itself returns null.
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

public class GetAppUsingFriendsOnSN implements FREFunction {
    @Override
    public FREObject call(final FREContext context, FREObject[] arguments) {

        try {

            // The arguments are the callback id, then the network id string, which is converted
            // with SNID.getSNID.
            final String cbId = arguments[0].getAsString();
            String snid = arguments[1].getAsString();

            SocialUtil.SNID social = SocialUtil.SNID.getSNID(snid);

            MiSocial.getAppUsingFriendsOnSN(social, 0, 50, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
                @Override
                public void onRequestComplete(ArrayList<Friend> response) {
                    Log.i(ZdkANEContext.TAG, "GetFriendsOnSN: success");
                    try {
                        JSONObject returnVal = new JSONObject();

                        // A null response yields an empty object rather than an exception, so AS3
                        // still gets a success callback.
                        if (null != response) {
                            for (Friend f : response) {

                                JSONObject json = new JSONObject();

                                json.put("name", f.mName);
                                json.put("zid", f.mZid);
                                json.put("snid", f.mSNUID);
                                // Keying by zid means two friends with the same zid leave only the
                                // later one; for example, two entries with zid "7" give one key
                                // "7".
                                returnVal.put(f.mZid, json);
                            }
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
