/* Stand-in for the Facebook SDK's GraphUser: the user that /me answers with. */
package com.facebook.model;

public class GraphUser extends GraphObject {

    GraphUser() {
    }

    public String getId() {
        return (String) getProperty("id");
    }

    public String getName() {
        return (String) getProperty("name");
    }
}
