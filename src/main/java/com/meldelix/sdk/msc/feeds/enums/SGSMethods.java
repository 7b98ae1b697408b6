package com.meldelix.sdk.msc.feeds.enums;

/**
 * The SGS service's methods, each with the name sent in a request's body.
 */
public enum SGSMethods {
    GET_FEED("feed.get");

    public final String method;

    SGSMethods(String method) {
        this.method = method;
    }
}
