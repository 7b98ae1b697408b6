/*
 * Registers the misocial_ functions of an AIR context: an inline initialize plus ten function
 * objects for connecting to a network, friend and neighbor lists, the user session and feed posts.
 * misocial_initialize passes the context's activity and the first AS3 argument, the app id, to
 * MiSocial.initialize. Any failure there, including a missing or non-string argument, is only
 * logged under ZdkANEContext.TAG, and AS3 gets null either way, so the caller sees no error.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.Map;

public class MiSocialFunctions {

    public static void addFunctions(Map<String, FREFunction> functionMap) {
        // misocial_initialize(appId) must come before every other misocial call.
        functionMap.put("misocial_initialize", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    // A missing argument throws an ArrayIndexOutOfBoundsException and a non-string
                    // one fails in getAsString; the catch below turns both into a log line.
                    MiSocial.initialize(context.getActivity(), args[0].getAsString());
                } catch (Exception e) {
                    Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                }
                return null;
            }
        });
        functionMap.put("misocial_connectToSN", new ConnectToSN());
        functionMap.put("misocial_getFriendsOnSN", new GetFriendsOnSN());
        functionMap.put("misocial_getPaginatedFriendsOnSN", new GetPaginatedFriendsOnSN());
        functionMap.put("misocial_getAppUsingFriendsOnSN", new GetAppUsingFriendsOnSN());
        functionMap.put("misocial_getPaginatedAppUsingFriendsOnSN", new GetPaginatedAppUsingFriendsOnSN());
        functionMap.put("misocial_getNonAppUsingFriendsOnSN", new GetNonAppUsingFriendsOnSN());
        functionMap.put("misocial_getNeighborsOnSN", new GetNeighborsOnSN());
        functionMap.put("misocial_getUserSession", new GetUserSession());
        functionMap.put("misocial_publishFeedOnSN", new PublishFeedOnSN());
        functionMap.put("misocial_publishFeedToFriendOnSN", new PublishFeedToFriendOnSN());
    }
}
