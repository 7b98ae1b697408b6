package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest1;
import com.meldelix.core.dapi.DAPIResponse1;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.DAPIEncoder1;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One dAPI call of Zids, ExternalSn or Neighbors. Its answer, a list of users ({"zid", "snUid",
 * "name"} each) or a boolean, reaches the listener as an ArrayList of Friends or a Boolean; every
 * failure reaches it with the caller's error code.
 */
final class SocialCall implements ResponseListener<DAPIResponse1> {
	private static final String TAG = "SocialCall";
	private final String mAction;
	private final int mErrorCode;
	private final boolean mBoolean;
	private final SocialUtil.SocialResponseListener<Object> mListener;

	private SocialCall(String action, int errorCode, boolean isBoolean, SocialUtil.SocialResponseListener<Object> listener) {
		mAction = action;
		mErrorCode = errorCode;
		mBoolean = isBoolean;
		mListener = listener;
	}

	/**
	 * Sends action with the given argument names and values. With an appId it is an app-level
	 * call; with none it goes with the session of snid, and without that session the listener
	 * gets 411.
	 */
	@SuppressWarnings("unchecked")
	static void send(Context context, String appId, SocialUtil.SNID snid, String action, int errorCode,
			boolean isBoolean, SocialUtil.SocialResponseListener<?> listener, Object... namesAndValues) {
		UserSession session = null;
		if (appId == null) {
			session = UserSessionManager.getInstance(context).getSession(snid);
			if (session == null) {
				listener.onError(411, "User not connected to sn " + snid);
				return;
			}
			appId = session.mAppId;
		}
		JSONObject args = new JSONObject();
		try {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				args.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
		} catch (JSONException e) {
			listener.onError(errorCode, e.getMessage());
			return;
		}
		DAPIRequest1 request = new DAPIRequest1(DAPIEncoder1.DAPI_BASE_SSL_URL, action, args.toString(), appId,
				snid, session == null ? null : session.getDapiToken(), session == null ? null : session.getDapiUser(),
				new SocialCall(action, errorCode, isBoolean, (SocialUtil.SocialResponseListener<Object>) listener));
		ConnectionManager.INSTANCE.init(context);
		ConnectionManager.INSTANCE.executeRequest(request, null);
	}

	@Override
	public void onSuccess(int responseCode, Header[] headers, DAPIResponse1 content) {
		if (!content.isSuccess()) {
			onError(responseCode, mAction + " failed: " + content.getMsg(), content);
			return;
		}
		Object result;
		try {
			if (mBoolean) {
				result = new JSONArray("[" + content.getDataString() + "]").getBoolean(0);
			} else {
				JSONArray users = content.getDataJSONArray();
				ArrayList<Friend> friends = new ArrayList<Friend>();
				for (int i = 0; i < users.length(); i++) {
					JSONObject user = users.getJSONObject(i);
					friends.add(new Friend(user.optString("zid", null), user.optString("snUid", null),
							user.optString("name", null)));
				}
				result = friends;
			}
		} catch (JSONException e) {
			onError(responseCode, mAction + " answered " + content.getDataString(), content);
			return;
		}
		try {
			mListener.onRequestComplete(result);
		} catch (Exception e) {
			Log.e(TAG, "Error notifying listener of " + mAction, e);
		}
	}

	@Override
	public void onError(int errorCode, String errorMessage, DAPIResponse1 content) {
		Log.e(TAG, errorMessage);
		try {
			mListener.onError(mErrorCode, errorMessage);
		} catch (Exception e) {
			Log.e(TAG, "Error notifying listener of " + mAction, e);
		}
	}
}
