package com.meldelix.core.usersession;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anonymous session. Unlike the Facebook session, it stores the password and persists it with the
 * other fields; init always sets the network to Anonymous.
 */
public class AnonUserSession extends UserSession {

    private static final String TAG = AnonUserSession.class.getSimpleName();
    protected static final String PASSWORD_KEY = "password";
    String mTokenExpires;
    String mPassword;

    /**
     * Create a Anonymous User session.
     * @param zid User's zid.
     * @param appId ID of the app the user is logged in to.
     * @param userId Zid for the user.
     * @param password User's password.
     * @param token Token for the user's session.
     * @param expires Time when the users session expires.
     */
    public AnonUserSession(String zid, String appId, String userId, String password, String token, String expires) {
        super(zid, appId, userId);
        init(password, token, expires);
    }

    /**
     * Restores a session from serialize() output. If a key is missing, getString throws. The error
     * is logged, fields read before the failure keep their values, and init never runs, so mSnId
     * stays null.
     */
    AnonUserSession(String serializedObject) {
        super(serializedObject);
        try {
            JSONObject data = new JSONObject(serializedObject);
            mZid = data.getString(ZID_KEY);
            mAppId = data.getString(APP_ID_KEY);
            mUserId = data.getString(USER_ID_KEY);
            init(data.getString(PASSWORD_KEY), data.getString(TOKEN_KEY), data.getString(EXPIRES_KEY));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * mExpires mirrors mTokenExpires, here and in update.
     */
    private void init(String password, String token, String expires) {
        mPassword = password;
        mToken = token;
        mTokenExpires = expires;
        mSnId = SocialUtil.SNID.Anonymous;
        mExpires = expires;
    }

    /**
     * These keys must match those read by the restoring constructor. The expiry written is
     * mTokenExpires, so a restored session picks up the value from the last update.
     */
    @Override
    String serialize() {
        JSONObject data = new JSONObject();
        try {
            data.put(ZID_KEY, mZid);
            data.put(APP_ID_KEY, mAppId);
            data.put(USER_ID_KEY, mUserId);
            data.put(PASSWORD_KEY, mPassword);
            data.put(TOKEN_KEY, mToken);
            data.put(EXPIRES_KEY, mTokenExpires);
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
    public void update(String token, String expires) {
        mToken = token;
        mTokenExpires = expires;
        mExpires = expires;
    }

    @Override
    public String getDapiUser() {
        // The dAPI user is the zid, not mUserId.
        return mZid;
    }

    @Override
    public String getDapiToken() {
        return mToken;
    }
}
