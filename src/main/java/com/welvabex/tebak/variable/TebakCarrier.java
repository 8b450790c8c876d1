/*
 * Holds placeholder configuration constants and the callbacks an implementer supplies: notices
 * keyed by a tag when a request starts and when its Response arrives, plus a Handler.
 */
package com.welvabex.tebak.variable;

import android.os.Handler;

import com.facebook.Response;

public interface TebakCarrier {

	String FB_ID = "YOUR_FACEBOOK_APP_ID";

	String GOOGLE_PROJECTID = "YOUR_GOOGLE_ANALYTICS_ID";

	String PUSHWOOSH_ID = "YOUR_PUSHWOOSH_APP_ID";

	String TEBAK_ICON_URL = "https://quiz-app.example/resource/image/icon_tebak.png";

	void onRequestStart(String tag);

	void onRequestResponse(String tag, Response response);

	Handler getHandler();
}
