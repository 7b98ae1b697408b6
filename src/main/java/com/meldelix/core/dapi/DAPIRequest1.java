package com.meldelix.core.dapi;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.DAPIEncoder1;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * One dAPI 1.1 call, sent as the GET URL that DAPIEncoder1.encode builds: the action, its
 * arguments, a request id, the app, the network and, where a session exists, the user's token
 * and dAPI user. The answer reaches the listener as a DAPIResponse1.
 */
public class DAPIRequest1 extends BaseRequest<DAPIResponse1> {
    private static final String TAG = DAPIRequest1.class.getSimpleName();
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final String mBaseUrl;
    private final String mAction;
    private final String mArgs;
    private final String mId;
    private final String mAppId;
    private final String mSnid;
    private final String mToken;
    private final String mUser;

    /**
     * @param token the session's dAPI token, or null for a call made by the app alone.
     */
    public DAPIRequest1(String url, String action, String args, String appId, SocialUtil.SNID snid,
            String token, String user, ResponseListener<DAPIResponse1> listener) {
        super(null, listener);
        mBaseUrl = url;
        mAction = action;
        mArgs = args;
        mId = String.valueOf(sNextId.getAndIncrement());
        mAppId = appId;
        mSnid = String.valueOf(snid);
        mToken = token;
        mUser = user;
    }

    @Override
    public String getUrl() {
        try {
            return DAPIEncoder1.encode(ConnectionManager.serverUrl(mBaseUrl), mAction, mArgs, mId,
                    mAppId, mSnid, mToken, mUser, null);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encode dAPI request " + mAction, e);
        }
    }

    @Override
    protected void deliver(int responseCode, Header[] headers, byte[] body) {
        if (responseCode != 200) {
            mListener.onError(responseCode, "dAPI call " + mAction + " answered HTTP " + responseCode, null);
            return;
        }
        DAPIResponse1 response;
        try {
            response = new DAPIResponse1(new String(body, "UTF-8"));
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            Log.e(TAG, "Unreadable dAPI response to " + mAction, e);
            mListener.onError(responseCode, e.getMessage(), null);
            return;
        }
        mListener.onSuccess(responseCode, headers, response);
    }

    /**
     * The call as DAPIEncoder1 encodes it, for DAPIEncoder1.encodeMultiCall to join.
     */
    @Override
    public String toString() {
        try {
            if (mToken == null) {
                return DAPIEncoder1.encodePayload(mAction, mArgs, mId, mAppId, mSnid);
            }
            return DAPIEncoder1.encodePayload(mAction, mArgs, mId, mAppId, mSnid, mToken, mUser);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encode dAPI request " + mAction, e);
        }
    }
}
