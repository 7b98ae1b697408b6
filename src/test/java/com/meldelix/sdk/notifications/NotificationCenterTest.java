/*
 * Tests NotificationCenter, SystemNotificationChannel and LocalNotificationIntentService under
 * Robolectric, reading results from the shadowed AlarmManager and NotificationManager and from the
 * row count of the notifications table. A test posts through post, then fires the next alarm and
 * idles the main looper so the notification is shown before it asserts. The tests expect one
 * pending alarm, set for the earliest stored notification, and expect each shown notification to
 * leave the store. The activity name set in setUp is a static field, so the test that clears it
 * relies on setUp restoring it.
 */
package com.meldelix.sdk.notifications;

import static com.meldelix.sdk.notifications.NotificationCenter.SYSTEM_NOTIFICATION_CHANNEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.util.Log;

import com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
    /** The app's main activity, started by Robolectric without a manifest entry. */
    public static class MainActivity extends Activity {
    }

    private static final int ICON = android.R.drawable.ic_dialog_info;
    /**
     * Read once at class load and shared by every test; posts add 60 s, 120 s and so on to it so
     * their times lie ahead.
     */
    private static final long NOW = System.currentTimeMillis();

    private Application mApp;
    private ShadowAlarmManager mAlarms;
    private ShadowNotificationManager mShown;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        mShown = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        LocalNotificationIntentService.mainActivityClassName = MainActivity.class.getName();
    }

    /**
     * Text and ticker come from the title, so "Sooner" posts "Sooner text" and "Sooner ticker";
     * userinfo is JSON such as {"id":1}.
     */
    private void post(int id, String title, long time, int... channels) {
        NotificationCenter.postNotification(mApp, ICON, title, title + " text", title + " ticker",
                time, channels, id, "{\"id\":" + id + "}");
    }

    private void postTwo() {
        // Posted later-first so the tests show that the alarm follows the earliest time, not the
        // latest post.
        post(2, "Later", NOW + 120000, SYSTEM_NOTIFICATION_CHANNEL);
        post(1, "Sooner", NOW + 60000, SYSTEM_NOTIFICATION_CHANNEL);
    }

    private void fireAlarm() {
        // idle runs the tasks pending on the main looper, so work started by the fired alarm is
        // done before the caller asserts.
        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long stored() {
        // Counts rows straight from the table, with a helper opened and closed on each call.
        NotificationDatabase db = new NotificationDatabase(mApp);
        long count = DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "notifications");
        db.close();
        return count;
    }

    @Test
    public void alarmIsSetForTheEarlierNotification() {
        postTwo();
        ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC, alarm.getType());
        // RTC, not RTC_WAKEUP, at Sooner's 60 s trigger even though Later was posted first.
        assertEquals(NOW + 60000, alarm.getTriggerAtMs());
    }

    @Test
    public void firedAlarmShowsItsNotificationAndMovesToTheNext() {
        postTwo();
        fireAlarm();
        Notification shown = mShown.getNotification(1);
        assertEquals("Sooner", shadowOf(shown).getContentTitle().toString());
        assertEquals("Sooner text", shadowOf(shown).getContentText().toString());
        assertEquals("Sooner ticker", shown.tickerText.toString());
        // Once Sooner fires, the single alarm moves on to Later's time.
        assertEquals(NOW + 120000, mAlarms.peekNextScheduledAlarm().getTriggerAtMs());

        fireAlarm();
        assertEquals(2, mShown.size());
        // After the last alarm no new alarm is set, and both rows are gone.
        assertNull(mAlarms.peekNextScheduledAlarm());
        assertEquals(0, stored());
    }

    private Intent tap(int id) throws Exception {
        // The content intent only starts LocalNotificationIntentService, which Robolectric
        // records, so the test runs that service by hand with the recorded intent and returns the
        // activity it started, or null.
        mShown.getNotification(id).contentIntent.send();
        Intent started = shadowOf(mApp).getNextStartedService();
        Robolectric.buildIntentService(LocalNotificationIntentService.class, started).handleIntent();
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void tapOpensTheMainActivityWithUserinfo() throws Exception {
        // Both shown: the older one's tap brings its own userinfo, not the newer one's.
        postTwo();
        fireAlarm();
        fireAlarm();
        // Id 2 was shown after id 1, yet tapping id 1 still yields id 1's userinfo.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap(1)).setup().get();
        assertEquals("{\"id\":1}", activity.getIntent().getStringExtra("userinfo"));

        // Shown before localnotifications_initialize named the main activity: a tap opens nothing.
        LocalNotificationIntentService.mainActivityClassName = null;
        post(3, "Last", NOW + 180000, SYSTEM_NOTIFICATION_CHANNEL);
        fireAlarm();
        assertNull(tap(3));
    }

    @Test
    public void postingAnIdAgainUpdatesIt() {
        postTwo();
        // Reposting id 2 at NOW + 30000 replaces its row (2 rows, not 3) and moves the alarm ahead
        // of id 1's NOW + 60000; firing shows the new title.
        post(2, "Now", NOW + 30000, SYSTEM_NOTIFICATION_CHANNEL);
        assertEquals(2, stored());
        assertEquals(NOW + 30000, mAlarms.peekNextScheduledAlarm().getTriggerAtMs());
        fireAlarm();
        assertEquals("Now", shadowOf(mShown.getNotification(2)).getContentTitle().toString());
    }

    @Test
    public void unsupportedChannelIsOnlyLogged() {
        // Channel 7 is not the system channel: nothing is stored or scheduled, and the first entry
        // under tag NotificationCenter is a warning.
        post(3, "Other", NOW, 7);
        assertEquals(0, stored());
        assertNull(mAlarms.peekNextScheduledAlarm());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("NotificationCenter").get(0).type);

        // With the system channel also listed, the post is stored as one row.
        post(3, "Both", NOW, SYSTEM_NOTIFICATION_CHANNEL, 7);
        assertEquals(1, stored());
    }

    @Test
    public void clearRemovesAShownNotification() {
        postTwo();
        fireAlarm();
        // Clearing id 1 removes only the shown notification; Later's alarm stays.
        SystemNotificationChannel.clear(mApp, 1);
        assertEquals(0, mShown.size());
        assertEquals(1, mAlarms.getScheduledAlarms().size());
    }

    @Test
    public void cancelAllScheduledCancelsTheAlarmAndEmptiesTheStore() {
        postTwo();
        // Both the pending alarm and both stored rows go.
        SystemNotificationChannel.cancelAllScheduled(mApp);
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
        assertEquals(0, stored());
    }
}
