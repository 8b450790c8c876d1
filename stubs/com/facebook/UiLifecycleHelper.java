/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper: ties the screen's status callback to the
 * active session (made on first use, from the cached token when there is one).
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;
    private Session session;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        session = Session.getOrCreateActiveSession(activity);
        session.addCallback(callback);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        session.removeCallback(callback);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** The stand-in dialogs answer in place, so no activity result carries a dialog's answer. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
    }
}
