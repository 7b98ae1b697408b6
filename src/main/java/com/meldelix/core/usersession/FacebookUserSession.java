package com.meldelix.core.usersession;

import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook session. The expiry is kept as a long and mirrored as text in mExpires.
 */
public class FacebookUserSession extends UserSession {

    private static final String TAG = FacebookUserSession.class.getSimpleName();
    protected static final String OAUTH = "oauth";
    long mAccessTokenExpires;

    /**
     * Create a Facebook User session.
     * @param zid User's zid.
     * @param appId ID of the app the user is logged in to.
     * @param userId Facebook ID for the user.
     * @param accessToken Facebook token for the user's session.
     * @param expires Time when the users session expires.
     */
    public FacebookUserSession(String zid, String appId, String userId, String accessToken, long expires) {
        super(zid, appId, userId);
        init(accessToken, expires);
    }

    /**
     * Restores a session from serialize() output. A missing key, or an expiry that is not numeric,
     * throws. The error is logged and the object is left partly filled, with mSnId null if init
     * was not reached.
     */
    FacebookUserSession(String serializedObject) {
        super(serializedObject);
        try {
            JSONObject data = new JSONObject(serializedObject);
            mZid = data.getString(ZID_KEY);
            mAppId = data.getString(APP_ID_KEY);
            mUserId = data.getString(USER_ID_KEY);
            init(data.getString(TOKEN_KEY), data.getLong(EXPIRES_KEY));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * mExpires holds the decimal text of expires; for example, 3600 becomes "3600".
     */
    private void init(String token, long expires) {
        mToken = token;
        mAccessTokenExpires = expires;
        mSnId = SocialUtil.SNID.Facebook;
        mExpires = String.valueOf(expires);
    }

    @Override
    String serialize() {
        JSONObject data = new JSONObject();
        try {
            data.put(ZID_KEY, mZid);
            data.put(APP_ID_KEY, mAppId);
            data.put(USER_ID_KEY, mUserId);
            data.put(TOKEN_KEY, mToken);
            data.put(EXPIRES_KEY, mAccessTokenExpires);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return data.toString();
    }

    /**
     * Update the users token and expiration date.
     * @param token New token for their session.
     * @param expires New expiration date for the token.
     */
    public void update(String token, long expires) {
        mToken = token;
        mAccessTokenExpires = expires;
        mExpires = String.valueOf(expires);
    }

    @Override
    public String getDapiUser() {
        return mZid;
    }

    @Override
    public String getDapiToken() {
        // The token is a JSON session built from mUserId and mToken. It carries no oauth flag. If
        // encoding fails, null is returned.
        String payload = null;
        try {
            payload = DAPIEncoder.encodeFacebookSession(mUserId, mToken);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to encode facebook session");
        }
        return payload;
    }
}
