package com.welvabex.tebak;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are handed none (SessionManager,
 * BitmapUtils).
 */
public class TebakApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
