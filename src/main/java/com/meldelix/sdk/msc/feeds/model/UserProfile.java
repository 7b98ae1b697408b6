package com.meldelix.sdk.msc.feeds.model;

import org.json.JSONObject;

/**
 * One user profile of a get-feed reply, kept as the JSON it was built from.
 */
public class UserProfile {

    private final JSONObject mData;

    public UserProfile(JSONObject data) {
        mData = data;
    }

    public JSONObject getData() {
        return mData;
    }
}
