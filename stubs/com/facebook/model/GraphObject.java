/* Stand-in for the Facebook SDK's GraphObject: a Graph object held as JSON. */
package com.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each property in one JSONObject, unlike the SDK, where GraphObject is an interface that
 * Factory backs with a proxy.
 */
public class GraphObject {

    private final JSONObject json = new JSONObject();

    GraphObject() {
    }

    /** A GraphObject value is stored as its JSON. */
    public void setProperty(String name, Object value) {
        try {
            json.put(name, value instanceof GraphObject ? ((GraphObject) value).json : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Object getProperty(String name) {
        return json.opt(name);
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }

    public static final class Factory {

        public static GraphObject create() {
            return new GraphObject();
        }

        public static <T extends GraphObject> T create(Class<T> graphObjectClass) {
            try {
                return graphObjectClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
