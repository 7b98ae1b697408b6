/*
 * Publishes a feed post on a social network from AS3. It reads seven arguments, turns the two
 * JSON-string arguments into a HashMap of tracking parameters and a Bundle of optional arguments,
 * and calls MiSocial.publishFeedOnSN with the context's activity. The listener turns the returned
 * friends into a JSON array wrapped under "responseArray" and sends it through
 * Utilities.callCallback; call itself returns null.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import android.os.Bundle;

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
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls publishFeedOnSN from MiSocial
 */
public class PublishFeedOnSN implements FREFunction {
    @Override
    public FREObject call(final FREContext context, FREObject[] passedArgs) {

        // The cast is outside the try, so the context must be a ZdkANEContext, or call throws
        // instead of logging.
        ZdkANEContext zdkContext = (ZdkANEContext) context;

        try {

            // The argument order is callback id, network id, feed name, caption, description,
            // tracking-params JSON, then optional-args JSON.
            final String cbId = passedArgs[0].getAsString();
            String snid = passedArgs[1].getAsString();
            String feedName = passedArgs[2].getAsString();
            String caption = passedArgs[3].getAsString();
            String description = passedArgs[4].getAsString();
            String trackParamsJson = passedArgs[5].getAsString();
            String optionArgsJson = passedArgs[6].getAsString();
            Bundle optionalArgs = null;

            HashMap<String, String> trackParams = null;

            // The literal string "null" leaves the map null; any other text must be a JSON object.
            // For example, {"a":"b"} yields a map with a mapped to b.
            if(!trackParamsJson.equals("null")) {
                JSONObject trackParamsObject = new JSONObject(trackParamsJson);
                Iterator<String> trackParamsIterator = trackParamsObject.keys();
                trackParams = new HashMap<String, String>();
                while(trackParamsIterator.hasNext()) {
                    String key = trackParamsIterator.next();
                    // Every value must be a JSON string. A number, as in {"n":1}, makes the cast
                    // throw; the outer catch logs it, and nothing is published.
                    String value = (String)trackParamsObject.get(key);
                    trackParams.put(key, value);
                }
            }
            // The same "null" rule applies here; any other text becomes a Bundle of string extras
            // keyed as in the JSON.
            if(!optionArgsJson.equals("null")) {
                JSONObject optionalArgsObject = new JSONObject(optionArgsJson);

                Iterator<String> iter = optionalArgsObject.keys();
                optionalArgs = new Bundle();

                while(iter.hasNext()) {
                    String key = iter.next();
                    String value = (String)optionalArgsObject.get(key);
                    optionalArgs.putString(key, value);
                }
            }

            MiSocial.publishFeedOnSN(zdkContext.getActivity(), SocialUtil.SNID.getSNID(snid), feedName, caption, description, trackParams, optionalArgs, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
                @Override
                public void onRequestComplete(ArrayList<Friend> response) {
                    Log.i(ZdkANEContext.TAG, "GetFriendsOnSN: success");
                    try {
                        // This is a JSON array, not an object keyed by zid, so order is kept and
                        // repeated zids are not merged.
                        JSONArray returnVal = new JSONArray();

                        for (Friend f : response) {

                            JSONObject json = new JSONObject();

                            json.put("name", f.mName);
                            json.put("zid", f.mZid);
                            json.put("snid", f.mSNUID);
                            returnVal.put(json);
                        }

                        JSONObject returnData = new JSONObject();
                        returnData.put("responseArray", returnVal);
                        Utilities.callCallback(context, cbId, returnData, 0, "");
                    } catch (Exception ex) {
                        Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
                    }
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    try {
                        // Errors send null data with the SDK's code and message.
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
