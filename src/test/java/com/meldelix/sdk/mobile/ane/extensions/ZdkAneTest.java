/*
 * Drives the extension end to end: each test feeds JSON call lines through AirHost.run and checks
 * the output lines it returns, the activities it opens and the calls the local GameServer
 * receives. setUp wraps every server action so each served call is logged in mServed as its action
 * name plus JSON arguments. It then clears the static MiSocial, Cache and Facebook instances and
 * the Facebook session. Helpers build call lines (fn) and expected event lines (event), and pull a
 * callback's answer back out (level, zids). Calls that reach the server may land after run
 * returns, so those tests poll with waitFor.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meldelix.AirHost;
import com.meldelix.TestServer;
import com.meldelix.api.Zids;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.UuidManager;
import com.meldelix.sdk.misocial.Cache;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobile.ane.extensions.burstly.StartWithApplicationIds;
import com.meldelix.sdk.mobile.ane.extensions.misocial.ConnectToSN;
import com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationIntentService;
import com.meldelix.sdk.msc.friends.FriendsActivity;
import com.meldelix.sdk.snwrappers.FacebookWrapper;
import com.meldelix.sdk.notifications.NotificationCenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import server.GameServer;

/** The ZDK ANE's functions, called as the example host calls them, with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ZdkAneTest {
    private GameServer mServer;
    /**
     * Every call the server answers, as "Action {json args}", in arrival order; it is synchronized
     * because server handlers append to it while the test thread reads and polls it.
     */
    private final List<String> mServed = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(null);
        // Iterates a copy of the key set because the loop puts back into mActions; each wrapper
        // logs the call and then delegates to the action it replaced, so the answers themselves
        // are unchanged.
        for (String action : new ArrayList<>(mServer.mActions.keySet())) {
            Function<GameServer.Call, Object> served = mServer.mActions.get(action);
            mServer.mActions.put(action, c -> {
                // For example a track visit is logged as Track.visit
                // {"zid":"1001","optionalArgs":{"src":"home"}}, the exact form the track test
                // compares against.
                mServed.add(c.action + " " + GameServer.toJson(c.args));
                return served.apply(c);
            });
        }
        // MiSocial, its Cache, Facebook and the sessions outlive a test: each test starts signed out.
        for (Field f : new Field[] {MiSocial.class.getDeclaredField("sMiSocialInstance"),
                Cache.class.getDeclaredField("sCache"), FacebookWrapper.class.getDeclaredField("sInstance")}) {
            // The fields are private statics, so access is forced and null is set with a null
            // receiver.
            f.setAccessible(true);
            f.set(null, null);
        }
        // Clearing the Facebook session as well means a connect made in one test is not seen by
        // the next.
        UserSessionManager.getInstance(RuntimeEnvironment.getApplication()).deleteSession(SNID.Facebook);
        // The tests expect this Facebook user id back, as userID and uid fb1001 and inside the
        // app1|fb1001| auth tokens.
        System.setProperty("facebook.user", "fb1001");
    }

    /**
     * Stops the server after each test, failed or not, since setUp starts a new one every time.
     */
    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Builds one call line: fn("track_count", "coins", 12, "{}") gives
     * {"fn":"track_count","args":["coins",12,"{}"]}; JSON-looking arguments stay strings, so the
     * extension receives their text.
     */
    static String fn(String name, Object... args) throws Exception {
        return new JSONObject().put("fn", name).put("args", new JSONArray(Arrays.asList(args))).toString();
    }

    /**
     * Runs the extension, named by its class, through AirHost with the given lines and no
     * properties, and returns its output lines such as "name -> result" and "event cb {...}";
     * lines like {"press": "OK"} or {"back": true} go between calls to answer a dialog or press
     * back.
     */
    static List<String> run(String... calls) throws Exception {
        return AirHost.run(ZdkANEExtension.class.getName(), Arrays.asList(calls), new Properties());
    }

    /**
     * The full line an event with error code 0 prints: event("cb1", "{"key":"OK"}") gives event
     * cb1 {"data":{"key":"OK"},"errorCode":0,"errorMessage":""}, with data inserted as raw JSON
     * text.
     */
    static String event(String code, String data) {
        return "event " + code + " {\"data\":" + data + ",\"errorCode\":0,\"errorMessage\":\"\"}";
    }

    /**
     * Polls up to 100 times, 100 ms apart, so about 10 seconds at most; on timeout it returns
     * quietly and the assertions that follow report the failure.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    /** The status event of callback CB, or null. */
    static String level(List<String> out, String cb) {
        // Takes the first matching line; the trailing space in the prefix keeps cb1 from matching
        // an event of cb10, and the result starts at the first brace, dropping the "event cb1 "
        // prefix.
        for (String line : out) {
            if (line.startsWith("event " + cb + " ")) {
                return line.substring(line.indexOf('{'));
            }
        }
        return null;
    }

    /** The zids a friends callback answered, in order. */
    static String zids(List<String> out, String cb) throws Exception {
        // The answer's data object is keyed by zid, so its names are the zids: data
        // {"1002":...,"1003":...} gives "1002 1003"; join quotes each name, hence the replace, and
        // names() is null for an empty object, which yields "".
        JSONArray names = new JSONObject(level(out, cb)).getJSONObject("data").names();
        return names == null ? "" : names.join(" ").replace("\"", "");
    }

    /**
     * Tests that need a Facebook sign-in begin with INIT then CONNECT, initializing app1 and
     * connecting callback cb1 to Facebook; CONNECTED is the status body cb1 is expected to answer.
     */
    static final String INIT = "{\"fn\": \"misocial_initialize\", \"args\": [\"app1\"]}";
    static final String CONNECT = "{\"fn\": \"misocial_connectToSN\", \"args\": [\"cb1\", \"Facebook\", \"app1\"]}";
    static final String CONNECTED = "{\"data\":{\"connected\":\"true\"},\"errorCode\":0,\"errorMessage\":\"\"}";

    /** The activities created from now on. */
    static List<Activity> opened() {
        // Call this before run, since only activities created after the listener is registered are
        // collected.
        List<Activity> opened = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { opened.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        return opened;
    }

    @Test
    public void connectToFacebookThenAnonymousKeepsTheFacebookSession() throws Exception {
        // Each of the two connect calls opens a ConnectToSNActivity, and both must be destroyed by
        // the time run returns.
        List<Activity> opened = opened();
        List<String> out = run(INIT, CONNECT, fn("misocial_connectToSN", "cb2", "Anonymous", "app1"),
                fn("misocial_getUserSession", "Facebook"));
        assertEquals(2, opened.stream().filter(a -> a instanceof ConnectToSN.ConnectToSNActivity && a.isDestroyed()).count());
        assertEquals(CONNECTED, level(out, "cb1"));
        assertEquals(CONNECTED, level(out, "cb2"));
        // The last output line answers the session query with Facebook's zid 1001, user fb1001 and
        // a token starting app1|fb1001|, showing that connecting Anonymous left the Facebook
        // session in place.
        assertTrue(out.get(out.size() - 1), out.get(out.size() - 1).startsWith("misocial_getUserSession -> "
                + "{\"zid\":\"1001\",\"userID\":\"fb1001\",\"authToken\":\"app1|fb1001|"));
    }

    @Test
    public void friendCallsAnswerTheirFriendsByZid() throws Exception {
        // Maps fb1002 and fb1003 to zids before the run; get() waits for the answer, so the
        // mapping is done before any friend call.
        TestServer.Result<ArrayList<Friend>> using = new TestServer.Result<>();
        Zids.getSharedInstance(RuntimeEnvironment.getApplication(), "app1").map(SNID.Facebook,
                new JSONArray(Arrays.asList("fb1002", "fb1003")), using);
        using.get();
        List<String> out = run(INIT, CONNECT, fn("misocial_getFriendsOnSN", "cb3", "Facebook"),
                fn("misocial_getPaginatedFriendsOnSN", "cb4", "Facebook", 1, 1),
                fn("misocial_getAppUsingFriendsOnSN", "cb5", "Facebook"),
                fn("misocial_getPaginatedAppUsingFriendsOnSN", "cb6", "Facebook", 1, 5),
                fn("misocial_getNonAppUsingFriendsOnSN", "cb7", "Facebook"),
                fn("misocial_getNeighborsOnSN", "cb8", "Facebook", false),
                fn("misocial_getFriendsOnSN", "cb9", "Myspace"));
        // Of the three friends 1002 1003 1004, the two mapped above come back as app users and
        // 1004 as the non-app user; paging with 1 and 1 gives the second zid, 1003, and with 1 and
        // 5 over the two app users also 1003; Myspace gets error code 411.
        assertEquals("1002 1003 1004", zids(out, "cb3"));
        assertEquals("1003", zids(out, "cb4"));
        assertEquals("1002 1003", zids(out, "cb5"));
        assertEquals("1003", zids(out, "cb6"));
        assertEquals("1004", zids(out, "cb7"));
        assertEquals("", zids(out, "cb8"));
        assertEquals(411, new JSONObject(level(out, "cb9")).getInt("errorCode"));
    }

    @Test
    public void publishedFeedsAnswerTheirRecipients() throws Exception {
        List<String> out = run(INIT, CONNECT,
                fn("misocial_publishFeedOnSN", "cb2", "Facebook", "harvest", "Big harvest", "40 corn", "{\"ref\":\"feed\"}", "null"),
                "{\"press\": \"OK\"}",
                fn("misocial_publishFeedToFriendOnSN", "cb3", "Facebook", "gift", "A gift", "Some hay", "{}", "{}", "1002"),
                "{\"press\": \"OK\"}",
                fn("misocial_publishFeedToFriendOnSN", "cb4", "Facebook", "gift", "A gift", "Some hay", "{}", "{}", "9999"),
                fn("misocial_publishFeedToFriendOnSN", "cb5", "Facebook", "gift", "A gift", "Some hay", "{}", "{\"actions\":\"oops\"}", "1002"));
        // level drops the "event cb2 " prefix, so it is put back to compare the whole line with
        // event(); the feed with no recipients answers an empty responseArray, while the friend
        // feed to zid 1002 names fb1002.
        assertEquals(event("cb2", "{\"responseArray\":[]}"), "event cb2 " + level(out, "cb2"));
        assertEquals(event("cb3", "{\"responseArray\":[{\"snid\":\"fb1002\"}]}"), "event cb3 " + level(out, "cb3"));
        // Zid 9999 fails with 419 and null data, and an actions value of "oops" fails with 418.
        assertEquals("{\"data\":null,\"errorCode\":419,\"errorMessage\":\"Unable to get snuid mappings\"}", level(out, "cb4"));
        assertEquals(418, new JSONObject(level(out, "cb5")).getInt("errorCode"));
    }

    @Test
    public void pushStoreInitializeSendsTheTokenOnceSignedIn() throws Exception {
        // The same call runs once before INIT and once after CONNECT; the token is then looked up
        // under this device's uuid.
        String push = fn("pushnotifications_pushNotificationsStoreInitialize", "12345", "Facebook");
        run(push, INIT, CONNECT, push);
        String uuid = UuidManager.getUuid(RuntimeEnvironment.getApplication());
        // Registration reaches the server asynchronously, so the test polls for it.
        waitFor(() -> mServer.mPushTokens.containsKey(uuid));
        // mPushTokens must hold exactly one entry, the one under this device's uuid, and the log
        // must show it sent with snid Facebook.
        assertEquals(1, mServer.mPushTokens.size());
        assertTrue(mServed.contains("Push.registerToken {\"token\":\"" + mServer.mPushTokens.get(uuid)
                + "\",\"uuid\":\"" + uuid + "\",\"snid\":\"Facebook\"}"));
    }

    @Test
    public void appLaunchRequestOpensTheSocialCenterOnItsPage() throws Exception {
        List<Activity> opened = opened();
        // Page number 2 opens the friends page, as the URL shows; the trailing back line closes
        // the social center, which is why it ends destroyed.
        run(INIT, CONNECT, fn("msc_appLaunchRequest", "1001", "trk1", "https://social.example/center", "https://dapi.example/", "", 2),
                "{\"back\": true}");
        FriendsActivity center = (FriendsActivity) opened.get(opened.size() - 1);
        assertEquals("app1", center.getIntent().getStringExtra("fbappid"));
        // The WebView is the first child of the layout looked up through ZdkANEContext.resources;
        // the token's | characters appear encoded as %7C.
        WebView web = (WebView) ((ViewGroup) center.findViewById(ZdkANEContext.resources.get("id.friends_inner_layout"))).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(
                "https://social.example/center?page=friends&gid=1001&trkid=trk1&uid=fb1001&token=app1%7Cfb1001%7C"));
        assertTrue(center.isDestroyed());
    }

    @Test
    public void trackKeysReachTheServerAndComputedValuesReturn() throws Exception {
        // track_setup fixes zid 1001, which every served call and every built send key carries.
        List<String> out = run(fn("track_initialize"), fn("track_setup", "app77", "1001", "Anonymous"),
                fn("track_visit", "{\"src\":\"home\"}"), fn("track_count", "coins", 12, "{}"),
                fn("track_install", "{}"), fn("track_perf", "load", 2350, "{}"),
                fn("track_milestoneWithOptionalArgs", "level_5", "{}"), fn("track_messageWithSendKey", "feed:1001", "{}"),
                fn("track_messageToZIDList", "gift:1001", "[\"1002\",\"1003\"]", "{}"),
                fn("track_messageClickWithOptionalArgs", "feed:1002", "{}"), fn("track_paymentWithAmount", 4.99, "{}"),
                fn("track_visit", "not json"),
                fn("track_economyWithAmount", -250, "{}"), fn("track_numFriends", 3, "{}"),
                fn("track_demographicAge", 34, "{}"), fn("track_goodsPurchaseWithName", "tractor", "{}"),
                fn("track_goodsUseWithName", "hay", "{}"), fn("track_associateKey", "device-abc", "{}"),
                fn("track_languageForLocaleIdentifier", "fr_CA"), fn("track_buildSendKeyForChannel", "feed"),
                fn("track_rebuildSendKey", "gift", "1002"));
        // Twenty-one calls each give one output line, so the last three results sit at indexes 18
        // to 20: French for fr_CA, and send keys built as channel:zid.
        assertEquals(Arrays.asList("track_languageForLocaleIdentifier -> French",
                "track_buildSendKeyForChannel -> feed:1001", "track_rebuildSendKey -> gift:1002"), out.subList(18, 21));
        // Fifteen calls reach the server: track_initialize, track_setup, the visit with "not json"
        // and the three computed calls send nothing, which is why economy is entry 9, right after
        // payment at 8; asserting exactly 15 after the wait also catches extra calls that arrived
        // in time.
        waitFor(() -> mServed.size() >= 15);
        List<String> served = mServed;
        assertEquals(15, served.size());
        assertEquals("Track.visit {\"zid\":\"1001\",\"optionalArgs\":{\"src\":\"home\"}}", served.get(0));
        assertEquals("Track.count {\"zid\":\"1001\",\"counter\":\"coins\",\"value\":12,\"optionalArgs\":{}}", served.get(1));
        assertEquals("Track.messageToZIDList {\"zid\":\"1001\",\"sendKey\":\"gift:1001\",\"zids\":[\"1002\",\"1003\"],"
                + "\"optionalArgs\":{}}", served.get(6));
        assertEquals("Track.payment {\"zid\":\"1001\",\"amount\":4.99,\"optionalArgs\":{}}", served.get(8));
        assertEquals("Track.economy {\"zid\":\"1001\",\"amount\":-250,\"optionalArgs\":{}}", served.get(9));
        assertEquals("Track.associateKey {\"zid\":\"1001\",\"key\":\"device-abc\",\"optionalArgs\":{}}", served.get(14));
    }

    private static View ad() {
        // The banner is the first child of the first view in the activity's content frame.
        ViewGroup content = ZdkANEContext.instance.getActivity().findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void bannerShowsInTheActivityAndHides() throws Exception {
        // bannerView is static, so it is cleared before and after the test to keep the banner from
        // leaking into other tests.
        StartWithApplicationIds.bannerView = null;
        run(fn("burstly_startWithApplicationIds", "pub1", "banner1", "inter1"), fn("burstly_showAdView"));
        View ad = ad();
        assertTrue(ad.isShown());
        run(fn("burstly_hideAdView"));
        assertEquals(View.GONE, ad.getVisibility());
        StartWithApplicationIds.bannerView = null;
    }

    @Test
    public void fetchFullScreenAdSucceedsWithAZoneAndFailsWithout() throws Exception {
        // Index 2 is the line after the two calls' own lines; interstitial zone inter1 gives
        // SUCCESS and an empty zone gives FAILURE.
        assertEquals(event("ZDK_BURSTLY_FS_CACHE_EVENT", "{\"status\":\"SUCCESS\"}"),
                run(fn("burstly_startWithApplicationIds", "pub1", "banner1", "inter1"), fn("burstly_fetchFullScreenAd")).get(2));
        assertEquals(event("ZDK_BURSTLY_FS_CACHE_EVENT", "{\"status\":\"FAILURE\"}"),
                run(fn("burstly_startWithApplicationIds", "pub1", "banner1", ""), fn("burstly_fetchFullScreenAd")).get(2));
    }

    @Test
    public void fullScreenAdIsReadyThenDismissedOnBack() throws Exception {
        List<String> out = run(fn("burstly_startWithApplicationIds", "pub1", "banner1", "inter1"),
                fn("burstly_showFullScreenAdView"), "{\"back\": true}");
        // READY follows showing the ad and DISMISSED follows the back line, at indexes 2 and 3
        // after the two calls' own lines.
        assertEquals(Arrays.asList(event("ZDK_BURSTLY_FS_DISPLAY_EVENT", "{\"status\":\"READY\"}"),
                event("ZDK_BURSTLY_FS_DISPLAY_EVENT", "{\"status\":\"DISMISSED\"}")), out.subList(2, 4));
    }

    @Test
    public void showDialogReportsTheButtonPressed() throws Exception {
        List<String> out = run(fn("misc_initialize"), fn("misc_showDialog", "cb1", "Save?", "Keep your farm"),
                "{\"press\": \"OK\"}", fn("misc_showDialog", "cb2", "Quit?", "Leave now"), "{\"press\": \"CANCEL\"}");
        // Each press adds only its event line, so the output runs initialize, dialog, event cb1,
        // dialog, event cb2, putting the events at 2 and 4.
        assertEquals(event("cb1", "{\"key\":\"OK\"}"), out.get(2));
        assertEquals(event("cb2", "{\"key\":\"CANCEL\"}"), out.get(4));
    }

    @Test
    public void afterLocalNotificationsInitializeATapOpensTheHostsActivity() throws Exception {
        // Cleared first so the final assertion shows that localnotifications_initialize sets the
        // class a tap opens.
        LocalNotificationIntentService.mainActivityClassName = null;
        run(fn("localnotifications_initialize"));
        Application app = RuntimeEnvironment.getApplication();
        // Id 7 ties together the scheduled alarm, the posted notification and the tap; the last
        // argument comes back as the userinfo extra.
        NotificationCenter.postNotification(app, android.R.drawable.star_on, "Crops", "ready", "ready",
                System.currentTimeMillis(), new int[]{NotificationCenter.SYSTEM_NOTIFICATION_CHANNEL}, 7, "{\"id\":7}");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The notification appears once the alarm fires; idling the main looper lets that work
        // finish before the notification is read.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Sending the content intent starts LocalNotificationIntentService, which is then run by
        // hand on that same intent.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7).contentIntent.send();
        Robolectric.buildIntentService(LocalNotificationIntentService.class, shadowOf(app).getNextStartedService())
                .handleIntent();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The tap must end in an activity of class android.app.Activity that carries the userinfo
        // given when the notification was posted.
        assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals("{\"id\":7}", opened.getStringExtra("userinfo"));
    }
}
