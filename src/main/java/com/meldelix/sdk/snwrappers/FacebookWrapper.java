package com.meldelix.sdk.snwrappers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MiSocial's way to Facebook's Android SDK: sign-in and its token, and the request and feed
 * dialogs. Failures and cancels reach the listener as 405 (sign-in) or 418 (dialogs).
 */
public class FacebookWrapper {
	private static final String TAG = "FacebookWrapper";
	private static FacebookWrapper sInstance;
	private final Context mContext;
	private final Facebook mFacebook;
	private final CopyOnWriteArrayList<FaceBookTokenUpdateListener> mTokenListeners =
			new CopyOnWriteArrayList<FaceBookTokenUpdateListener>();
	private String mUserId;

	public interface FaceBookTokenUpdateListener {
		void onTokenUpdated(String token, long expiryMs);
	}

	private FacebookWrapper(Context context, String appId) {
		mContext = context;
		mFacebook = new Facebook(appId);
	}

	/** The first call's context and app id are kept. */
	public static synchronized FacebookWrapper getInstance(Context context, String appId) {
		if (sInstance == null) {
			sInstance = new FacebookWrapper(context, appId);
		}
		return sInstance;
	}

	/**
	 * Signs in (the result comes back through authorizeCallback), tells the token listeners of the
	 * new token, then reads the user's id; completes once the id is known.
	 */
	public void login(Activity activity, final SocialResponseListener<Integer> listener) {
		mFacebook.authorize(activity, new Answer(405, listener) {
			@Override
			public void onComplete(Bundle values) {
				for (FaceBookTokenUpdateListener l : mTokenListeners) {
					l.onTokenUpdated(getAccessToken(), getAccessTokenExpTime());
				}
				new Thread(() -> {
					try {
						mUserId = new JSONObject(mFacebook.request("me")).getString("id");
					} catch (Exception e) {
						Log.e(TAG, "Reading the user's id failed", e);
						listener.onError(405, "Facebook user id unknown: " + e.getMessage());
						return;
					}
					listener.onRequestComplete(0);
				}).start();
			}
		});
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void logout(final SocialResponseListener<Integer> listener) {
		new Thread(() -> {
			mFacebook.logout(mContext);
			mUserId = null;
			listener.onRequestComplete(0);
		}).start();
	}

	public boolean hasValidSession() {
		return mFacebook.isSessionValid();
	}

	public String getUserId() {
		return mUserId;
	}

	public String getAccessToken() {
		return mFacebook.getAccessToken();
	}

	public long getAccessTokenExpTime() {
		return mFacebook.getAccessExpires();
	}

	public void addTokenUpdateListener(FaceBookTokenUpdateListener listener) {
		mTokenListeners.addIfAbsent(listener);
	}

	/** A request to these friends; the listener gets the request id mapped to its recipients. */
	public void presentRequestDialogToFriends(Activity activity, ArrayList<Friend> friends, String message,
			String description, Bundle optionalArgs,
			SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) {
		requestDialog(activity, "to", friends, message, description, optionalArgs, listener);
	}

	/** As presentRequestDialogToFriends, but the user picks the recipients among the friends. */
	public void presentRequestDialogWithSuggestedFriends(Activity activity, ArrayList<Friend> friends,
			String message, String description, Bundle optionalArgs,
			SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) {
		requestDialog(activity, "suggestions", friends, message, description, optionalArgs, listener);
	}

	private void requestDialog(Activity activity, String key, final ArrayList<Friend> friends, String message,
			String description, Bundle optionalArgs,
			final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) {
		Bundle params = optionalArgs == null ? new Bundle() : new Bundle(optionalArgs);
		params.putString("message", message);
		params.putString("title", description);
		StringBuilder ids = new StringBuilder();
		for (Friend f : friends) {
			ids.append(ids.length() > 0 ? "," : "").append(f.mSNUID);
		}
		params.putString(key, ids.toString());
		mFacebook.dialog(activity, "apprequests", params, new Answer(418, listener) {
			@Override
			public void onComplete(Bundle values) {
				ArrayList<Friend> to = new ArrayList<Friend>();
				for (int i = 0; values.containsKey("to[" + i + "]"); i++) {
					String id = values.getString("to[" + i + "]");
					Friend recipient = new Friend(null, id);
					for (Friend f : friends) {
						recipient = id.equals(f.mSNUID) ? f : recipient;
					}
					to.add(recipient);
				}
				HashMap<String, ArrayList<Friend>> result = new HashMap<String, ArrayList<Friend>>();
				result.put(values.getString("request"), to);
				listener.onRequestComplete(result);
			}
		});
	}

	/** A post on the user's own wall; the listener gets no friends. */
	public void presentFeedDialog(Activity activity, String feedName, String caption, String description,
			String imageUrl, JSONArray actions, HashMap<String, String> trackParams, Bundle optionalArgs,
			SocialResponseListener<ArrayList<Friend>> listener) {
		presentFeedDialog(activity, null, feedName, caption, description, imageUrl, actions, trackParams,
				optionalArgs, listener);
	}

	/**
	 * A post on the wall of the friend with this network id; the listener gets that friend. The
	 * tracking parameters go with the dialog's parameters.
	 */
	public void presentFeedDialog(Activity activity, String friendSnuid, String feedName, String caption,
			String description, String imageUrl, JSONArray actions, HashMap<String, String> trackParams,
			Bundle optionalArgs, final SocialResponseListener<ArrayList<Friend>> listener) {
		Bundle params = optionalArgs == null ? new Bundle() : new Bundle(optionalArgs);
		if (trackParams != null) {
			for (Map.Entry<String, String> e : trackParams.entrySet()) {
				params.putString(e.getKey(), e.getValue());
			}
		}
		params.putString("to", friendSnuid);
		params.putString("name", feedName);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("picture", imageUrl);
		params.putString("actions", actions == null ? null : actions.toString());
		mFacebook.dialog(activity, "feed", params, new Answer(418, listener) {
			@Override
			public void onComplete(Bundle values) {
				// A post id is the id of the wall it went to, "_", and the post's own id.
				String wall = values.getString("post_id").split("_")[0];
				ArrayList<Friend> to = new ArrayList<Friend>();
				if (!wall.equals(mUserId)) {
					to.add(new Friend(null, wall));
				}
				listener.onRequestComplete(to);
			}
		});
	}

	/** The SDK's listener: its failures and a cancel reach the listener with this code. */
	private abstract static class Answer implements DialogListener {
		private final int mCode;
		private final SocialResponseListener<?> mListener;

		Answer(int code, SocialResponseListener<?> listener) {
			mCode = code;
			mListener = listener;
		}

		@Override
		public void onFacebookError(FacebookError e) {
			mListener.onError(mCode, e.getMessage());
		}

		@Override
		public void onError(DialogError e) {
			mListener.onError(mCode, e.getMessage());
		}

		@Override
		public void onCancel() {
			mListener.onError(mCode, "Cancelled");
		}
	}
}
