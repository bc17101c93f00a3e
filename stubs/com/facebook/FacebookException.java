// Stand-in for the Facebook SDK (sign-in service): plain replacement written from the app's calls.
package com.facebook;

/**
 * A failed stand-in sign-in, request or dialog.
 */
public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
