/* Stand-in for the Facebook SDK's Response: the raw JSON answer of the local Graph, or its error. */
package com.facebook;

public class Response {

    private final String rawResponse;
    private final FacebookRequestError error;

    Response(String rawResponse, FacebookRequestError error) {
        this.rawResponse = rawResponse;
        this.error = error;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
