// Stand-in for the Facebook SDK (sign-in service): plain replacement written from the app's calls.
package com.facebook;

/**
 * The states a stand-in Session goes through: CREATED (no token), CREATED_TOKEN_LOADED (a token
 * kept from an earlier sign-in), OPENED, and CLOSED.
 */
public enum SessionState {
    CREATED(false, false),
    CREATED_TOKEN_LOADED(false, false),
    OPENED(true, false),
    CLOSED(false, true);

    private final boolean opened;
    private final boolean closed;

    SessionState(boolean opened, boolean closed) {
        this.opened = opened;
        this.closed = closed;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }
}
