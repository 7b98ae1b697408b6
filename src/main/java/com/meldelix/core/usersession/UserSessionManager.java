/*
 * Keeps one process-wide map of sessions keyed by SNID name, mirrored in a private
 * SharedPreferences file. The first getInstance call builds the manager and reloads every stored
 * session into memory; later calls return that same instance and ignore their context. addSession
 * and deleteSession write the preferences file first and then update the map, so the map changes
 * even when the commit fails, and their return value reports only the commit result.
 */
package com.meldelix.core.usersession;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.Map;
import java.util.TreeMap;

public class UserSessionManager {
    private static final String TAG = UserSessionManager.class.getSimpleName();
    private static final String PERFERENCES_FILE_NAME = "sessions_pref";
    private static UserSessionManager mUserSessionManager = null;
    private final Context mContext;
    /**
     * Keyed by SNID.toString(), the same string used as the preferences key, so restore can put
     * entries back under exactly the key it reads from disk.
     */
    private final Map<String, UserSession> mSessions;

    private UserSessionManager(Context context) {
        mContext = context;
        mSessions = new TreeMap<String, UserSession>();
        restore();
    }

    public static synchronized UserSessionManager getInstance(Context context) {
        if (mUserSessionManager == null) {
            mUserSessionManager = new UserSessionManager(context);
        }
        return mUserSessionManager;
    }

    public boolean addSession(SocialUtil.SNID snid, UserSession session) {
        boolean stored = save(snid, session);
        // A second session for the same SNID replaces the first, both in memory and in the
        // preferences file.
        mSessions.put(snid.toString(), session);
        return stored;
    }

    public boolean deleteSession(SocialUtil.SNID snid) {
        boolean deleted = delete(snid);
        mSessions.remove(snid.toString());
        return deleted;
    }

    public UserSession getSession(SocialUtil.SNID snid) {
        return mSessions.get(snid.toString());
    }

    public boolean hasSession(SocialUtil.SNID snid) {
        // Same lookup as getSession, reduced to whether an entry exists.
        return mSessions.get(snid.toString()) != null;
    }

    private boolean save(SocialUtil.SNID snid, UserSession session) {
        SharedPreferences prefs = mContext.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(snid.toString(), session.serialize());
        // commit writes synchronously and returns false if the write fails.
        return editor.commit();
    }

    private boolean delete(SocialUtil.SNID snid) {
        SharedPreferences prefs = mContext.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(snid.toString());
        return editor.commit();
    }

    /**
     * Every stored value is cast to String. Keys that getSNID maps to neither Facebook nor
     * Anonymous are logged and skipped, and so is a session whose JSON failed to parse, which its
     * constructor leaves with no mSnId.
     */
    private void restore() {
        SharedPreferences pref = mContext.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        Map<String, ?> prefMap = pref.getAll();
        for (String key : prefMap.keySet()) {
            UserSession userSession = null;
            // The stored key is turned back into an SNID to choose which subclass parses the
            // stored JSON.
            switch (SocialUtil.SNID.getSNID(key)) {
                case Facebook:
                    userSession = new FacebookUserSession((String) prefMap.get(key));
                    break;
                case Anonymous:
                    userSession = new AnonUserSession((String) prefMap.get(key));
                    break;
                default:
                    Log.e(TAG, "Couldn't restore session from disk for snid: " + key);
                    break;
            }
            if (userSession != null && userSession.mSnId != null) {
                mSessions.put(key, userSession);
            }
        }
    }

    private static String getSessionNative(Context context, SocialUtil.SNID snid) {
        // Returns the JSON of the in-memory session, the same text that save writes to the
        // preferences file.
        return UserSessionManager.getInstance(context).getSession(snid).serialize();
    }
}
