/*
 * Holds the identity fields shared by every session and the JSON key names its subclasses use in
 * serialize. Each subclass sets mToken, mExpires and mSnId, and supplies the user and token sent
 * to dAPI; UserSessionManager stores the serialize output under the session's SNID.
 */
package com.meldelix.core.usersession;

import android.text.TextUtils;

import com.meldelix.core.util.DAPIEncoder1;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

public abstract class UserSession {
    private static final String TAG = UserSession.class.getSimpleName();
    public String mZid;
    public String mAppId;
    public String mUserId;
    public String mToken;
    public String mExpires;
    public SocialUtil.SNID mSnId;

    protected static final String ZID_KEY = "zid";
    protected static final String APP_ID_KEY = "app_id";
    protected static final String USER_ID_KEY = "user_id";
    protected static final String TOKEN_KEY = "access_token";
    protected static final String EXPIRES_KEY = "expires";
    protected static String sDapiUrl = DAPIEncoder1.DAPI_BASE_SSL_URL;

    /**
     * Empty arguments are only logged; the values are still stored as given.
     */
    UserSession(String zid, String appId, String userId) {
        if (TextUtils.isEmpty(zid) || TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(userId)) {
            Log.e(TAG, "Some params were empty");
        }
        mZid = zid;
        mAppId = appId;
        mUserId = userId;
    }

    /**
     * Leaves every field unset, because the subclass constructors parse the JSON and assign the
     * fields themselves.
     */
    UserSession(String serializedObject) {
    }

    abstract String serialize();
    public abstract String getDapiUser();
    public abstract String getDapiToken();
}
