/*
 * Keeps one process-wide Google Analytics tracker in static fields and sends screen views and
 * click events through it. initialize must run before sendView or sendEvent, because both use
 * mTracker directly. isInit reports whether that has happened.
 */
package com.welvabex.tebak.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GAUtils {

    private static String appId = "UA-00000000-0";
    private static GoogleAnalytics mGoogleAnalytics;
    private static Tracker mTracker;

    /**
     * Repeat calls reuse the existing instance and tracker, but still reapply the 10-second local
     * dispatch period and the 300-second session timeout.
     */
    public static void initialize(final Context context) {
        GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(10);

        if (mGoogleAnalytics == null) {
            mGoogleAnalytics = GoogleAnalytics.getInstance(context);
        }

        if (mTracker == null) {
            mTracker = mGoogleAnalytics.newTracker(appId);
        }

        mTracker.setSessionTimeout(300);
    }

    public static boolean isInit() {
        return mTracker != null;
    }

    public static void sendView(String viewName) {
        mTracker.setScreenName(viewName);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Every event has category "user_actions" and action "click_actions". eventName becomes the
     * label and millis the value.
     */
    public static void sendEvent(String eventName, long millis) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("user_actions")
                .setAction("click_actions")
                .setLabel(eventName)
                .setValue(millis)
                .build());
    }
}
