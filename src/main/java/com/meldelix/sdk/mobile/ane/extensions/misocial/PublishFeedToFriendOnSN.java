/*
 * Exposes a native function that publishes a feed item to a friend on a social network and reports
 * the outcome asynchronously. The call reads eight string arguments and copies the
 * optional-argument JSON into a Bundle. It then hands everything to MiSocial.publishFeedOnSN along
 * with a listener. That listener, not the return value, delivers the result by invoking the AIR
 * callback named by the first argument.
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

public class PublishFeedToFriendOnSN implements FREFunction {

	@Override
	public FREObject call(final FREContext context, final FREObject[] args) {
		final ZdkANEContext zdkContext = (ZdkANEContext)context;
		try {
			// Arguments are read by position: callback id, network id, feed name, caption,
			// description, tracking JSON, optional-args JSON, friend id. If fewer than eight are
			// passed, this throws and the error is only logged, so no callback ever fires.
			final String cbId = args[0].getAsString();
			final String snid = args[1].getAsString();
			final String feedName = args[2].getAsString();
			final String caption = args[3].getAsString();
			final String description = args[4].getAsString();
			final String trackParamsJson = args[5].getAsString();
			final String optionArgsJson = args[6].getAsString();
			final String friendZid = args[7].getAsString();
			
			JSONObject trackParams = new JSONObject(trackParamsJson);
			JSONObject optionalArgs = new JSONObject(optionArgsJson);
			
			Bundle bundle = new Bundle();
			Iterator<String> iter = optionalArgs.keys();
			while(iter.hasNext()) {
				String key = iter.next();
				// Each optional value must be a JSON string. A number, as in {"count":3}, makes
				// this cast throw, and the publish is abandoned before MiSocial is called.
				String value = (String)optionalArgs.get(key);
				bundle.putString(key, value);
			}
			
			Iterator<String> trackParamsIterator = trackParams.keys();
			HashMap<String, String> trackParamsMap = new HashMap<String, String>();
			while(trackParamsIterator.hasNext()) {
				String key = trackParamsIterator.next();
				String value = (String)trackParams.get(key);
				trackParamsMap.put(key, value);
			}
			
			MiSocial.publishFeedOnSN(zdkContext.getActivity(), SocialUtil.SNID.getSNID(snid), friendZid, feedName, caption, description, bundle, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
				@Override
				public void onRequestComplete(ArrayList<Friend> response) {
					Log.i(ZdkANEContext.TAG, "GetFriendsOnSN: success");
					try {
						// Each Friend becomes an object {name, zid, snid}, and the list is wrapped
						// as {"responseArray": [...]}. It is sent with status 0 and an empty
						// message to signal success.
						JSONArray returnVal = new JSONArray();
						for(Friend f : response) {
							JSONObject json = new JSONObject();
							json.put("name", f.mName);
							json.put("zid", f.mZid);
							json.put("snid", f.mSNUID);
							returnVal.put(json);
						}
						JSONObject returnData = new JSONObject();
						returnData.put("responseArray", returnVal);
						Utilities.callCallback(context, cbId, returnData, 0, "");
					} catch(Exception e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}
				@Override
				public void onError(int statusCode, String errorMessage) {
					try 
					{
						// Failures reach the same callback id with null data, carrying the status
						// code and message from the listener.
						Utilities.callCallback(context, cbId, null, statusCode, errorMessage);
					} catch(Exception e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}
			});
		} catch(Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		// Always null, because the result arrives later through the callback.
		return null;
	}

}
