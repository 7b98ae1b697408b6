package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;

import java.util.Map;

/**
 * The process's connection to the game's servers.
 */
public enum ConnectionManager {
    INSTANCE;

    /**
     * The system property that points the code's fixed server URLs at another base, such as
     * http://127.0.0.1:8765.
     */
    public static final String SERVER_PROPERTY = "meldelix.server";

    private BaseClient mClient;

    public synchronized void init(Context context) {
        if (mClient == null) {
            mClient = new BaseClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    /**
     * Queues the request, with any extra headers, for sending.
     */
    public void executeRequest(BaseRequest<?> request, Map<String, String> headers) {
        if (mClient == null) {
            throw new IllegalStateException("ConnectionManager.init was not called");
        }
        request.addHeaders(headers);
        mClient.addRequestToQueue(request);
    }

    /**
     * A fixed server URL as it is to be called: under the meldelix.server setting, its scheme and
     * host are replaced by that base; unset, the URL stays as it is.
     */
    public static String serverUrl(String url) {
        String base = System.getProperty(SERVER_PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        int hostStart = url.indexOf("://");
        int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
        String path = pathStart < 0 ? "/" : url.substring(pathStart);
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
    }
}
