package com.meldelix.sdk.notifications;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

/**
 * Entry point for posting local notifications: each one is stored in the database and then handed
 * to the system channel for scheduling.
 */
public class NotificationCenter{

	private static final String TAG = "NotificationCenter";
	/** Flag to send notification to the System Notification Channel */
	public static final int SYSTEM_NOTIFICATION_CHANNEL = 1;
	
	/**
	 * Post Notification 
	 * 
	 * @param context
	 * @param iconId
	 * @param contentTitle
	 * @param message
	 * @param tickerText
	 * @param timeInMillis
	 * @param channels
	 * @param notifId unique ID when creating new notification
	 * @param userinfo arbitrary data set by host app
	 */
	public static void postNotification(Context context, int iconId, String contentTitle, String message, String tickerText, long timeInMillis, int[] channels, int notifId, String userinfo) {
			// channels are handled from last to first
			
			// for now, we only support posting to system channel
		for (int i = channels.length - 1; i >= 0; --i) {
			// Channels are walked from last to first. Unsupported values are only logged, and a
			// repeated system channel re-posts the same notifId.
			int curNotificationChannel = channels[i];
			
			switch(curNotificationChannel) {
					case SYSTEM_NOTIFICATION_CHANNEL:
						NotificationCenter.postSystemNotification(context, iconId, contentTitle, message, tickerText, timeInMillis, notifId, userinfo);
						break;
					default:
						Log.w(TAG, "Channel specified not supported yet!");
						break;
			}
		}
	}
	
	/**
	 * Post System Notification (i.e. most basic Android Notification)
	 * 
	 * @param context
	 * @param iconId
	 * @param contentTitle
	 * @param message
	 * @param tickerText
	 * @param timeInMillis
	 */
	public static void postSystemNotification(Context context, int iconId, String contentTitle, String message, String tickerText, long timeInMillis, int notifId, String userinfo) {
			// The notification must be stored before scheduling, because scheduling reads the next
			// due notification back from the database.
			NotificationCenter.storeInDatabase(context, iconId, contentTitle, message, tickerText, timeInMillis, notifId, userinfo);
			SystemNotificationChannel.scheduleNextNotification(context);
	}
	
	/**
	 * Stores notification in the database
	 * @param context
	 * @param iconId
	 * @param contentTitle
	 * @param message
	 * @param tickerText
	 * @param timeInMillis
	 * @param notifId unique ID when creating new notification
	 * @param userinfo arbitrary data set by host app
	 */
	private static void storeInDatabase(Context context, int iconId, String contentTitle, String message, String tickerText, long timeInMillis, int notifId, String userinfo) {
		NotificationDatabase nDB = new NotificationDatabase(context);
		nDB.open();
		
		// Acts as an upsert keyed by notifId: an existing id is updated in place and never
		// inserted twice.
		Cursor c = nDB.getNotification(notifId);
		if (c == null || c.getCount() < 1) { // notification not found
			if (c != null) {
				c.close();
			}
			Log.d(TAG," inserting into database values: " + iconId + "," + contentTitle + "," + message + "," + tickerText + "," + timeInMillis + "," + notifId);
			nDB.insertNotification(notifId, contentTitle, message, tickerText, timeInMillis, iconId, userinfo);
		} else {
			nDB.updateNotification(notifId, contentTitle, message, tickerText, timeInMillis, iconId, userinfo);
			c.close();
		}
		
		// The database is closed on both paths, and the cursor is always closed before this point.
		nDB.close();
	}
}
