/*
 * Stand-in for the Facebook SDK's Session. Facebook's log-in pages cannot be reached here, so
 * opening signs in the local account (account.json) at once, with no UI. The token, its expiry
 * (60 days on) and its permissions are kept in SharedPreferences, so a restart restores them.
 * State changes reach the callbacks on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {

    private static final String PREFS = "com.facebook.stub.TokenCache";
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
    private static Session activeSession;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
    private SessionState state;

    /** A new session starts from the cached token, when there is one. */
    Session(Context context) {
        this.context = context.getApplicationContext();
        state = prefs().contains("token") ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    static Session getOrCreateActiveSession(Context context) {
        if (activeSession == null)
            activeSession = new Session(context);
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
            List<String> permissions, StatusCallback callback) {
        Session session = getOrCreateActiveSession(activity);
        session.addCallback(callback);
        session.open(permissions);
        return session;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null)
            callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** Signs the local account in, keeping a cached token and adding the asked permissions. */
    void open(List<String> permissions) {
        if (isOpened())
            return;
        setState(SessionState.OPENING);
        if (!prefs().contains("token"))
            prefs().edit()
                    .putString("token", "local-" + LocalGraph.getAccountId() + "-" + System.currentTimeMillis())
                    .putLong("expires", System.currentTimeMillis() + TOKEN_LIFETIME)
                    .commit();
        grant(permissions);
        setState(SessionState.OPENED);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        grant(request.permissions);
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    public void closeAndClearTokenInformation() {
        prefs().edit().clear().commit();
        setState(SessionState.CLOSED);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Signing in shows no activity, so no result belongs to the session.
        return false;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return prefs().getString("token", null);
    }

    public Date getExpirationDate() {
        return new Date(prefs().getLong("expires", 0));
    }

    public List<String> getPermissions() {
        String permissions = prefs().getString("permissions", "");
        return permissions.isEmpty() ? new ArrayList<String>()
                : new ArrayList<String>(Arrays.asList(permissions.split(",")));
    }

    /** Every permission asked for is granted, so none is declined. */
    public List<String> getDeclinedPermissions() {
        return Collections.emptyList();
    }

    /** Only a native log-in app hands back an authorization bundle; this one has none. */
    public Bundle getAuthorizationBundle() {
        return null;
    }

    private void grant(List<String> permissions) {
        Set<String> granted = new LinkedHashSet<String>(getPermissions());
        granted.addAll(permissions);
        prefs().edit().putString("permissions", TextUtils.join(",", granted)).commit();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void setState(final SessionState newState) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, null);
                }
            });
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            this.permissions = permissions;
        }

        /** The request code tags an activity result; granting here starts no activity. */
        public NewPermissionsRequest setRequestCode(int requestCode) {
            return this;
        }
    }
}
