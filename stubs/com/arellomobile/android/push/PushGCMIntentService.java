/*
 * Stand-in for the push library's GCM service (no registry here serves it): routes the GCM
 * registration and receive intents to the three callbacks that a subclass overrides.
 */
package com.arellomobile.android.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class PushGCMIntentService extends IntentService {

    public PushGCMIntentService() {
        super("PushGCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            // An unregistration names the id that is gone under "unregistered".
            if (intent.hasExtra("unregistered"))
                onUnregistered(this, intent.getStringExtra("unregistered"));
            else
                onRegistered(this, intent.getStringExtra("registration_id"));
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onMessage(this, intent);
        }
    }

    protected void onRegistered(Context context, String registrationId) {
    }

    protected void onUnregistered(Context context, String registrationId) {
    }

    protected void onMessage(Context context, Intent intent) {
    }
}
