/*
 * Stand-in for Facebook's Graph server, which cannot be reached here: a small in-memory Graph
 * that holds the local account and its friends (account.json), the game's scores, the Open Graph
 * objects and actions that the account posts, and staged images. It answers with the JSON the
 * game reads, and with a FacebookRequestError where the Graph would refuse.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocalGraph {

    private static JSONObject account;
    private static final Map<String, String> names = new LinkedHashMap<String, String>();
    private static final Map<String, Integer> scores = new HashMap<String, Integer>();
    private static final Map<String, JSONObject> objects = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, JSONObject> actions = new LinkedHashMap<String, JSONObject>();
    private static int lastId = 200000;

    static synchronized String getAccountId() {
        return account().optString("id");
    }

    private static JSONObject account() {
        if (account != null)
            return account;
        try {
            InputStream in = LocalGraph.class.getResourceAsStream("account.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            in.close();
            account = new JSONObject(out.toString("UTF-8"));
            names.put(account.getString("id"), account.getString("name"));
            JSONArray friends = account.getJSONArray("friends");
            for (int i = 0; i < friends.length(); i++) {
                JSONObject friend = friends.getJSONObject(i);
                names.put(friend.getString("id"), friend.getString("name"));
                if (friend.has("score"))
                    scores.put(friend.getString("id"), friend.getInt("score"));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("account.json", e);
        }
        return account;
    }

    static synchronized Response answer(Session session, String graphPath, Bundle params, HttpMethod method) {
        if (session == null || !session.isOpened())
            return error(190, "An active access token must be used to query information about the current user.");
        String me = getAccountId();
        String[] path = graphPath.replaceFirst("^/", "").split("\\?")[0].split("/");
        String id = path[0].equals("me") ? me : path[0];
        try {
            if (path.length == 1)
                return node(id, params, method, me);
            if (path.length == 2 && path[1].equals("scores"))
                return scores(id, params, method, me);
            // Every known user's picture is a silhouette with an empty url in this stub, unlike
            // the real Graph, which returns the user's own picture address.
            if (path.length == 2 && path[1].equals("picture") && names.containsKey(id))
                return ok(new JSONObject().put("data", new JSONObject().put("url", "").put("is_silhouette", true)));
            if (id.equals(me) && path.length == 2 && path[1].equals("friends")) {
                JSONArray friends = new JSONArray();
                for (String friend : names.keySet())
                    if (!friend.equals(me))
                        friends.put(new JSONObject().put("id", friend).put("name", names.get(friend)));
                return ok(new JSONObject().put("data", friends));
            }
            if (id.equals(me) && path.length == 3 && path[1].equals("objects"))
                return objects(path[2], params, method);
            // A staged image only has to be a Bitmap here; no upload happens, and the returned uri
            // carries a new id.
            if (id.equals(me) && path.length == 2 && method == HttpMethod.POST) {
                if (path[1].equals("staging_resources")) {
                    if (!(params.getParcelable("file") instanceof Bitmap))
                        return error(100, "(file) is required");
                    return ok(new JSONObject().put("uri", "fbstaging://graph/staging_resources/" + newId()));
                }
                if (path[1].contains(":") && params.containsKey("action")) {
                    String actionId = newId();
                    actions.put(actionId, new JSONObject(params.getString("action")).put("id", actionId));
                    return ok(new JSONObject().put("id", actionId));
                }
            }
        } catch (JSONException e) {
            return error(100, e.getMessage());
        }
        return error(2500, "Unknown path components: /" + graphPath);
    }

    /** A user or an object; POST updates an object with the fields of "object". */
    private static Response node(String id, Bundle params, HttpMethod method, String me) throws JSONException {
        if (method == HttpMethod.GET && id.equals(me))
            return ok(new JSONObject().put("id", me).put("name", names.get(me)));
        JSONObject object = objects.get(id);
        if (object == null)
            return error(803, "Some of the aliases you requested do not exist: " + id);
        if (method == HttpMethod.GET)
            return ok(object);
        if (!params.containsKey("object"))
            return error(100, "(object) is required");
        JSONObject update = new JSONObject(params.getString("object"));
        for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String key = keys.next();
            object.put(key, update.get(key));
        }
        return ok(new JSONObject().put("success", true));
    }

    /** A player's score, or for any other id (the app's) every player's, highest first. */
    private static Response scores(String id, Bundle params, HttpMethod method, String me) throws JSONException {
        if (method == HttpMethod.POST) {
            if (!id.equals(me))
                return error(200, "Requires extended permission: publish_actions");
            if (params.get("score") == null)
                return error(100, "(score) is required");
            scores.put(me, Integer.parseInt(String.valueOf(params.get("score"))));
            return ok(new JSONObject().put("success", true));
        }
        List<String> players = new ArrayList<String>();
        if (!names.containsKey(id))
            players.addAll(scores.keySet());
        else if (scores.containsKey(id))
            players.add(id);
        Collections.sort(players, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return scores.get(rhs) - scores.get(lhs);
            }
        });
        JSONArray data = new JSONArray();
        for (String player : players)
            data.put(new JSONObject().put("score", scores.get(player))
                    .put("user", new JSONObject().put("id", player).put("name", names.get(player))));
        return ok(new JSONObject().put("data", data));
    }

    /** The account's objects of a type; POST creates one from "object". */
    private static Response objects(String type, Bundle params, HttpMethod method) throws JSONException {
        if (method == HttpMethod.POST) {
            if (!params.containsKey("object"))
                return error(100, "(object) is required");
            String objectId = newId();
            objects.put(objectId, new JSONObject(params.getString("object")).put("id", objectId).put("type", type));
            return ok(new JSONObject().put("id", objectId));
        }
        JSONArray data = new JSONArray();
        for (JSONObject object : objects.values())
            if (type.equals(object.optString("type")))
                data.put(new JSONObject(object.toString()));
        JSONObject cursors = new JSONObject().put("before", "").put("after", "");
        return ok(new JSONObject().put("data", data).put("paging", new JSONObject().put("cursors", cursors)));
    }

    /**
     * Ids here are sequential numbers counting up from 200001 across all objects and actions,
     * unlike the ids the real Graph hands out.
     */
    private static String newId() {
        return String.valueOf(++lastId);
    }

    private static Response ok(JSONObject json) {
        return new Response(json.toString(), null);
    }

    private static Response error(int code, String message) {
        String raw;
        try {
            raw = new JSONObject().put("error", new JSONObject().put("message", message).put("code", code)).toString();
        } catch (JSONException e) {
            raw = null;
        }
        return new Response(raw, new FacebookRequestError(code, message));
    }
}
