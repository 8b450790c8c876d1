/*
 * Stand-in for the Facebook SDK's LoginButton: a Button showing "Log in" or "Log out". A click
 * opens the active session (signing the local account in) or closes it; a session whose token
 * was kept from an earlier run opens when the button is shown.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Its status callback only refreshes the label; the click listener opens or closes according to
 * the active session's state.
 */
public class LoginButton extends Button {

    private Fragment fragment;
    private List<String> readPermissions = Collections.emptyList();

    private final Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            updateText();
        }
    };

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateText();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Session session = Session.getActiveSession();
                if (session != null && session.isOpened())
                    session.closeAndClearTokenInformation();
                else
                    Session.openActiveSession((Activity) getContext(), fragment, true, readPermissions, callback);
            }
        });
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = Arrays.asList(permissions);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(callback);
            if (session.getState() == SessionState.CREATED_TOKEN_LOADED)
                Session.openActiveSession((Activity) getContext(), fragment, false, readPermissions, callback);
        }
        updateText();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Session.getActiveSession() != null)
            Session.getActiveSession().removeCallback(callback);
    }

    private void updateText() {
        Session session = Session.getActiveSession();
        setText(session != null && session.isOpened() ? "Log out" : "Log in");
    }
}
