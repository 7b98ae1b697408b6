package com.meldelix.core.net.request;

import org.apache.http.Header;

/**
 * Called back once with a request's answer. onSuccess gets an HTTP answer with its status code;
 * onError gets a request that got no answer, an answer whose status the request counts as a
 * failure, or one that could not be read.
 */
public interface ResponseListener<T> {
    void onSuccess(int responseCode, Header[] headers, T content);

    void onError(int errorCode, String errorMessage, T content);
}
