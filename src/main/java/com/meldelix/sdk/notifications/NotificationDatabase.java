/*
 * Keeps local notifications in one SQLite table keyed by the caller's notification id. open must
 * run before any query or change, since each of them uses the database it sets.
 * NotificationBroadcastReceiver opens, deletes one row and closes for each alarm.
 * getNextNotification picks the row due earliest, with ties going to the lower id.
 */
package com.meldelix.sdk.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored local notifications, one row per notification id.
 */
public class NotificationDatabase extends SQLiteOpenHelper {
	private static final String TABLE = "notifications";
	// The order SystemNotificationChannel.scheduleNextNotification reads them in.
	private static final String[] COLUMNS = {"_id", "title", "message", "ticker", "time_millis", "icon_id", "userinfo"};

	private SQLiteDatabase mDb;

	public NotificationDatabase(Context context) {
		// Raising this version would run onUpgrade, which does nothing, so an existing table would
		// keep its old columns.
		super(context, "notifications.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, title TEXT, message TEXT,"
				+ " ticker TEXT, time_millis INTEGER, icon_id INTEGER, userinfo TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		mDb = getWritableDatabase();
	}

	public Cursor getNotification(int id) {
		return mDb.query(TABLE, COLUMNS, "_id = ?", new String[] {String.valueOf(id)}, null, null, null);
	}

	/** The stored notification due first, the cursor on its row. */
	public Cursor getNextNotification() {
		// Sorts by due time, then by id, and keeps one row. With rows due at 500 under ids 7 and
		// 3, id 3 is returned.
		Cursor c = mDb.query(TABLE, COLUMNS, null, null, null, null, "time_millis, _id", "1");
		// On an empty table moveToFirst returns false and the cursor is still returned, so callers
		// check its position and close it.
		c.moveToFirst();
		return c;
	}

	public void insertNotification(int id, String title, String message, String ticker, long timeMillis, int iconId, String userinfo) {
		ContentValues values = values(title, message, ticker, timeMillis, iconId, userinfo);
		values.put("_id", id);
		// An id already stored makes this insert fail; SQLiteDatabase.insert reports that as -1
		// rather than throwing, and the old row stays. updateNotification changes an existing row.
		mDb.insert(TABLE, null, values);
	}

	public void updateNotification(int id, String title, String message, String ticker, long timeMillis, int iconId, String userinfo) {
		// An id that is not stored changes no row.
		mDb.update(TABLE, values(title, message, ticker, timeMillis, iconId, userinfo), "_id = ?", new String[] {String.valueOf(id)});
	}

	public void deleteNotification(int id) {
		mDb.delete(TABLE, "_id = ?", new String[] {String.valueOf(id)});
	}

	public void deleteAllNotifications() {
		mDb.delete(TABLE, null, null);
	}

	/**
	 * Holds every column except _id, so an update never changes a row's key.
	 */
	private static ContentValues values(String title, String message, String ticker, long timeMillis, int iconId, String userinfo) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("message", message);
		values.put("ticker", ticker);
		values.put("time_millis", timeMillis);
		values.put("icon_id", iconId);
		values.put("userinfo", userinfo);
		return values;
	}
}
