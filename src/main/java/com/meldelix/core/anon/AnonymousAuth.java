/*
 * Runs one dAPI call, AnonymousAuth.connect, carrying this install's UuidManager id as installId
 * under the Anonymous network, with no token or dAPI user. The answer comes back through an inner
 * ResponseListener. A successful envelope whose data object holds "zid" reaches the caller's
 * onSuccess. Every other outcome, including HTTP errors and unreadable bodies, goes to its
 * onError, which logs the message and hands the caller 405.
 */
package com.meldelix.core.anon;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest1;
import com.meldelix.core.dapi.DAPIResponse1;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.DAPIEncoder1;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.UuidManager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs this install in without a social network: the server keeps one anonymous account per
 * install id (UuidManager's), so every connect from this install gets the same zid.
 */
public class AnonymousAuth {
    private static final String TAG = AnonymousAuth.class.getSimpleName();
    private final Context mContext;
    private final String mAppId;

    public interface AnonymousAuthListener {
        void onSuccess(String zid);

        /** Any failure, with code 405. */
        void onError(int errorCode, String errorDescription);
    }

    public AnonymousAuth(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    public void connect(final AnonymousAuthListener listener) {
        // JSONObject.quote adds the quotes and escapes the id, so the argument text stays valid
        // JSON whatever characters the id holds.
        String args = "{\"installId\":" + JSONObject.quote(UuidManager.getUuid(mContext)) + "}";
        DAPIRequest1 request = new DAPIRequest1(DAPIEncoder1.DAPI_BASE_SSL_URL, "AnonymousAuth.connect", args,
                mAppId, SocialUtil.SNID.Anonymous, null, null, new ResponseListener<DAPIResponse1>() {
            @Override
            public void onSuccess(int responseCode, Header[] headers, DAPIResponse1 content) {
                String zid = null;
                try {
                    // A failed envelope leaves zid null. A successful one whose data is not an
                    // object or has no "zid" throws, is logged, and also leaves zid null.
                    zid = content.isSuccess() ? content.getDataJSONObject().getString("zid") : null;
                } catch (JSONException e) {
                    Log.e(TAG, "Unreadable answer " + content, e);
                }
                if (zid == null) {
                    // Goes through this listener's own onError, so a bad answer is logged and
                    // reported with 405 in the same way as a network failure.
                    onError(responseCode, "Anonymous connect failed: " + content.getMsg(), content);
                } else {
                    listener.onSuccess(zid);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, DAPIResponse1 content) {
                Log.e(TAG, errorMessage);
                listener.onError(405, errorMessage);
            }
        });
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }
}
