/*
 * Shows a pull-to-refresh wall of posts: cached posts from the local database appear first, then a
 * fresh page is fetched from the API. onCreateView asks the DatabaseHelper for cached wall posts.
 * dbRequestSucceded shows any that exist, removes them from the database and then calls
 * getWall(0). requestSucceded parses the returned posts, registers them in the shared AppData map,
 * rebuilds the list adapter and writes the posts back to the database. The adapter exists only
 * after loadList, so refresh and resume do nothing until some posts have loaded.
 */
package com.evtenor.telvetec;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.api.DatabaseHelper;
import com.telvetec.model.AppData;
import com.telvetec.model.Post;
import com.telvetec.model.Topic;
import com.telvetec.model.User;
import com.telvetec.utils.InterfaceUtils;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as delegate for three asynchronous sources: Api network replies, pull-to-refresh gestures
 * and DatabaseHelper reads.
 */
public class WallFragment extends SherlockFragment implements Api.ApiDelegate, PullToRefreshBase.OnRefreshListener<ListView>, DatabaseHelper.DBDelegate {

    //Loading
    private ImageView androidImage;
    private TextView buildingWallText;
    private TextView pullToRefreshText;
    private ImageView pullToRefreshArrowImage;
    private ProgressBar loadWallProgressBar;
    /**
     * The list fragment's view, made visible once there are posts to show.
     */
    private View wallTable;

    //List
    private PullToRefreshListFragment mPullRefreshListFragment;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Grows by each network page and is never cleared.
     */
    private List<Post> postsList;
    /**
     * Posts read from the database during startup, shown before the network reply arrives.
     */
    private List<Post> cachedPostsList;
    /**
     * When set before loading, it is handed to each new adapter, and pull-to-refresh logs a user
     * event rather than a wall event.
     */
    public User user = null;
    public Topic telvetec = null;

