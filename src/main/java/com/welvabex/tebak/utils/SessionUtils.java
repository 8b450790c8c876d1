/*
 * A static front to one lazily created SessionManager. Each accessor creates it on first use, so
 * calling initialize first is optional. isSFXEnable does not use the SessionManager; it reads
 * "prefSFX" from the default shared preferences and treats an unset value as true.
 */
package com.welvabex.tebak.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welvabex.tebak.manager.SessionManager;

public class SessionUtils {
    private static SessionManager session;

    public static boolean isInit() {
        return session != null;
    }

    /**
     * Calling this again replaces the existing SessionManager with a new one.
     */
    public static void initialize() {
        session = new SessionManager();
    }

    public static void putPreference(final String key, final Object value) {
        if (session == null)
            initialize();
        session.putPreference(key, value);
    }

    public static String getString(final String key) {
        if (session == null)
            initialize();
        return session.getString(key);
    }

    public static boolean getBoolean(final String key) {
        if (session == null)
            initialize();
        return session.getBoolean(key);
    }

    public static int getInt(final String key) {
        if (session == null)
            initialize();
        return session.getInt(key);
    }

    public static long getLong(final String key) {
        if (session == null)
            initialize();
        return session.getLong(key);
    }

    public static void clearData() {
        if (session == null)
            initialize();
        session.clearData();
    }

    public static boolean isFBLoggedIn() {
        if (session == null)
            initialize();
        return session.isFBLoggedIn();
    }

    /**
     * Reads the preference on each call, so a change in settings takes effect at once.
     */
    public static boolean isSFXEnable(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isOn = settings.getBoolean("prefSFX", true);
        return isOn;
    }

}
