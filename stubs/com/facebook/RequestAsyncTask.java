// Stand-in for the Facebook SDK (sign-in service): plain replacement written from the app's calls.
package com.facebook;

import android.os.AsyncTask;

/**
 * Runs a stand-in request off the main thread and hands its response to the request's callback on
 * the main thread; a cancelled task calls nothing.
 */
public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {

    private final Request request;

    RequestAsyncTask(Request request) {
        this.request = request;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return request.executeAndWait();
    }

    @Override
    protected void onPostExecute(Response response) {
        request.deliver(response);
    }
}
