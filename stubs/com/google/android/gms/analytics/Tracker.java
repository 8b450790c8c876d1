/*
 * Stand-in for Google Analytics' Tracker: each hit, with the screen name set on the tracker, is
 * written to the log (tag "GAv4") instead of being sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void setSessionTimeout(long seconds) {
        fields.put("&sto", String.valueOf(seconds));
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        Log.i("GAv4", "hit :: " + all);
    }
}
