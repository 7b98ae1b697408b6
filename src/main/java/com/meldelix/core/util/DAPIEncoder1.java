/*
 * Builds the version 1.1 form of a dAPI request by concatenating JSON text by hand. encodePayload
 * produces the request object, and encodeSignature hashes the same fields with SHA-1 into a hex
 * signature. encode combines both into a URL whose query holds the URL-encoded payload in p, the
 * signature in s and the version in v. encodeMultiCall joins prepared requests into one calls
 * array, and the session helpers build the value placed under us.
 */
package com.meldelix.core.util;

import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest1;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DAPIEncoder1 {
    /**
     *  DAPI BASE URL
     */
    public static final String DAPI_BASE_URL = "http://api.gameservice.example/";

    /**
     * DAPI version constant.
     */
    public static final String DAPI_VERSION = "1.1";

    /**
     * dAPI multicall key.
     */
    public static final String DAPI_BATCH_CALL = "batch.multiCall";

    /**
     *  DAPI BASE SSL URL
     */
    public static final String DAPI_BASE_SSL_URL = "https://api.gameservice.example/";

    private DAPIEncoder1() {
    }

    /**
     * Only al and the session go through JSONObject.quote, which escapes them and wraps them in
     * quotes, so al travels as a JSON string even when it holds JSON. The other values are written
     * between quotes exactly as given.
     */
    public static String encodePayload(String a, String al, String id, String ai, String sn, String facebookSession, String uid) throws Exception {
        StringBuilder requestPayload = new StringBuilder("{");
        requestPayload.append("\"a\":\"").append(a).append("\",");
        requestPayload.append("\"al\":").append(JSONObject.quote(al)).append(",");
        requestPayload.append("\"id\":\"").append(id).append("\",");
        requestPayload.append("\"ai\":\"").append(ai).append("\",");
        requestPayload.append("\"sn\":\"").append(sn).append("\",");
        requestPayload.append("\"us\":").append(JSONObject.quote(facebookSession)).append(",");
        requestPayload.append("\"u\":\"").append(uid).append("\"");
        requestPayload.append("}");
        return requestPayload.toString();
    }

    /**
     * Same object as above, without the us and u fields.
     */
    public static String encodePayload(String a, String al, String id, String ai, String sn) throws Exception {
        StringBuilder requestPayload = new StringBuilder("{");
        requestPayload.append("\"a\":\"").append(a).append("\",");
        requestPayload.append("\"al\":").append(JSONObject.quote(al)).append(",");
        requestPayload.append("\"id\":\"").append(id).append("\",");
        requestPayload.append("\"ai\":\"").append(ai).append("\",");
        requestPayload.append("\"sn\":\"").append(sn).append("\"");
        requestPayload.append("}");
        return requestPayload.toString();
    }

    /**
     * The hashed text is the five fields joined by colons, then key and a colon when key is
     * non-empty, then the version. For a="x", al="{}", id="1", ai="2", sn="3" and no key, that
     * text is x:{}:1:2:3:1.1. If SHA1 is unavailable, the stack trace is printed and null is
     * returned.
     */
    public static String encodeSignature(String a, String al, String id, String ai, String sn, String key) throws Exception {
        StringBuilder hashString = new StringBuilder();
        hashString.append(a).append(":");
        hashString.append(al).append(":");
        hashString.append(id).append(":");
        hashString.append(ai).append(":");
        hashString.append(sn).append(":");
        if (!TextUtils.isEmpty(key)) {
            hashString.append(key).append(":");
        }
        hashString.append(DAPI_VERSION);
        String sig = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // getBytes uses the platform default charset, so non-ASCII text is hashed as that
            // charset encodes it.
            md.update(hashString.toString().getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF maps the signed byte to 0..255, so a byte of -1 gives "ff".
                // Single digits are padded, so 0x0A gives "0a", and the 20-byte digest yields 40
                // characters.
                String hex = Integer.toHexString(digest[i] & 0xFF);
                if (hex.length() < 2) {
                    hexString.append("0");
                }
                hexString.append(hex);
            }
            sig = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sig;
    }

    public static String encodeSignature(String a, String al, String id, String ai, String sn) throws Exception {
        return encodeSignature(a, al, id, ai, sn, null);
    }

    /**
     * Each request adds its toString text, separated by commas inside {"calls":[...]}; an empty
     * list gives {"calls":[]}.
     */
    public static String encodeMultiCall(List<DAPIRequest1> requestArray) {
        StringBuilder post = new StringBuilder("{\"calls\":[");
        boolean first = true;
        for (DAPIRequest1 request : requestArray) {
            if (first) {
                first = false;
            } else {
                post.append(",");
            }
            post.append(request.toString());
        }
        post.append("]}");
        return post.toString();
    }

    /**
     * fb access user session serialized JSON object string
     */
    public static String encodeFacebookSession(String fbId, String fbToken)
            throws JSONException {
        JSONObject sessionObj = new JSONObject();
        sessionObj.put("user_id", fbId); // String
        sessionObj.put("access_token", fbToken); // String
        // Adds oauth set to true, which DAPIEncoder.encodeFacebookSession does not include.
        sessionObj.put("oauth", true);

        return sessionObj.toString();
    }

    /**
     * anonymous user session serialized as a JSON-quoted token string
     */
    public static String encodeAnonymousSession(String zid, String emailToken)
            throws JSONException {
        // Returns only the quoted token, a JSON string literal that includes its surrounding
        // quotes.
        return JSONObject.quote(emailToken);
    }

    public static String encode(String baseURL, String a, String al, String id, String ai, String sn, String facebookSession, String uid, String key) throws Exception {
        StringBuilder requestURL = new StringBuilder();
        requestURL.append(baseURL);

        // The payload is built below and URL-encoded as UTF-8 before it is appended after p=.
        requestURL.append("?p=");

        StringBuilder requestPayload = new StringBuilder("{");
        requestPayload.append("\"a\":\"").append(a).append("\",");
        requestPayload.append("\"al\":").append(JSONObject.quote(al)).append(",");
        requestPayload.append("\"id\":\"").append(id).append("\",");
        requestPayload.append("\"ai\":\"").append(ai).append("\",");
        requestPayload.append("\"sn\":\"").append(sn).append("\"");
        if (facebookSession != null) {
            // The leading comma joins us to the sn field, which would otherwise close the object.
            requestPayload.append(",\"us\":").append(JSONObject.quote(facebookSession)).append(",");
            requestPayload.append("\"u\":\"").append(uid).append("\"");
        }

        requestPayload.append("}");
        requestURL.append(URLEncoder.encode(requestPayload.toString(), "UTF-8"));

        // A signature is added only when there is a session or a key. With a session, the key is
        // left out of the hashed text even if it is given. Without a session, the key is hashed
        // even when it is empty, whereas encodeSignature skips an empty key.
        if(facebookSession != null || key != null) {
            StringBuilder hashString = new StringBuilder();
            hashString.append(a).append(":");
            hashString.append(al).append(":");
            hashString.append(id).append(":");
            hashString.append(ai).append(":");
            hashString.append(sn).append(":");
            if (facebookSession == null) {
                hashString.append(key).append(":");
            }
            hashString.append(DAPI_VERSION);
            MessageDigest md;
            String sig = null;

            try {
                md = MessageDigest.getInstance("SHA1");
                md.update(hashString.toString().getBytes());
                byte[] digest = md.digest();
                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    String hex = Integer.toHexString(digest[i] & 0xFF);
                    if (hex.length() < 2) {
                        hexString.append("0");
                    }
                    hexString.append(hex);
                }
                sig = hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // If hashing failed, the URL has no s parameter.
            if (sig != null) {
                requestURL.append("&s=").append(sig);
            }
        }

        // v is appended last whether or not the request was signed.
        requestURL.append("&v=").append(DAPI_VERSION);
        return requestURL.toString();
    }

    /**
     * Targets the SSL base URL; the other overload takes any base URL.
     */
    public static String encode(String a, String al, String id, String ai, String sn, String facebookSession, String uid, String key) throws Exception {
        return encode(DAPI_BASE_SSL_URL, a, al, id, ai, sn, facebookSession, uid, key);
    }
}
