package com.meldelix.sdk.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.meldelix.core.dapi.DAPIRequest1;
import com.meldelix.core.dapi.DAPIResponse1;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.DAPIEncoder1;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the install for push messages: gets a registration id from Google's push registration
 * and sends it, with the install's uuid and network, to the game's server. Both are kept in the
 * app's preferences, so a call without force reuses them.
 */
public enum PushNotificationManager {
	INSTANCE;

	private static final String TAG = "PushNotificationManager";
	private static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String PUSH_REGISTER_TOKEN = "Push.registerToken";
	private static final String GOOGLE_PACKAGE = "com.google.android.gsf";
	private static final String SEND_PERMISSION = "com.google.android.c2dm.permission.SEND";
	private static final String PREFERENCES_FILE_NAME = "push_pref";
	private static final String SENDER_KEY = "sender";
	private static final String ID_KEY = "registration_id";
	private static final String SENT_KEY = "sent_id";

	private Context mContext;
	private SocialUtil.SNID mSnid;
	private String mUuid;

	public void init(Context context, SocialUtil.SNID snid, String uuid) {
		mContext = context;
		mSnid = snid;
		mUuid = uuid;
		ConnectionManager.INSTANCE.init(context);
	}

	/**
	 * Hands the registration id for this sender to the listener (from the registration broadcast,
	 * on the main thread); the broadcast's error, such as INVALID_SENDER, goes to onError.
	 */
	public void registerForPushNotifications(final String sender, boolean force, final PushResponseListener<String> listener) {
		final SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (!force && sender != null && sender.equals(prefs.getString(SENDER_KEY, null))) {
			listener.onSuccess(prefs.getString(ID_KEY, null));
			return;
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				context.unregisterReceiver(this);
				String id = intent.getStringExtra("registration_id");
				if (id == null) {
					listener.onError(intent.getStringExtra("error"));
					return;
				}
				prefs.edit().putString(SENDER_KEY, sender).putString(ID_KEY, id).commit();
				listener.onSuccess(id);
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_REGISTRATION);
		filter.addCategory(mContext.getPackageName());
		mContext.registerReceiver(receiver, filter, SEND_PERMISSION, null);

		Intent request = new Intent(ACTION_REGISTER).setPackage(GOOGLE_PACKAGE);
		request.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		request.putExtra("sender", sender);
		if (mContext.startService(request) == null) {
			mContext.unregisterReceiver(receiver);
			listener.onError("SERVICE_NOT_AVAILABLE");
		}
	}

	/**
	 * Sends the registration id to the game's server for the session of init's network, unless
	 * force is false and this id was sent already. The listener is called on a background thread.
	 */
	public void registerToken(boolean force, final PushResponseListener<Boolean> listener) {
		final SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		final String id = prefs.getString(ID_KEY, null);
		UserSession session = UserSessionManager.getInstance(mContext).getSession(mSnid);
		if (id == null || session == null) {
			listener.onError(id == null ? "No registration id" : "No session for " + mSnid);
			return;
		}
		if (!force && id.equals(prefs.getString(SENT_KEY, null))) {
			listener.onSuccess(true);
			return;
		}
		String args;
		try {
			args = new JSONObject().put("token", id).put("uuid", mUuid).put("snid", mSnid.toString()).toString();
		} catch (JSONException e) {
			listener.onError(e.getMessage());
			return;
		}
		DAPIRequest1 request = new DAPIRequest1(DAPIEncoder1.DAPI_BASE_SSL_URL, PUSH_REGISTER_TOKEN, args,
				session.mAppId, mSnid, session.getDapiToken(), session.getDapiUser(), new ResponseListener<DAPIResponse1>() {
			@Override
			public void onSuccess(int responseCode, Header[] headers, DAPIResponse1 content) {
				if (!content.isSuccess()) {
					Log.e(TAG, "registerToken failed: " + content.getMsg());
					listener.onError(content.getMsg());
					return;
				}
				prefs.edit().putString(SENT_KEY, id).commit();
				listener.onSuccess(true);
			}

			@Override
			public void onError(int errorCode, String errorMessage, DAPIResponse1 content) {
				listener.onError(errorMessage);
			}
		});
		ConnectionManager.INSTANCE.executeRequest(request, null);
	}
}
