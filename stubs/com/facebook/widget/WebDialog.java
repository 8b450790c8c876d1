/*
 * Stand-in for the Facebook SDK's WebDialog: Facebook's requests page cannot be reached here, so
 * the requests dialog lists the local account's friends to pick. Sending answers with "request"
 * and "to[0]", "to[1]"...; cancelling answers with an error.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The builder fetches me/friends synchronously at build time and reads each friend's name and id
 * from that answer's data array.
 */
public class WebDialog {

    private final AlertDialog dialog;

    private WebDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class RequestsDialogBuilder {
        private static int lastRequestId = 500000;

        private final Context context;
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
            this.session = session;
            this.parameters = parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            if (session == null || !session.isOpened())
                throw new FacebookException("Attempted to use a Session that was not open.");
            final JSONArray friends;
            try {
                friends = new JSONObject(new Request(session, "me/friends").executeAndWait().getRawResponse()).getJSONArray("data");
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
            final String[] names = new String[friends.length()];
            final boolean[] picked = new boolean[friends.length()];
            for (int i = 0; i < names.length; i++)
                names[i] = friends.optJSONObject(i).optString("name");
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(parameters.getString("message"))
                    .setMultiChoiceItems(names, picked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            picked[which] = isChecked;
                        }
                    })
                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle values = new Bundle();
                            // Request ids count up from 500001 within the process and are shared
                            // by all builders, unlike the ids Facebook assigns.
                            values.putString("request", String.valueOf(++lastRequestId));
                            int to = 0;
                            for (int i = 0; i < picked.length; i++)
                                if (picked[i])
                                    values.putString("to[" + to++ + "]", friends.optJSONObject(i).optString("id"));
                            // The listener must be set before either button is pressed.
                            listener.onComplete(values, null);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onComplete(null, new FacebookException("User canceled the request."));
                        }
                    })
                    .create();
            return new WebDialog(dialog);
        }
    }
}
