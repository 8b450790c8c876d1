/* Stand-in for the Facebook SDK's OpenGraphAction: an Open Graph action as JSON. */
package com.facebook.model;

public class OpenGraphAction extends GraphObject {

    OpenGraphAction() {
    }

    public void setExplicitlyShared(boolean explicitlyShared) {
        setProperty("fb:explicitly_shared", explicitlyShared);
    }

    public static final class Factory {

        public static OpenGraphAction createForPost(String type) {
            OpenGraphAction action = new OpenGraphAction();
            action.setProperty("type", type);
            return action;
        }
    }
}
