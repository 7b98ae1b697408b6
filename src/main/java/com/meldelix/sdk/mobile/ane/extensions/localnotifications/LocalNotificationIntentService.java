package com.meldelix.sdk.mobile.ane.extensions.localnotifications;

import android.app.IntentService;
import android.content.Intent;

import com.meldelix.core.util.Log;

/**
 * Started when a local notification is tapped: opens the app's main activity with the
 * notification's userinfo.
 */
public class LocalNotificationIntentService extends IntentService {
	private static final String TAG = "LocalNotificationIntentService";

	/** The activity a tap opens; set by localnotifications_initialize. */
	public static String mainActivityClassName;

	public LocalNotificationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String className = intent.getStringExtra("mainClassName");
		if (className == null) {
			Log.w(TAG, "no main activity to open");
			return;
		}
		Intent main = new Intent();
		main.setClassName(this, className);
		main.putExtra("userinfo", intent.getStringExtra("userinfo"));
		main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(main);
	}
}
