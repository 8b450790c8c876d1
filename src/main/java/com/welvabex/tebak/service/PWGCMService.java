/*
 * Extends the push intent service so that registration, unregistration and each incoming message
 * are first handled by the superclass and then logged at info level, with the registration id or
 * the message extras.
 */
package com.welvabex.tebak.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.arellomobile.android.push.PushGCMIntentService;

public class PWGCMService extends PushGCMIntentService {

	private static final String TAG = "PWGCMService";

	@Override
	protected void onRegistered(Context context, String registrationId) {
		super.onRegistered(context, registrationId);
		
		Log.i(TAG, "onRegistered :: " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		super.onUnregistered(context, registrationId);

		Log.i(TAG, "onUnregistered :: " + registrationId);
	}

	public PWGCMService() {
		super();
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);
		
		Log.i(TAG, "onMessage :: " + intent.getExtras().toString());
	}
}
