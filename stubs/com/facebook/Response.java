// Stand-in for the Facebook SDK (sign-in service): plain replacement written from the app's calls.
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.List;

/**
 * The answer to a stand-in request: a user, a list of users, or an error.
 */
public class Response {

    private final GraphUser user;
    private final List<GraphUser> users;
    private final FacebookRequestError error;

    Response(GraphUser user, List<GraphUser> users, FacebookRequestError error) {
        this.user = user;
        this.users = users;
        this.error = error;
    }

    public final FacebookRequestError getError() {
        return error;
    }

    GraphUser getUser() {
        return user;
    }

    List<GraphUser> getUsers() {
        return users;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? error : (user != null ? user.getId() : users)) + "}";
    }
}
