/*
 * Performs an HTTP GET on the calling thread and hands the status code, response headers and body
 * to a subclass's deliver, which reports to the ResponseListener. Headers from the constructor and
 * from addHeaders are merged into one map before execute sends them; a later put of the same
 * header name replaces the earlier value. An I/O failure skips deliver and goes straight to the
 * listener's onError with code 0.
 */
package com.meldelix.core.net.request;

import com.meldelix.core.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * An HTTP GET whose answer a subclass turns into T for its listener.
 */
public abstract class BaseRequest<T> {
    private static final String TAG = BaseRequest.class.getSimpleName();
    protected final Map<String, String> mHeaders = new HashMap<String, String>();
    protected final ResponseListener<T> mListener;

    /**
     * A null headers map adds nothing. The listener may be null; only the IOException path checks
     * for that before calling it.
     */
    protected BaseRequest(Map<String, String> headers, ResponseListener<T> listener) {
        if (headers != null) {
            mHeaders.putAll(headers);
        }
        mListener = listener;
    }

    public void addHeaders(Map<String, String> headers) {
        if (headers != null) {
            mHeaders.putAll(headers);
        }
    }

    /** The URL this request fetches. */
    public abstract String getUrl();

    /** Turns an HTTP answer into the listener's call. */
    protected abstract void deliver(int responseCode, Header[] headers, byte[] body);

    /**
     * Sends the request on the calling thread and calls the listener back.
     */
    public void execute() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            // The connection may take up to 15 seconds and each read up to 30; a timeout surfaces
            // as an IOException and ends in onError.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = connection.getResponseCode();
            // From status 400 on, the body comes from the error stream, which can be null; that
            // null becomes an empty body when deliver is called.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            List<Header> headers = new ArrayList<Header>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // The status line sits under a null key and is left out, so only named fields
                // become headers, with one Header for each value.
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        headers.add(new BasicHeader(field.getKey(), value));
                    }
                }
            }
            deliver(code, headers.toArray(new Header[0]), in == null ? new byte[0] : readAll(in));
        } catch (IOException e) {
            Log.e(TAG, "Request failed: " + getUrl(), e);
            if (mListener != null) {
                // Code 0 marks a request that got no HTTP answer; the message is the exception's,
                // and the content is null.
                mListener.onError(0, e.getMessage(), null);
            }
        } finally {
            if (connection != null) {
                // The finally disconnects on every path, including when deliver throws.
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies the stream in 8 KB chunks until read returns -1; the finally closes the
            // stream even when a read fails.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