    //Api
    private Api api;
    private ApiResponseParser parser;
    private WallAdapter adapter;
    private DatabaseHelper db;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Replaces the adapter on every call rather than appending, so the list shows only the posts
     * passed in. Callers must call it before using the adapter field.
     */
    public void loadList(List<Post> comments) {
        Log.d("TELVETEC", "loadList");
        mPullRefreshListView.setAdapter(adapter = new WallAdapter(getSherlockActivity(), comments, mPullRefreshListView, this));
        if (user != null) {
            adapter.user = user;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.w_wall, container, false);

        androidImage = (ImageView) view.findViewById(R.id.android_image);
        buildingWallText = (TextView) view.findViewById(R.id.buildingwall_text);
        pullToRefreshText = (TextView) view.findViewById(R.id.pulltorefresh_text);
        pullToRefreshArrowImage = (ImageView) view.findViewById(R.id.pulltorefresharrow_image);
        loadWallProgressBar = (ProgressBar) view.findViewById(R.id.loadingwall_progressbar);
        wallTable = view.findViewById(R.id.wallpulltorefresh_fragment);

        androidImage.setVisibility(View.VISIBLE);
        buildingWallText.setVisibility(View.VISIBLE);
        pullToRefreshText.setVisibility(View.INVISIBLE);
        pullToRefreshArrowImage.setVisibility(View.INVISIBLE);

        InterfaceUtils.setRobotoLight(getSherlockActivity().getAssets(), buildingWallText);
        InterfaceUtils.setRobotoLight(getSherlockActivity().getAssets(), pullToRefreshText);

        // Api reports its results back through requestSucceded and requestFailed on this fragment.
        api = new Api(this, getActivity());
        parser = new ApiResponseParser();
        postsList = new ArrayList<Post>();

        // The pull-to-refresh list is a separate fragment looked up through the activity's
        // fragment manager, so it must already exist in the inflated layout.
        mPullRefreshListFragment = (PullToRefreshListFragment) getSherlockActivity().getSupportFragmentManager().findFragmentById(R.id.wallpulltorefresh_fragment);
        mPullRefreshListView = mPullRefreshListFragment.getPullToRefreshListView();
        mPullRefreshListView.setShowIndicator(false);
        mPullRefreshListView.setOnRefreshListener(this);
        mPullRefreshListFragment.setListShown(true);

	buildingWallText.setText(getSherlockActivity().getString(R.string.loading));

        db = new DatabaseHelper(getActivity());
        db.delegate = this;
        // Starts the load chain: the reply comes back in dbRequestSucceded, which then triggers
        // the network request.
        db.getPostsOfType(DatabaseHelper.WALL);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops pending network work so no reply reaches the fragment while it is stopped.
        api.cancelNetworkRequest();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            // Redraws visible rows when returning, but only if a list has already been loaded.
            adapter.refreshVisibleRows();
        }
    }

    //Show/Hide Building Wall Layout
    public void showBuildingWallMessage() {
        // Empty-wall state: the pull-to-refresh hint is shown and the spinner is hidden, but the
        // list view's visibility is left unchanged.
        buildingWallText.setText(getSherlockActivity().getString(R.string.building_wall));
        androidImage.setVisibility(View.VISIBLE);
        buildingWallText.setVisibility(View.VISIBLE);
        pullToRefreshText.setVisibility(View.VISIBLE);
        pullToRefreshArrowImage.setVisibility(View.VISIBLE);
        loadWallProgressBar.setVisibility(View.INVISIBLE);
    }

    public void hideBuildingWallMessage() {
        androidImage.setVisibility(View.INVISIBLE);
        buildingWallText.setVisibility(View.INVISIBLE);
        pullToRefreshText.setVisibility(View.INVISIBLE);
        pullToRefreshArrowImage.setVisibility(View.INVISIBLE);
        // GONE, unlike the other INVISIBLE views, so the spinner no longer takes up layout space.
        loadWallProgressBar.setVisibility(View.GONE);
        wallTable.setVisibility(View.VISIBLE);
    }

    @Override
    public void requestSucceded(JSONObject json, Api.ApiReturnType returnType) {
        Log.d("API", "Request " + returnType + " succeeded!");

        if (returnType == Api.ApiReturnType.kBTYWall) {

            // Marks the session as logged in after a successful wall response; commit writes the
            // flag synchronously.
            SharedPreferences mPrefs = getSherlockActivity().getSharedPreferences((String) null, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("logged", true);
            editor.commit();

            // If "data" is missing or not an array, this empty array remains, zero posts are
            // parsed and the building-wall message is shown.
            JSONArray postsJson = new JSONArray();

            try {
                postsJson = json.getJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            List<Post> newComments = new ArrayList<Post>();
            for (int i = 0; i < postsJson.length(); i++) {
                Post post = null;

                try {
                    post = parser.parsePost(postsJson.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed entry is skipped, so the other posts still load.
                    continue;
                }

                newComments.add(post);
                // Shares each post app-wide by postId, and a later post with the same id replaces
                // the earlier one.
                AppData.getInstance().posts.put(post.postId, post);
            }

            postsList.addAll(newComments);

            if (newComments.size() == 0) {
                showBuildingWallMessage();
            } else {
                hideBuildingWallMessage();
            }
            // Shows only this page, replacing any cached posts that were displayed from the
            // database.
            loadList(newComments);
            db = new DatabaseHelper(getActivity());
            // Stores the fresh posts in the database cache. The cached ones were removed in
            // dbRequestSucceded.
            db.addPosts(newComments, true);
            adapter.notifyMayHaveMorePages();
        }
    }

    @Override
    public void requestFailed(int ret, Api.ApiReturnType returnType) {
        Log.d("API", "Request " + returnType + "failed: " + ret);
        // Any failed request only shows a toast. The loading or cached view stays as it was.
        Toast.makeText(getSherlockActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
    }

    // Pull to refresh
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {

        if (adapter != null) {
            // Refreshing needs an existing adapter; before the first load, a pull does nothing.
            adapter.updateWall();

            if (user != null) {
                FlurryAgent.logEvent("User - Pull To Refresh");
            } else {
                FlurryAgent.logEvent("Wall - Pull To Refresh");
            }
        }
    }

    @Override
    public void dbRequestSucceded(Object response) {
        // The cast assumes the DatabaseHelper delivers a List of Post for getPostsOfType.
        cachedPostsList = (List<Post>) response;

        // With no cached posts, the "loading" message stays until the network reply decides
        // between the list and the building-wall message.
        if ( cachedPostsList.size() > 0 ) {
            hideBuildingWallMessage();
            loadList(cachedPostsList);
            adapter.notifyMayHaveMorePages();
            // Removes the shown cached posts from the database; requestSucceded stores the new
            // page in their place.
            db.removePosts(cachedPostsList);
        }

        // Runs whether or not cached posts existed. Page 0 is the first page of the wall.
        api.getWall(0);
    }
}
