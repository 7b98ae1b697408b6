/*
 * Builds the request body for the GET_FEED SGS method and turns the server's reply text into a
 * GetFeedResponse. The constructor requires the two ids, and the setters record optional filters.
 * toJsonString starts from the superclass body and writes only the values that were set. Unset
 * values are null Booleans, null or empty arrays, and ints of 0 or less. parseResponse fills the
 * response with profiles first and then feeds, and gives back what it has if the JSON breaks
 * partway.
 */
package com.meldelix.sdk.msc.feeds.requests;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.msc.feeds.enums.SGSMethods;
import com.meldelix.sdk.msc.feeds.model.Feed;
import com.meldelix.sdk.msc.feeds.model.GetFeedResponse;
import com.meldelix.sdk.msc.feeds.model.UserProfile;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFeedRequest extends MSCRequest<GetFeedResponse> {
    
    private static final String TAG = GetFeedRequest.class.getSimpleName();
    
    // Defines the SGS method of the request.
    public static final String SGS_METHOD = SGSMethods.GET_FEED.method;
    
    /**
     * Boolean rather than boolean, so null means never set and toJsonString leaves the key out,
     * while an explicit false is still sent.
     */
    private Boolean mAttachmentPending;
    private Boolean mMergeProfiles;
    private Boolean mSecretSauce;
    private String[] mFeedIds;
    /**
     * Ints default to 0 and are sent only when greater than 0, so a 0 or negative value can never
     * reach the body.
     */
    private int mStartTime;
    private int mEndTime;
    private int mLimit;
    private int mPrefetchCount;
    private String mStartFeedId;
    private String[] mGameIdsFilter;
    
    /**
     * Keys of the JSON body. Changing a string here changes the request sent.
     */
    private static final String KEY_ATTACHMENT_PENDING = "ap";
    private static final String KEY_GAME_IDS = "gids";
    private static final String  KEY_LIMIT = "l";
    private static final String KEY_PREFETCH_COUNT = "pf";
    private static final String KEY_END_TIME = "e";
    private static final String KEY_FEED_IDS = "fi";
    private static final String KEY_MERGE_PROFILES = "mp";
    private static final String KEY_SECRET_SAUCE = "ss";
    private static final String KEY_START_FEED_ID = "sfi";
    private static final String KEY_START_TIME = "s";
    
    /**
     * A null for either id throws IllegalArgumentException before anything is assigned. Both
     * values go into inherited fields.
     */
    public GetFeedRequest(String snid, String snuid) {
        if (snid == null || snuid == null) {
            throw new IllegalArgumentException("Social network id or social network user id cannot be null");
        } 
        mSnid = snid;
        mSnuid = snuid;
    }

    /**
     * The array reference is stored, not copied, so changes the caller makes before toJsonString
     * show up in the body.
     */
    public void setGameIds(String [] gameIds) {
        mGameIdsFilter = gameIds;
    }

    public void setStartFeedId(String startFeedId) {
        mStartFeedId = startFeedId;
    }

    public void setFeedIds(String[] feedids) {mFeedIds = feedids;    }
    public void setStartTime(int startTime) {mStartTime = startTime; }
    public void setEndTime(int endTime) {mEndTime = endTime; }
    public void setLimit(int limit) {mLimit = limit; }
    public void setPrefetchCount(int prefetchCount) { mPrefetchCount = prefetchCount;    }
    /**
     * Any of these three setters, even with false, makes toJsonString include its key.
     */
    public void setMergeProfiles(boolean mergeProfiles){ mMergeProfiles = mergeProfiles; }
    public void setSecretSauce(boolean secretSauce){ mSecretSauce = secretSauce; }
    public void setAttachmentPending(boolean attachmentPending){ mAttachmentPending = attachmentPending; }
    
    @Override
    public String getSgsMethod() {
        return SGS_METHOD;
    }

    @Override
    public GetFeedResponse parseResponse(String data) {
        // Profiles come from the object res.pfs: its keys are ignored and each value becomes a
        // UserProfile. Feeds come from the array res.fs, in array order.
        GetFeedResponse response = new GetFeedResponse();
        
        try {
            JSONObject getResponseJson = new JSONObject(data);
            JSONObject profileDatas = getResponseJson.getJSONObject("res").getJSONObject("pfs");
            Iterator<String> keys = profileDatas.keys();
            while(keys.hasNext()) {
                String currentProfileKey = keys.next();   
                JSONObject currentProfile = profileDatas.getJSONObject(currentProfileKey);
                UserProfile profile = new UserProfile(currentProfile);
                response.addProfileData(profile);
                Log.d(TAG, "profile added: " + currentProfile);
            }                
            // Read after the profiles, so a missing or malformed fs array still leaves the
            // profiles already added in the response.
            JSONArray feedDatas = getResponseJson.getJSONObject("res").getJSONArray("fs");
            for(int i=0; i<feedDatas.length(); i++) {
                JSONObject currentFeed = feedDatas.getJSONObject(i);
                Feed feed = new Feed(currentFeed);
                response.addFeedData(feed);
            }    
            
        } catch(JSONException e) {
            // Any JSONException stops parsing and returns whatever was added so far. For example,
            // a reply with a valid pfs but no fs yields profiles and no feeds, and a reply without
            // res yields an empty response.
            Log.d(TAG, " JSONException: " + e);
            return response;
        }
        
        return response;
    }

    @Override
    public String toJsonString() throws JSONException {
        // The superclass body is the base. The fields below are added on top and never remove
        // anything it already holds.
        JSONObject bodyObject = super.toJson();

        if(mAttachmentPending != null) {
            bodyObject.putOpt(KEY_ATTACHMENT_PENDING, mAttachmentPending);
        }
        
        if (mMergeProfiles != null) {
            bodyObject.putOpt(KEY_MERGE_PROFILES, mMergeProfiles);
        }
        
        if (mSecretSauce != null) {
            bodyObject.putOpt(KEY_SECRET_SAUCE, mSecretSauce);
        }
        
        // The inherited game id goes under the literal key "g" when non-null, separately from the
        // gids filter array built further down.
        if (mGameId != null) {
            bodyObject.putOpt("g", mGameId);
        }
        
        if (mStartFeedId != null) {
            bodyObject.putOpt(KEY_START_FEED_ID, mStartFeedId);
        }
        
        // Example: setStartTime(1000) adds "s":1000, while leaving the default 0 omits the key
        // entirely.
        if (mStartTime > 0 ) {
            bodyObject.putOpt(KEY_START_TIME, mStartTime);
        }

        if (mEndTime > 0) {
            bodyObject.putOpt(KEY_END_TIME, mEndTime);
        }

        if (mLimit > 0) {
            bodyObject.putOpt(KEY_LIMIT, mLimit);    
        }
        
        if (mPrefetchCount > 0) {
            bodyObject.putOpt(KEY_PREFETCH_COUNT, mPrefetchCount);
        }
        
        // A null array and an empty array are both omitted. Otherwise the ids are copied in order,
        // so {"a","b"} becomes "fi":["a","b"].
        if (mFeedIds != null && mFeedIds.length > 0) {
            JSONArray feedsArray = new JSONArray();
            for(String currentId : mFeedIds) {
                feedsArray.put(currentId);
            }
            bodyObject.putOpt(KEY_FEED_IDS, feedsArray);
        }
        
        if (mGameIdsFilter != null && mGameIdsFilter.length > 0) {
            JSONArray gameIdsArray = new JSONArray();
            for(String currentId : mGameIdsFilter) {
                gameIdsArray.put(currentId);
            }
            bodyObject.putOpt(KEY_GAME_IDS, gameIdsArray);
        }
                
        Log.d(TAG, "GetFeedRequest toJson(): " + bodyObject.toString());
        return bodyObject.toString();
    }    

}
