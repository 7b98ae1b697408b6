/*
 * Stand-in for Facebook's Android SDK (com.facebook.android.Facebook), with only the calls
 * FacebookWrapper makes. Not the real SDK: sign-in is an activity started for a result, as the
 * Facebook app's single sign-on is; a RESULT_OK signs in the user named by -Dfacebook.user
 * ("fb1001" otherwise) with a fresh token and expiry. Dialogs are plain AlertDialogs whose OK
 * answers from the dialog's parameters; Cancel or back cancels.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {
    public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
    private static final long EXPIRES_IN_MS = 2 * 3600 * 1000L;
    private static int sIds;
    private final String mAppId;
    private String mUser;
    private String mAccessToken;
    private long mAccessExpires;
    private DialogListener mAuthListener;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
        mAppId = appId;
    }

    /** Starts the sign-in screen for a result, to come back through authorizeCallback. */
    public void authorize(Activity activity, DialogListener listener) {
        mAuthListener = listener;
        Intent intent = new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        activity.startActivityForResult(intent.putExtra("client_id", mAppId), DEFAULT_AUTH_ACTIVITY_CODE);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTH_ACTIVITY_CODE || mAuthListener == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            mAuthListener.onCancel();
            return;
        }
        mUser = System.getProperty("facebook.user", "fb1001");
        mAccessToken = mAppId + "|" + mUser + "|" + UUID.randomUUID();
        mAccessExpires = System.currentTimeMillis() + EXPIRES_IN_MS;
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putString("expires_in", String.valueOf(EXPIRES_IN_MS / 1000));
        mAuthListener.onComplete(values);
    }

    /** The Graph API: only "me", which answers the signed-in user's id. */
    public String request(String graphPath) {
        if (!isSessionValid() || !"me".equals(graphPath)) {
            throw new FacebookError("cannot read " + graphPath + (isSessionValid() ? "" : " without a session"));
        }
        return "{\"id\":\"" + mUser + "\"}";
    }

    public String logout(Context context) {
        mAccessToken = null;
        mAccessExpires = 0;
        return "true";
    }

    public boolean isSessionValid() {
        return mAccessToken != null && System.currentTimeMillis() < mAccessExpires;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    /**
     * "apprequests" answers a new request id and each id of "to" (or of "suggestions") as to[i];
     * "feed" answers a post id on the wall of "to" (or the user's own).
     */
    public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
        final Bundle values = new Bundle();
        String id = String.valueOf(++sIds);
        if ("feed".equals(action)) {
            values.putString("post_id", parameters.getString("to", mUser) + "_" + id);
        } else if ("apprequests".equals(action)) {
            values.putString("request", id);
            int n = 0;
            for (String to : parameters.getString("to", parameters.getString("suggestions", "")).split(",")) {
                if (!to.isEmpty()) {
                    values.putString("to[" + n++ + "]", to);
                }
            }
        } else {
            listener.onError(new DialogError("no dialog " + action));
            return;
        }
        new AlertDialog.Builder(context).setTitle(action)
                .setMessage(parameters.getString("message", parameters.getString("name")))
                .setPositiveButton("OK", (d, which) -> listener.onComplete(values))
                .setNegativeButton("Cancel", (d, which) -> listener.onCancel())
                .setOnCancelListener(d -> listener.onCancel())
                .show();
    }
}
