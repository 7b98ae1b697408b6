/*
 * Exercises MiSocial against the game server: sign-in on SNID.Facebook and SNID.Anonymous, friend
 * lists and the cache, request and feed dialogs, the neighbor life cycle across several users, and
 * error codes. Before each test, MiSocial's and Cache's static singletons are cleared by
 * reflection and any stored Facebook session is deleted before MiSocial.initialize. A sign-in is
 * played by taking the activity's pending startActivityForResult and handing its request code to
 * authorizeCallback, with facebook.user naming the user. Dialogs are found by polling for the
 * latest AlertDialog and clicking a button; results are awaited through TestServer.Result.
 */
package com.meldelix.sdk.misocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;

import com.meldelix.TestServer;
import com.meldelix.TestServer.Result;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SNID;

import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MiSocialTest {
    private GameServer mServer;
    private Context mContext;
    private Activity mActivity;
    private UserSessionManager mSessions;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(null);
        mContext = RuntimeEnvironment.getApplication();
        // A resumed activity is needed because sign-in starts a screen from it and the request and
        // feed tests show dialogs on it.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mSessions = UserSessionManager.getInstance(mContext);
        // The session manager is not cleared like the other singletons, so a Facebook session left
        // by an earlier test is removed here.
        mSessions.deleteSession(SNID.Facebook);
        set(MiSocial.class, "sMiSocialInstance", null);
        set(Cache.class, "sCache", null);
        MiSocial.initialize(mContext, "app1");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Sets a private static field and returns its old value; the tests use it to clear singletons
     * before they are set up again.
     */
    private static Object set(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /** Signs in as this Facebook user, playing the sign-in screen's result. */
    private Result<String> connect(String fbUser, int resultCode) throws Exception {
        System.setProperty("facebook.user", fbUser);
        Result<String> r = new Result<>();
        MiSocial.connectToSN(mActivity, SNID.Facebook, "fbapp", r);
        // connectToSN must have started an activity for a result, or this lookup returns null and
        // the line fails. Its request code goes back with the chosen result code as that screen's
        // reply.
        MiSocial.authorizeCallback(shadowOf(mActivity).getNextStartedActivityForResult().requestCode, resultCode, new Intent());
        return r.get();
    }

    /**
     * Waiting for the disconnect leaves no session before the next connect signs in as the new
     * user.
     */
    private void switchTo(String fbUser) throws Exception {
        Result<Integer> out = new Result<>();
        MiSocial.disconnectFromSN(SNID.Facebook, out);
        out.get();
        connect(fbUser, Activity.RESULT_OK);
    }

    /** Waits for the dialog, then presses its button. */
    private static void press(int button) throws Exception {
        // Polls up to 200 times at 20 ms, about four seconds, idling the looper each time in case
        // the dialog is shown from a looper task. If it never shows, the cast or click below
        // fails.
        for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs work posted by the click before the caller waits for the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONArray ids(String... ids) {
        return new JSONArray(Arrays.asList(ids));
    }

    private static List<String> zids(List<Friend> friends) {
        List<String> out = new ArrayList<>();
        for (Friend f : friends) {
            // A friend without a zid is listed by network id, so fb1003 appears as "fb1003".
            out.add(f.mZid == null ? f.mSNUID : f.mZid);
        }
        return out;
    }

    private interface Call<T> {
        void call(Result<T> r);
    }

    /**
     * Wraps a call that takes a listener and blocks for its result. Callers type the lambda
     * parameter as Result<T> where T cannot otherwise be inferred.
     */
    private static <T> Result<T> call(Call<T> c) throws Exception {
        Result<T> r = new Result<>();
        c.call(r);
        return r.get();
    }

    @Test
    public void connectToFacebookStoresTheSessionAndTokenUpdatesReachIt() throws Exception {
        // Signing in again as the same user keeps the same session object and replaces only its
        // token.
        assertEquals("1002", connect("fb1002", Activity.RESULT_OK).value);
        FacebookUserSession session = (FacebookUserSession) mSessions.getSession(SNID.Facebook);
        assertEquals("1002", session.mZid);
        assertEquals("fb1002", session.mUserId);
        String firstToken = session.mToken;
        assertEquals("1002", connect("fb1002", Activity.RESULT_OK).value);
        assertSame(session, mSessions.getSession(SNID.Facebook));
        assertNotEquals(firstToken, session.mToken);
    }

    @Test
    public void connectAnonymouslyKeepsOneZidPerInstall() throws Exception {
        // Two anonymous connects yield the same zid, and neither stores a session in the manager.
        Result<String> first = call(r -> MiSocial.connectToSN(mActivity, SNID.Anonymous, "app1", r));
        assertEquals(first.value, call((Result<String> r) -> MiSocial.connectToSN(mActivity, SNID.Anonymous, "app1", r)).value);
        assertFalse(mSessions.hasSession(SNID.Anonymous));
    }

    @Test
    public void disconnectDropsTheSession() throws Exception {
        connect("fb1001", Activity.RESULT_OK);
        call((Result<Integer> r) -> MiSocial.disconnectFromSN(SNID.Facebook, r));
        assertFalse(mSessions.hasSession(SNID.Facebook));
        // After disconnecting, a friends call reports error 411 through the listener rather than
        // throwing.
        assertEquals(411, call((Result<ArrayList<Friend>> r) -> MiSocial.getFriendsOnSN(SNID.Facebook, 0, 5, r)).errorCode);
    }

    @Test
    public void friendCallsPageAndTheCacheHoldsTheLastPage() throws Exception {
        connect("fb1001", Activity.RESULT_OK);
        call((Result<String> r) -> MiSocial.getZidOnSN(SNID.Facebook, "fb1003", r));
        // Page 0 of size 2 gives 1002 and 1003. App-using friends are 1003 alone; non-app-using
        // friends are 1002 and 1004.
        assertEquals(Arrays.asList("1002", "1003"), zids(call((Result<ArrayList<Friend>> r) -> MiSocial.getFriendsOnSN(SNID.Facebook, 0, 2, r)).value));
        assertEquals(Arrays.asList("1003"), zids(call((Result<ArrayList<Friend>> r) -> MiSocial.getAppUsingFriendsOnSN(SNID.Facebook, 0, 5, r)).value));
        ArrayList<Friend> last = call((Result<ArrayList<Friend>> r) -> MiSocial.getNonAppUsingFriendsOnSN(SNID.Facebook, 0, 5, r)).value;
        assertEquals(Arrays.asList("1002", "1004"), zids(last));
        // The cache holds the list object from the last friends call under the network's ordinal,
        // so it is the same instance as last.
        Field lists = Cache.class.getDeclaredField("mFriendsLists");
        lists.setAccessible(true);
        assertSame(last, ((SparseArray<?>) lists.get(Cache.getSharedInstance(mContext))).get(SNID.Facebook.ordinal()));
    }

    @Test
    public void getZidOnSNMapsANetworkId() throws Exception {
        assertEquals("1004", call((Result<String> r) -> MiSocial.getZidOnSN(SNID.Facebook, "fb1004", r)).value);
    }

    @Test
    public void requestDialogsRecordTheirRecipients() throws Exception {
        connect("fb1001", Activity.RESULT_OK);
        long before = System.currentTimeMillis();
        Bundle suggested = new Bundle();
        suggested.putBoolean(MiSocial.USE_SUGGESTED_FRIENDS, true);
        for (Bundle args : new Bundle[] {null, suggested}) {
            Result<HashMap<String, ArrayList<Friend>>> r = new Result<>();
            // The first round sends to 1002 and 1004 with no extra arguments, the second to 1003
            // and 1004 with USE_SUGGESTED_FRIENDS set. Each round waits for the dialog and
            // confirms it.
            MiSocial.sendRequestToFriends(mActivity, SNID.Facebook, ids(args == null ? "1002" : "1003", "1004"), "Come play", "An invite", args, r);
            press(AlertDialog.BUTTON_POSITIVE);
            HashMap<String, ArrayList<Friend>> sent = r.get().value;
            // Recipients come back in a map with one entry, whose list keeps the order the ids
            // were given.
            assertEquals(1, sent.size());
            assertEquals(Arrays.asList(args == null ? "1002" : "1003", "1004"), zids(sent.values().iterator().next()));
        }
        // The flag is taken out of the Bundle passed in, so the caller's Bundle changes.
        assertFalse(suggested.containsKey(MiSocial.USE_SUGGESTED_FRIENDS));
        // 1002, 1003 and 1004 each got a request, 1004 twice, giving three friends. A since-time
        // just after now finds none, so recorded times do not lie in the future.
        assertEquals(3, MiSocial.getFriendsWithRecentlySentRequestsOnSN(SNID.Facebook).size());
        assertEquals(0, MiSocial.getFriendsWithRecentlySentRequestsOnSN(SNID.Facebook, System.currentTimeMillis() + 1).size());
        // Invite times are in milliseconds, at or after the test started; a friend never invited
        // gives -1.
        assertTrue(MiSocial.lastInviteDateForFriend(SNID.Facebook, "fb1003") >= before);
        assertEquals(-1, MiSocial.lastInviteDateForFriend(SNID.Facebook, "fb1005"));
    }

    @Test
    public void publishFeedOnOwnWallAndOnAFriendsWall() throws Exception {
        connect("fb1001", Activity.RESULT_OK);
        Bundle args = new Bundle();
        args.putString("actions", "[{\"name\":\"Play\"}]");
        Result<ArrayList<Friend>> own = new Result<>();
        // With an empty target map, the feed reports no friends.
        MiSocial.publishFeedOnSN(mActivity, SNID.Facebook, "A farm", "Level 5", "Ann got there", new HashMap<>(), args, own);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, own.get().value.size());
        Result<ArrayList<Friend>> toFriend = new Result<>();
        // Targeting zid 1003 reports that friend with only a network id, so zids() gives fb1003.
        MiSocial.publishFeedOnSN(mActivity, SNID.Facebook, "1003", "A gift", "For you", "Ann sent a gift", null, toFriend);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("fb1003"), zids(toFriend.get().value));
    }

    @Test
    public void neighborsAreInvitedConfirmedDeniedAndDeleted() throws Exception {
        connect("fb1001", Activity.RESULT_OK);
        Cache cache = Cache.getSharedInstance(mContext);
        // User 1001 invites 1002 and 1003. The cache marks them as neighbors at once, and the sent
        // invites list both.
        assertEquals(Arrays.asList("1002", "1003"), zids(call((Result<ArrayList<Friend>> r) -> MiSocial.addNeighbors(SNID.Facebook, ids("1002", "1003"), r)).value));
        assertTrue(cache.isNeighbor(SNID.Facebook, "1003"));
        assertEquals(Arrays.asList("1002", "1003"), zids(call((Result<ArrayList<Friend>> r) -> MiSocial.getSentNeighborInvites(SNID.Facebook, r)).value));
        // The Cache is shared across the switch. 1002 sees 1001's invite pending, confirms it, and
        // then lists 1001 as a neighbor.
        switchTo("fb1002");
        assertEquals(Arrays.asList("1001"), zids(call((Result<ArrayList<Friend>> r) -> MiSocial.getPendingNeighborInvites(SNID.Facebook, r)).value));
        assertEquals(Arrays.asList("1001"), zids(call((Result<ArrayList<Friend>> r) -> MiSocial.confirmNeighbors(SNID.Facebook, ids("1001"), r)).value));
        assertTrue(cache.isNeighbor(SNID.Facebook, "1001"));
        assertEquals(Arrays.asList("1001"), zids(call((Result<ArrayList<Friend>> r) -> MiSocial.getNeighbors(SNID.Facebook, false, r)).value));
        assertTrue(call((Result<Boolean> r) -> MiSocial.isNeighbor(SNID.Facebook, "1001", r)).value);
        // 1003 denies the invite, which clears 1001 from the cache and empties 1003's pending
        // list. 1002 then deletes 1001, after which isNeighbor reports false.
        switchTo("fb1003");
        assertEquals(Arrays.asList("1001"), zids(call((Result<ArrayList<Friend>> r) -> MiSocial.denyNeighbors(SNID.Facebook, ids("1001"), r)).value));
        assertFalse(cache.isNeighbor(SNID.Facebook, "1001"));
        assertEquals(0, call((Result<ArrayList<Friend>> r) -> MiSocial.getPendingNeighborInvites(SNID.Facebook, r)).value.size());
        switchTo("fb1002");
        assertEquals(Arrays.asList("1001"), zids(call((Result<ArrayList<Friend>> r) -> MiSocial.deleteNeighbors(SNID.Facebook, ids("1001"), r)).value));
        assertFalse(call((Result<Boolean> r) -> MiSocial.isNeighbor(SNID.Facebook, "1001", r)).value);
    }

    @Test
    public void cacheNeighborsComeBackInANewProcess() throws Exception {
        Cache cache = Cache.getSharedInstance(mContext);
        // Neighbors are kept per network, and writeStore persists them. A new Cache has none until
        // initNeighbors reads them back.
        cache.setNeighbors(SNID.Facebook, new ArrayList<>(Arrays.asList("1002", "1003", "1004")));
        cache.setNeighbors(SNID.Anonymous, new ArrayList<>(Arrays.asList("2001")));
        cache.removeNeighbors(SNID.Facebook, new ArrayList<>(Arrays.asList("1003")));
        assertFalse(cache.isNeighbor(SNID.Facebook, "1003"));
        assertTrue(cache.isNeighbor(SNID.Facebook, "1004"));
        cache.writeStore();
        set(Cache.class, "sCache", null);
        Cache restarted = Cache.getSharedInstance(mContext);
        assertNull(restarted.getNeighborsOnNetwork(SNID.Facebook));
        restarted.initNeighbors();
        // After the reload, the Facebook list is expected as 1004 then 1002, not in the order it
        // was set.
        assertEquals(Arrays.asList("1004", "1002"), restarted.getNeighborsOnNetwork(SNID.Facebook));
        assertEquals(Arrays.asList("2001"), restarted.getNeighborsOnNetwork(SNID.Anonymous));
    }

    @Test
    public void missingListenerEmptyIdsAndNoConnectionAreRefused() throws Exception {
        // A missing listener and an empty id list for addNeighbors throw at once, but
        // deleteNeighbors with no ids reports 403 through the listener.
        try {
            MiSocial.getFriendsOnSN(SNID.Facebook, 0, 5, null);
            fail("no listener accepted");
        } catch (InvalidParameterException expected) {
        }
        try {
            MiSocial.addNeighbors(SNID.Facebook, ids(), new Result<>());
            fail("empty id list accepted");
        } catch (InvalidParameterException expected) {
        }
        assertEquals(403, call((Result<ArrayList<Friend>> r) -> MiSocial.deleteNeighbors(SNID.Facebook, ids(), r)).errorCode);
        // With no signed-in session, these calls report error 411 through the listener.
        assertEquals(411, call((Result<ArrayList<Friend>> r) -> MiSocial.getAppUsingFriendsOnSN(SNID.Facebook, 0, 5, r)).errorCode);
        assertEquals(411, call((Result<ArrayList<Friend>> r) -> MiSocial.addNeighbors(SNID.Facebook, ids("1002"), r)).errorCode);
        assertEquals(411, call((Result<ArrayList<Friend>> r) -> MiSocial.publishFeedOnSN(mActivity, SNID.Facebook, "1002", "A", "B", "C", null, r)).errorCode);
    }

    @Test
    public void cancelledSignInAndDialogsReportErrorsAndRecordNothing() throws Exception {
        // A cancelled sign-in gives error 405 and stores no session.
        assertEquals(405, connect("fb1001", Activity.RESULT_CANCELED).errorCode);
        assertFalse(mSessions.hasSession(SNID.Facebook));
        connect("fb1001", Activity.RESULT_OK);
        Result<HashMap<String, ArrayList<Friend>>> request = new Result<>();
        MiSocial.sendRequestToFriends(mActivity, SNID.Facebook, ids("1002"), "Come play", "An invite", null, request);
        // Pressing the negative button gives error 418. No record is made, so the recent-request
        // getter returns null rather than an empty list.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(418, request.get().errorCode);
        assertNull(MiSocial.getFriendsWithRecentlySentRequestsOnSN(SNID.Facebook));
        Result<ArrayList<Friend>> unmapped = new Result<>();
        // Zid 999 cannot be mapped to a network id, and error 419 arrives without any dialog being
        // pressed.
        MiSocial.publishFeedOnSN(mActivity, SNID.Facebook, "999", "A", "B", "C", null, unmapped);
        assertEquals(419, unmapped.get().errorCode);
    }
}
