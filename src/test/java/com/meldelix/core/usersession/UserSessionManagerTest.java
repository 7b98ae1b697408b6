/*
 * Checks that sessions stored by one UserSessionManager are read back by a second manager built on
 * the same Context. Bypassing the getInstance singleton this way simulates a process restart. It
 * also checks that a deletion is seen both after a reload and in the manager that made it.
 */
package com.meldelix.core.usersession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.meldelix.core.util.SocialUtil.SNID;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSessionManagerTest {

    /** A manager as a restarted process makes it, reading what the last one stored. */
    private static UserSessionManager restarted(Context context) throws Exception {
        // The constructor is private; reflection gives a new manager on each call, which loads
        // what was stored.
        Constructor<UserSessionManager> constructor = UserSessionManager.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        return constructor.newInstance(context);
    }

    @Test
    public void sessionsAreKeptAcrossARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserSessionManager manager = restarted(context);
        FacebookUserSession facebook = new FacebookUserSession("1001", "app1", "fb1001", "fbtoken", 5000L);
        // update replaces the token and expiry. The expiry shows as the string "7000" in mExpires
        // and, after reload, as 7000L in mAccessTokenExpires.
        facebook.update("fbtoken2", 7000L);
        assertEquals("7000", facebook.mExpires);
        AnonUserSession anonymous = new AnonUserSession("2001", "app1", "2001", "secret", "anontoken", "99");
        manager.addSession(SNID.Facebook, facebook);
        manager.addSession(SNID.Anonymous, anonymous);

        UserSessionManager again = restarted(context);
        // The reloaded sessions are new objects, so they are compared field by field.
        FacebookUserSession fb = (FacebookUserSession) again.getSession(SNID.Facebook);
        assertEquals("1001", fb.mZid);
        assertEquals("fb1001", fb.mUserId);
        assertEquals("fbtoken2", fb.mToken);
        assertEquals(7000L, fb.mAccessTokenExpires);
        assertEquals(SNID.Facebook, fb.mSnId);
        AnonUserSession anon = (AnonUserSession) again.getSession(SNID.Anonymous);
        assertEquals("secret", anon.mPassword);
        assertEquals("anontoken", anon.getDapiToken());
        assertEquals("2001", anon.getDapiUser());

        // Checked in storage through a third manager and in the manager that deleted it.
        again.deleteSession(SNID.Anonymous);
        assertFalse(restarted(context).hasSession(SNID.Anonymous));
        assertNull(again.getSession(SNID.Anonymous));
    }
}
