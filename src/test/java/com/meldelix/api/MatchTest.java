/*
 * Tests the Match API against a game server started per test, with a SNID.Facebook session for
 * user 1001 added before the shared Match instance is fetched. Results arrive through
 * TestServer.Result listeners, whose get() blocks up to ten seconds. One test replaces server
 * actions in mServer.mActions to feed malformed replies, then stops the server to check that a
 * connection failure still reaches the listener.
 */
package com.meldelix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.meldelix.TestServer;
import com.meldelix.TestServer.Result;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil.SNID;

import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MatchTest {
    private GameServer mServer;
    private Match mMatch;

    @Before
    public void setUp() throws Exception {
        // Each test starts its own server, and tearDown stops it.
        mServer = TestServer.start(null);
        Context context = RuntimeEnvironment.getApplication();
        // Calls for SNID.Facebook need this session. SNID.Anonymous has none, which
        // badArgumentsAndMissingSessionThrow relies on.
        UserSessionManager.getInstance(context).addSession(SNID.Facebook,
                new FacebookUserSession("1001", "app1", "fb1001", "token1", 3600L));
        mMatch = Match.getSharedInstance(context);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Asks for up to count recommendations with the remaining options at zero, false or empty, and
     * blocks until the listener is called.
     */
    private Result<JSONArray> recommend(String zid, int count) throws Exception {
        Result<JSONArray> result = new Result<>();
        mMatch.recommendFriends(zid, SNID.Facebook, "app1", "age", count, 0, 0, "{}", false, null,
                false, false, false, 0, 0, false, result);
        return result.get();
    }

    @Test
    public void recommendsUsersWhoAreNotYetFriends() throws Exception {
        // With count 2 exactly two users come back, 1005 first and fb1006 second, checked by zid
        // and by network id.
        JSONArray friends = recommend("1001", 2).value;
        assertEquals(2, friends.length());
        assertEquals("1005", friends.getJSONObject(0).getString(Match.FIELD_ZID));
        assertEquals("fb1006", friends.getJSONObject(1).getString(Match.FIELD_SNUID));
    }

    @Test
    public void setOptedInIsReadBackByIsOptedIn() throws Exception {
        // Setting true and then false shows the read follows each write rather than a default.
        for (boolean optedIn : new boolean[] {true, false}) {
            Result<JSONObject> set = new Result<>();
            mMatch.setOptedIn("1002", SNID.Facebook, "app1", optedIn, set);
            assertEquals(optedIn, set.get().value.getBoolean("optedIn"));
            Result<JSONArray> read = new Result<>();
            mMatch.isOptedIn("1002", SNID.Facebook, "app1", read);
            assertEquals(optedIn, read.get().value.getJSONObject(0).getBoolean("optedIn"));
        }
    }

    @Test
    public void failureResultsAndNullDataReachTheListener() throws Exception {
        Result<JSONArray> unknownUser = recommend("999", 2);
        // An unknown zid makes the server report failure, which reaches the listener as error 421.
        assertEquals(421, unknownUser.errorCode);

        // For both a null data field and [false], the listener still fires, with a null value and
        // errorCode left at 0.
        for (Object data : new Object[] {null, java.util.List.of(false)}) {
            mServer.mActions.put("Match.setOptedIn", c -> data);
            Result<JSONObject> set = new Result<>();
            mMatch.setOptedIn("1002", SNID.Facebook, "app1", true, set);
            assertNull(set.get().value);
            assertEquals(0, set.errorCode);
        }
        // A string where an array is expected also yields error 421.
        mServer.mActions.put("Match.isOptedIn", c -> "not an array");
        Result<JSONArray> read = new Result<>();
        mMatch.isOptedIn("1002", SNID.Facebook, "app1", read);
        assertEquals(421, read.get().errorCode);

        mServer.stop();
        // Only the presence of an error message is asserted once the server is down.
        assertTrue(recommend("1001", 2).errorMessage != null);
    }

    @Test
    public void badArgumentsAndMissingSessionThrow() {
        try {
            mMatch.isOptedIn("1002", SNID.Facebook, "app1", null);
            fail("null listener accepted");
        } catch (InvalidParameterException expected) {
        }
        try {
            mMatch.setOptedIn(null, SNID.Facebook, "app1", true, new Result<>());
            fail("null zid accepted");
        } catch (InvalidParameterException expected) {
        }
        try {
            mMatch.isOptedIn("1002", SNID.Anonymous, "app1", new Result<>());
            fail("call without a session accepted");
        } catch (InvalidParameterException expected) {
        }
    }
}
