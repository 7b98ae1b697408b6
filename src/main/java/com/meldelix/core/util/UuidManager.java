package com.meldelix.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One id for this install, made on first use and kept in a private preferences file.
 */
public final class UuidManager {
    private static final String PREFERENCES_FILE_NAME = "uuid_pref";
    private static final String UUID_KEY = "uuid";

    private UuidManager() {
    }

    public static synchronized String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(UUID_KEY, uuid).commit();
        }
        return uuid;
    }
}
