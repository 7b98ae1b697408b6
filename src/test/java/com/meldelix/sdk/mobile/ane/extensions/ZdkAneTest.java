package com.meldelix.sdk.mobile.ane.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.meldelix.AirHost;
import com.meldelix.TestServer;
import com.meldelix.sdk.mobile.ane.extensions.burstly.StartWithApplicationIds;
import com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationIntentService;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import server.GameServer;

/** The ZDK ANE's functions, called as the example host calls them, with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ZdkAneTest {
    private GameServer mServer;
    private final List<String> mServed = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(null);
        for (String action : new ArrayList<>(mServer.mActions.keySet())) {
            Function<GameServer.Call, Object> served = mServer.mActions.get(action);
            mServer.mActions.put(action, c -> {
                mServed.add(c.action + " " + GameServer.toJson(c.args));
                return served.apply(c);
            });
        }
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    static String fn(String name, Object... args) throws Exception {
        return new JSONObject().put("fn", name).put("args", new JSONArray(Arrays.asList(args))).toString();
    }

    static List<String> run(String... calls) throws Exception {
        Properties props = new Properties();
        props.setProperty("wait", "300");
        return AirHost.run(ZdkANEExtension.class.getName(), Arrays.asList(calls), props);
    }

    static String event(String code, String data) {
        return "event " + code + " {\"data\":" + data + ",\"errorCode\":0,\"errorMessage\":\"\"}";
    }

    /** Waits for the server to have served N calls. */
    private List<String> served(int n) throws Exception {
        for (int i = 0; i < 100 && mServed.size() < n; i++) {
            Thread.sleep(100);
        }
        return mServed;
    }

    @Test
    public void trackKeysReachTheServerAndComputedValuesReturn() throws Exception {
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
        assertEquals(Arrays.asList("track_languageForLocaleIdentifier -> French",
                "track_buildSendKeyForChannel -> feed:1001", "track_rebuildSendKey -> gift:1002"), out.subList(18, 21));
        List<String> served = served(15);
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
        ViewGroup content = ZdkANEContext.instance.getActivity().findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void bannerShowsInTheActivityAndHides() throws Exception {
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
        assertEquals(event("ZDK_BURSTLY_FS_CACHE_EVENT", "{\"status\":\"SUCCESS\"}"),
                run(fn("burstly_startWithApplicationIds", "pub1", "banner1", "inter1"), fn("burstly_fetchFullScreenAd")).get(2));
        assertEquals(event("ZDK_BURSTLY_FS_CACHE_EVENT", "{\"status\":\"FAILURE\"}"),
                run(fn("burstly_startWithApplicationIds", "pub1", "banner1", ""), fn("burstly_fetchFullScreenAd")).get(2));
    }

    @Test
    public void fullScreenAdIsReadyThenDismissedOnBack() throws Exception {
        List<String> out = run(fn("burstly_startWithApplicationIds", "pub1", "banner1", "inter1"),
                fn("burstly_showFullScreenAdView"), "{\"back\": true}");
        assertEquals(Arrays.asList(event("ZDK_BURSTLY_FS_DISPLAY_EVENT", "{\"status\":\"READY\"}"),
                event("ZDK_BURSTLY_FS_DISPLAY_EVENT", "{\"status\":\"DISMISSED\"}")), out.subList(2, 4));
    }

    @Test
    public void showDialogReportsTheButtonPressed() throws Exception {
        List<String> out = run(fn("misc_initialize"), fn("misc_showDialog", "cb1", "Save?", "Keep your farm"),
                "{\"press\": \"OK\"}", fn("misc_showDialog", "cb2", "Quit?", "Leave now"), "{\"press\": \"CANCEL\"}");
        assertEquals(event("cb1", "{\"key\":\"OK\"}"), out.get(2));
        assertEquals(event("cb2", "{\"key\":\"CANCEL\"}"), out.get(4));
    }

    @Test
    public void afterLocalNotificationsInitializeATapOpensTheHostsActivity() throws Exception {
        LocalNotificationIntentService.mainActivityClassName = null;
        run(fn("localnotifications_initialize"));
        Application app = RuntimeEnvironment.getApplication();
        NotificationCenter.postNotification(app, android.R.drawable.star_on, "Crops", "ready", "ready",
                System.currentTimeMillis(), new int[]{NotificationCenter.SYSTEM_NOTIFICATION_CHANNEL}, 7, "{\"id\":7}");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7).contentIntent.send();
        Robolectric.buildIntentService(LocalNotificationIntentService.class, shadowOf(app).getNextStartedService())
                .handleIntent();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals("{\"id\":7}", opened.getStringExtra("userinfo"));
    }
}
