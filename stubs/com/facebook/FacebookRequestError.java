// Stand-in for the Facebook SDK (sign-in service): plain replacement written from the app's calls.
package com.facebook;

/**
 * Why a stand-in request failed.
 */
public final class FacebookRequestError {

    private final FacebookException exception;

    FacebookRequestError(FacebookException exception) {
        this.exception = exception;
    }

    public String getErrorMessage() {
        return exception.getMessage();
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + getErrorMessage() + "}";
    }
}
