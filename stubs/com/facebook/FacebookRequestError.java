/* Stand-in for the Facebook SDK's FacebookRequestError: the error of a failed Graph request. */
package com.facebook;

public class FacebookRequestError {

    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return "(#" + errorCode + ") " + errorMessage;
    }
}
