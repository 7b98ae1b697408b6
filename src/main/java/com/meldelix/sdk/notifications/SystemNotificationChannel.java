/*
 * Shows, schedules and cancels Android notifications whose data is kept in NotificationDatabase.
 * scheduleNextNotification reads the next stored row and hands its columns to scheduleAlarm.
 * scheduleAlarm arms one AlarmManager alarm that broadcasts those values to
 * NotificationBroadcastReceiver. notify builds and shows a notification whose tap starts the local
 * notification service with the row's userinfo. Every scheduled broadcast uses request code 0, so
 * only one alarm is pending at a time, and cancelAllScheduled removes it along with every stored
 * row.
 */
package com.meldelix.sdk.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationIntentService;

public class SystemNotificationChannel {
	private static final String TAG = "SystemNotificationChannel";
	
	/**
	 * Builds a notification that starts the local notification service when tapped.
	 */
	private static Notification constructImmediateNotification(
			Context context,
			int iconId, String tickerText, String contentTitle, String message, int notifId, String userinfo) 
	{
		Intent i = new Intent();
		// The service is named by a string, so moving or renaming LocalNotificationIntentService
		// breaks the tap action without any compile error.
		i.setClassName(context, "com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationIntentService");
		i.putExtra("userinfo", userinfo);
		// The activity class name is read from a static field when the notification is built, not
		// when it is tapped.
		i.putExtra("mainClassName", LocalNotificationIntentService.mainActivityClassName);
		
		// Each notification has its own PendingIntent (its id as the request code), so a tap brings
		// its own userinfo. FLAG_UPDATE_CURRENT replaces it when the same id is shown again.
		PendingIntent pi = PendingIntent.getService(context,
				notifId,
				i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// The timestamp is the moment of showing, not the scheduled time stored with the row.
		long when = System.currentTimeMillis();

		// Build notification
		Notification notification = new Notification(iconId, tickerText, when);

		// Additional flags for notification
		notification.defaults |= Notification.DEFAULT_SOUND;
		// Auto-cancel removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
	    notification.setLatestEventInfo(context, contentTitle, message, pi);
		return notification;
	}
	
	/**
	 * Removes only the displayed notification with this id. The database row and any pending alarm
	 * stay in place.
	 */
	public static void clear(Context context, int notifId) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notifId);
	}
	
	/**
	 * notifId serves as both the NotificationManager id and the PendingIntent request code, so
	 * posting the same id again replaces the earlier notification and its tap data.
	 */
	static void notify(Context context, int iconId, String contentTitle, String message, String tickerText, int notifId, String userinfo) {
		Notification notification = constructImmediateNotification(context, iconId, tickerText, contentTitle, message, notifId, userinfo);

		// Get a notification manager
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notifId, notification);
	}
	
	public static void cancelAllScheduled(Context context) {
    	// cancel pending alarms
    	Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
    	// Matches the PendingIntent made in scheduleAlarm, because it has the same receiver class
    	// and request code 0, and extras are not compared. That lets cancel remove the pending
    	// alarm.
    	PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent, 0);
    	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	am.cancel(pendingintent);
    	
    	// delete notifications from database
    	NotificationDatabase nDb = new NotificationDatabase(context);
    	nDb.open();
    	// With the rows gone, a later scheduleNextNotification finds nothing and arms no new
    	// alarm.
    	nDb.deleteAllNotifications();
    	nDb.close();
	}
	
	// helper method for scheduling the next notification
	static void scheduleNextNotification(Context context) {
		NotificationDatabase nDb = new NotificationDatabase(context);
		nDb.open();
		
		// get notification from database
		Cursor c = nDb.getNextNotification();
		// With no next row, the cursor and the database are closed before returning. Any alarm set
		// earlier is left as it is.
		if (c == null || c.getCount() < 1) {
			if (c != null) {
				c.close();
			}
			Log.i(TAG, " no notifications left to schedule");
			nDb.close();
			return;
		}
		
		// The column order read here is 0 id, 1 title, 2 message, 3 ticker, 4 time, 5 icon, 6
		// userinfo, and the cursor must keep it.
		scheduleAlarm(context, c.getInt(5), c.getString(1), c.getString(2), c.getString(3), c.getLong(4), c.getInt(0), c.getString(6));
		
		c.close();
		nDb.close();
	}
	
	static void scheduleAlarm(Context context, int iconId, String contentTitle, String message, String tickerText, long timeInMillis, int notifId, String userinfo) {
		Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
    	intent.putExtra("_id", notifId);
    	intent.putExtra("icon_id", iconId);
    	intent.putExtra("ticker", tickerText);
    	intent.putExtra("title", contentTitle);
    	intent.putExtra("content", message);
    	intent.putExtra("time_millis", timeInMillis);
    	intent.putExtra("userinfo", userinfo);
    	
    	// Every call returns the same PendingIntent. FLAG_UPDATE_CURRENT swaps in this row's
    	// extras, and set replaces the earlier alarm, so only the latest row stays scheduled.
    	PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	// RTC fires at wall-clock time timeInMillis but does not wake a sleeping device. A time
    	// already past fires right away.
    	am.set(AlarmManager.RTC, timeInMillis, pendingintent);
    	
    	Log.d(TAG, "scheduled alarm for "+iconId + "," + contentTitle + "," + message + "," + tickerText + "," + timeInMillis + "," + notifId + "," + userinfo);
	}
}
