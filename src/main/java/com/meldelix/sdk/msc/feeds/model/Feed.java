package com.meldelix.sdk.msc.feeds.model;

import org.json.JSONObject;

/**
 * One feed of a get-feed reply, kept as the JSON it was built from.
 */
public class Feed {

    private final JSONObject mData;

    public Feed(JSONObject data) {
        mData = data;
    }

    public JSONObject getData() {
        return mData;
    }
}
