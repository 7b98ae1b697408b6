package com.meldelix.sdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm SystemNotificationChannel sets: shows its notification, takes it out of the
 * store and schedules the next one.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra("_id", 0);
		SystemNotificationChannel.notify(context, intent.getIntExtra("icon_id", 0), intent.getStringExtra("title"),
				intent.getStringExtra("content"), intent.getStringExtra("ticker"), id, intent.getStringExtra("userinfo"));

		NotificationDatabase nDb = new NotificationDatabase(context);
		nDb.open();
		nDb.deleteNotification(id);
		nDb.close();
		SystemNotificationChannel.scheduleNextNotification(context);
	}
}
