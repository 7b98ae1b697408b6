/*
 * Stand-in for Facebook's Android SDK: a dialog that could not be shown. See Facebook.java.
 */
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
