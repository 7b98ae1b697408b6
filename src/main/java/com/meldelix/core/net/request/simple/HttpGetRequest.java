package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * A plain HTTP GET whose body reaches the listener as an HttpEntity, with the answer's status
 * code: onSuccess below 400, onError from 400 on (a missing file is a failed download).
 */
public class HttpGetRequest extends BaseRequest<HttpEntity> {
    private final String mUrl;

    public HttpGetRequest(String url, ResponseListener<HttpEntity> listener) {
        this(url, null, listener);
    }

    public HttpGetRequest(String url, Map<String, String> headers, ResponseListener<HttpEntity> listener) {
        super(headers, listener);
        mUrl = url;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    protected void deliver(int responseCode, Header[] headers, byte[] body) {
        if (responseCode >= 400) {
            mListener.onError(responseCode, "HTTP " + responseCode, new ByteArrayEntity(body));
        } else {
            mListener.onSuccess(responseCode, headers, new ByteArrayEntity(body));
        }
    }
}
