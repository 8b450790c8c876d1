/*
 * Stand-in for the Facebook SDK's share dialog (FacebookDialog): the Facebook app cannot be had
 * here, so present() posts the Open Graph action with its images to the local Graph as the
 * shared post and shows what was shared in a plain dialog.
 */
package com.facebook.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.OpenGraphAction;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * The builder only gathers the action, preview property name and bitmaps; present() then posts and
 * shows everything at once.
 */
public class FacebookDialog {

    private final Activity activity;
    private final OpenGraphAction action;
    private final String previewPropertyName;
    private final List<Bitmap> images;

    private FacebookDialog(Activity activity, OpenGraphAction action, String previewPropertyName, List<Bitmap> images) {
        this.activity = activity;
        this.action = action;
        this.previewPropertyName = previewPropertyName;
        this.images = images;
    }

    public PendingCall present() {
        JSONArray sizes = new JSONArray();
        LinearLayout imageViews = new LinearLayout(activity);
        for (Bitmap image : images) {
            sizes.put(image.getWidth() + "x" + image.getHeight());
            ImageView imageView = new ImageView(activity);
            imageView.setImageBitmap(image);
            imageViews.addView(imageView);
        }
        // The image property gets "WxH" sizes rather than uploaded images, so a 640x480 bitmap
        // gives "640x480".
        action.setProperty("image", sizes);
        Bundle parameters = new Bundle();
        parameters.putString("action", action.getInnerJSONObject().toString());
        new Request(Session.getActiveSession(), "me/" + action.getProperty("type"), parameters, HttpMethod.POST).executeAsync();

        // previewPropertyName must name a property set to a GraphObject, which setProperty stored
        // as a JSONObject.
        JSONObject preview = (JSONObject) action.getProperty(previewPropertyName);
        new AlertDialog.Builder(activity)
                .setTitle(preview.optString("title"))
                .setMessage(preview.optString("description"))
                .setView(imageViews)
                .setPositiveButton("OK", null)
                .show();
        return new PendingCall();
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    /** A share in progress, whose result would come back through an activity result. */
    public static class PendingCall {
    }

    public static class OpenGraphActionDialogBuilder {
        private final Activity activity;
        private final OpenGraphAction action;
        private final String previewPropertyName;
        private List<Bitmap> images = Collections.emptyList();

        public OpenGraphActionDialogBuilder(Activity activity, OpenGraphAction action, String previewPropertyName) {
            this.activity = activity;
            this.action = action;
            this.previewPropertyName = previewPropertyName;
        }

        public OpenGraphActionDialogBuilder setImageAttachmentsForAction(List<Bitmap> bitmaps, boolean isUserGenerated) {
            images = bitmaps;
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(activity, action, previewPropertyName, images);
        }
    }
}
