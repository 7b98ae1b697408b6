/*
 * Builds dAPI request payloads as JSON text with short keys. encodeCall turns one method call into
 * an object, and encodeToken builds the credential object either from a user id and session or
 * from an app secret. The encodePayload overloads place the calls array under "c" and, when
 * credentials are given, the token under "t". Encoding errors propagate to the caller as
 * exceptions.
 */
package com.meldelix.core.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAPIEncoder {
    private static final String TAG = DAPIEncoder.class.getSimpleName();
    /**
     *  DAPI BASE URL
     */
    public static final String DAPI_BASE_URL = "http://api.gameservice.example/";

    /**
     *  DAPI BASE SSL URL
     */
    public static final String DAPI_BASE_SSL_URL = "https://api.gameservice.example/";

    /**
     *  DAPI BASE STAGE URL
     */
    public static final String DAPI_STAGING_BASE_URL = "http://api.staging.live.gameservice.example/";

    /**
     * DAPI version constant.
     */
    public static final String DAPI_VERSION = "1.2";

    /**
     * dAPI multicall key.
     */
    public static final String DAPI_BATCH_CALL = "batch.multiCall";

    /**
     *  JSON keys used in dAPI payloads.
     */
    public static final String PAYLOAD = "p";
    public static final String METHOD = "m";
    public static final String VERSION = "v";
    public static final String ARGS = "al";
    public static final String APPID = "a";
    public static final String SNID = "n";
    public static final String SECRET = "as";
    public static final String SESSION = "s";
    public static final String TOKEN = "t";

    public static final String USER_ID = "u";
    public static final String CALLS = "c";
    public static final String NAME = "n";

    private DAPIEncoder() {
    }

    /**
     * args must be a JSON object string, because it is parsed and nested under "al", so invalid
     * JSON throws. Null or empty args or name leave their key out. For example, method "user.get"
     * with args {"x":1} and no name gives an object with m set to "user.get" and al holding
     * {"x":1}.
     */
    public static JSONObject encodeCall(String method, String args, String name) throws Exception {
        JSONObject callData = new JSONObject();
        callData.put(METHOD, method);
        if (!TextUtils.isEmpty(args)) {
            callData.put(ARGS, new JSONObject(args));
        }
        if (!TextUtils.isEmpty(name)) {
            callData.put(NAME, name);
        }
        return callData;
    }

    public static JSONObject encodeToken(String appId, String snId, String userId, String session) throws Exception {
        JSONObject tokenData = new JSONObject();
        tokenData.put(APPID, appId);
        tokenData.put(SNID, snId);
        tokenData.put(USER_ID, userId);
        // A session that parses as a JSON object is nested as an object; any other text, such as a
        // bare token, is stored as a plain string under "s".
        try {
            tokenData.put(SESSION, new JSONObject(session));
        } catch (JSONException e) {
            tokenData.put(SESSION, session);
        }
        return tokenData;
    }

    /**
     * Secret-based credentials carry no user: the app secret goes under "as" in place of the user
     * id and session.
     */
    public static JSONObject encodeToken(String appId, String snId, String secret) throws Exception {
        JSONObject tokenData = new JSONObject();
        tokenData.put(APPID, appId);
        tokenData.put(SNID, snId);
        tokenData.put(SECRET, secret);
        return tokenData;
    }

    /**
     * Wraps a single call in a one-element array under "c" and adds no token.
     */
    public static String encodePayload(String method, String args, String name) throws Exception {
        JSONObject payloadData = new JSONObject();
        JSONArray callData = new JSONArray();
        callData.put(encodeCall(method, args, name));
        payloadData.put(CALLS, callData);
        return payloadData.toString();
    }

    /**
     * Same single-call array, plus a user-session token under "t" built by the four-argument
     * encodeToken.
     */
    public static String encodePayload(String method, String args, String name, String appId, String snId, String userId, String session) throws Exception {
        JSONObject payloadData = new JSONObject();
        JSONArray callData = new JSONArray();
        callData.put(encodeCall(method, args, name));
        payloadData.put(CALLS, callData);
        payloadData.put(TOKEN, DAPIEncoder.encodeToken(appId, snId, userId, session));
        return payloadData.toString();
    }

    /**
     * As above, but the token carries the app secret instead of a user and session.
     */
    public static String encodePayload(String method, String args, String name, String appId, String snId, String secret) throws Exception {
        JSONObject payloadData = new JSONObject();
        JSONArray callData = new JSONArray();
        callData.put(encodeCall(method, args, name));
        payloadData.put(CALLS, callData);
        payloadData.put(TOKEN, DAPIEncoder.encodeToken(appId, snId, secret));
        return payloadData.toString();
    }

    /**
     * Takes a caller-built calls array, so several calls share one token; the array is stored as
     * given.
     */
    public static String encodePayload(String appId, String snId, String userId, String session, JSONArray callData) throws Exception {
        JSONObject payloadData = new JSONObject();
        payloadData.put(CALLS, callData);
        payloadData.put(TOKEN, DAPIEncoder.encodeToken(appId, snId, userId, session));
        return payloadData.toString();
    }

    /**
     * Secret-token variant of the batch form above.
     */
    public static String encodePayload(String appId, String snId, String secret, JSONArray callData) throws Exception {
        JSONObject payloadData = new JSONObject();
        payloadData.put(CALLS, callData);
        payloadData.put(TOKEN, DAPIEncoder.encodeToken(appId, snId, secret));
        return payloadData.toString();
    }

    /**
     * The result is a JSON object string, so when it is passed as the session to encodeToken it is
     * nested as an object rather than as a string.
     */
    public static String encodeSession(String userId, String accessToken) throws JSONException {
        JSONObject session = new JSONObject();
        session.put("user_id", userId);
        session.put("access_token", accessToken);
        return session.toString();
    }

    /**
     * Builds the same two fields as encodeSession; FacebookUserSession.getDapiToken returns this
     * string as its dAPI token.
     */
    public static String encodeFacebookSession(String fbId, String fbToken) throws JSONException {
        JSONObject session = new JSONObject();
        session.put("user_id", fbId);
        session.put("access_token", fbToken);
        return session.toString();
    }
}
