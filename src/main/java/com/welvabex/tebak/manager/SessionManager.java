package com.welvabex.tebak.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvabex.tebak.TebakApplication;

/**
 * The player's session values, kept in SharedPreferences so they survive a restart.
 */
public class SessionManager {

	private static final String PREF_NAME = "com.welvabex.tebak.SESSION";

	private SharedPreferences getPreferences() {
		return TebakApplication.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Booleans, integers and longs keep their type; any other value is stored as its text.
	 */
	public void putPreference(String key, Object value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else
			editor.putString(key, String.valueOf(value));
		editor.commit();
	}

	/**
	 * Returns null for a key that was never put.
	 */
	public String getString(String key) {
		return getPreferences().getString(key, null);
	}

	public boolean getBoolean(String key) {
		return getPreferences().getBoolean(key, false);
	}

	public int getInt(String key) {
		return getPreferences().getInt(key, 0);
	}

	public long getLong(String key) {
		return getPreferences().getLong(key, 0);
	}

	public void clearData() {
		getPreferences().edit().clear().commit();
	}

	public boolean isFBLoggedIn() {
		return getBoolean("LoggedInFB");
	}
}
