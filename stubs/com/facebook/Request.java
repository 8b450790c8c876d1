/*
 * Stand-in for the Facebook SDK's Request: Facebook's Graph server cannot be reached here, so
 * requests are answered by the in-memory LocalGraph.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every factory ends in the five-argument constructor, which copies the parameters and defaults
 * the method to GET; both execute calls pass path, parameters and method to LocalGraph.
 */
public class Request {

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath) {
        this(session, graphPath, null, null, null);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(session, graphPath, parameters, httpMethod, null);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, null, new Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphUser user = null;
                if (response.getError() == null) {
                    user = GraphObject.Factory.create(GraphUser.class);
                    try {
                        // Only id and name are copied, where the SDK's GraphUser keeps every
                        // field; a missing one throws FacebookException from the callback.
                        JSONObject json = new JSONObject(response.getRawResponse());
                        user.setProperty("id", json.getString("id"));
                        user.setProperty("name", json.getString("name"));
                    } catch (JSONException e) {
                        throw new FacebookException(e.getMessage());
                    }
                }
                callback.onCompleted(user, response);
            }
        });
    }

    public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
        return new Request(session, graphPath, null, null, callback);
    }

    public static Request newPostOpenGraphObjectRequest(Session session, OpenGraphObject object, Callback callback) {
        return withJson(session, "me/objects/" + object.getProperty("type"), "object", object, callback);
    }

    public static Request newUpdateOpenGraphObjectRequest(Session session, OpenGraphObject object, Callback callback) {
        return withJson(session, String.valueOf(object.getProperty("id")), "object", object, callback);
    }

    public static Request newPostOpenGraphActionRequest(Session session, OpenGraphAction action, Callback callback) {
        return withJson(session, "me/" + action.getProperty("type"), "action", action, callback);
    }

    public static Request newUploadStagingResourceWithImageRequest(Session session, Bitmap image, Callback callback) {
        Bundle parameters = new Bundle();
        parameters.putParcelable("file", image);
        return new Request(session, "me/staging_resources", parameters, HttpMethod.POST, callback);
    }

    private static Request withJson(Session session, String graphPath, String name, GraphObject object, Callback callback) {
        Bundle parameters = new Bundle();
        parameters.putString(name, object.getInnerJSONObject().toString());
        return new Request(session, graphPath, parameters, HttpMethod.POST, callback);
    }

    public Response executeAndWait() {
        return LocalGraph.answer(session, graphPath, parameters, httpMethod);
    }

    /** Answers on the main thread, where the callback then runs. */
    public void executeAsync() {
        // Unlike the SDK, which sends requests off the main thread, LocalGraph is queried on the
        // main thread itself.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Response response = executeAndWait();
                if (callback != null)
                    callback.onCompleted(response);
            }
        });
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
