/*
 * Stand-in for Facebook's Android SDK: the error the Graph API answers. See Facebook.java.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
