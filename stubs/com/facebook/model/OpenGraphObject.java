/* Stand-in for the Facebook SDK's OpenGraphObject: an app-owned Open Graph object as JSON. */
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Each setter writes one key of the inherited JSON; setImageUrls stores an array of objects
 * holding one url each.
 */
public class OpenGraphObject extends GraphObject {

    OpenGraphObject() {
    }

    public void setId(String id) {
        setProperty("id", id);
    }

    public void setType(String type) {
        setProperty("type", type);
    }

    public void setTitle(String title) {
        setProperty("title", title);
    }

    public void setDescription(String description) {
        setProperty("description", description);
    }

    public void setData(GraphObject data) {
        setProperty("data", data);
    }

    public void setImageUrls(List<String> urls) {
        JSONArray images = new JSONArray();
        for (String url : urls)
            images.put(new JSONObject(Collections.singletonMap("url", url)));
        setProperty("image", images);
    }

    public static final class Factory {

        public static OpenGraphObject createForPost(String type) {
            OpenGraphObject object = new OpenGraphObject();
            object.setType(type);
            return object;
        }
    }
}
