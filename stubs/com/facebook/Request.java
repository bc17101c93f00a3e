// Stand-in for the Facebook SDK (sign-in service): plain replacement written from the app's calls.
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.List;

/**
 * A request to the stand-in's graph: "me" answers the stand-in's own account and "me/friends" its
 * friends. Both need an opened session; the answer comes from the stand-in itself, no network.
 */
public class Request {

    private static final String ME = "me";
    private static final String MY_FRIENDS = "me/friends";

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final GraphUserCallback userCallback;
    private final GraphUserListCallback listCallback;

    private Request(Session session, String graphPath, GraphUserCallback userCallback,
            GraphUserListCallback listCallback) {
        this.session = session;
        this.graphPath = graphPath;
        this.userCallback = userCallback;
        this.listCallback = listCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, ME, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, MY_FRIENDS, null, callback);
    }

    /**
     * Starts the request off the main thread; its callback is called on the main thread.
     */
    public final RequestAsyncTask executeAsync() {
        RequestAsyncTask task = new RequestAsyncTask(this);
        task.execute();
        return task;
    }

    Response executeAndWait() {
        if (session == null || !session.isOpened()) {
            return failure(new FacebookException("Session is not open."));
        }
        try {
            if (ME.equals(graphPath)) {
                return new Response(StandInGraph.me(session.getContext()), null, null);
            }
            return new Response(null, StandInGraph.myFriends(session.getContext()), null);
        } catch (Exception e) {
            return failure(new FacebookException(e.getMessage(), e));
        }
    }

    void deliver(Response response) {
        if (userCallback != null) {
            userCallback.onCompleted(response.getUser(), response);
        }
        if (listCallback != null) {
            listCallback.onCompleted(response.getUsers(), response);
        }
    }

    private Response failure(FacebookException exception) {
        return new Response(null, null, new FacebookRequestError(exception));
    }

    @Override
    public String toString() {
        return "{Request: " + graphPath + "}";
    }
}
