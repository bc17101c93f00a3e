// Stand-in for the Facebook SDK (sign-in service): plain replacement written from the app's calls.
package com.facebook;

/**
 * Reported when the user cancels a stand-in dialog.
 */
public class FacebookOperationCanceledException extends FacebookException {

    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
