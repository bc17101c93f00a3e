/*
 * Loads a user's profile and then that user's wall of posts through Api, with this fragment acting
 * as the delegate that receives the responses. onActivityCreated works out the nick, sends the
 * profile request and wires up the pull-to-refresh list held in a separate fragment. The profile
 * response is parsed into user and triggers the wall request for page pagesLoaded. The wall
 * response is parsed into posts that go into AppData and a new WallAdapter, and the progress bar
 * is swapped for the list. Later refreshes go through the adapter, and onStop cancels the api's
 * pending request.
 */
package com.evtenor.telvetec;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.model.AppData;
import com.telvetec.model.Post;
import com.telvetec.model.User;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends SherlockFragment implements Api.ApiDelegate, PullToRefreshBase.OnRefreshListener<ListView> { 

	public Api api;
	private String userNick;
	/**
	 * Static, so every instance shares the last preferences object assigned here.
	 */
	private static SharedPreferences mPrefs;
	private ProgressBar loadWallProgressBar;
	/**
	 * Collects the posts of every wall page loaded so far, while loadList only gets the newest
	 * page.
	 */
	private List<Post> listOfComments;
	private List<Post> cachedPostsList;
	public User user;
	private ApiResponseParser parser;
	private PullToRefreshListFragment mPullRefreshListFragment;
	private PullToRefreshListView mPullRefreshListView;
	public WallAdapter adapter;
	/**
	 * Page index sent with the next wall request; reset to 0 in onActivityCreated and raised by
	 * one after each wall response.
	 */
	private int pagesLoaded;



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pagesLoaded = 0;
		api = new Api(this,getActivity());

		// Holds null when the activity had no extra and no URI nick, which triggers the fallback
		// below.
		userNick = getArguments().getString("userNick");

		// Same null-named preferences file that UsersTopicsLinksFragment reads "nick" from.
		mPrefs = getSherlockActivity().getSharedPreferences((String) null, Context.MODE_PRIVATE);
		if (userNick == null){
			userNick = mPrefs.getString("nick", null);
		}
		// A leading "@" is dropped, so "@alice" is requested as "alice".
		if(userNick.startsWith("@")){
			userNick = userNick.substring(1);
		}
		// Only the profile is requested here; the wall request waits until this response is
		// parsed, because it needs user.userId.
		api.getUserProfileWithNick(userNick);

		parser = new ApiResponseParser();
		listOfComments = new ArrayList<Post>();


		// The list lives in its own fragment that is looked up by id in the activity, so that
		// fragment has to exist once the activity is created.
		mPullRefreshListFragment = (PullToRefreshListFragment) getSherlockActivity()
				.getSupportFragmentManager()
				.findFragmentById(R.id.profilepulltorefresh_fragment);
		mPullRefreshListView = mPullRefreshListFragment.getPullToRefreshListView();
		mPullRefreshListView.setShowIndicator(false);
		mPullRefreshListView.setOnRefreshListener(this);
		mPullRefreshListFragment.setListShown(true);


	}

	public void loadList(List<Post> comments) {

		// Each call makes a new WallAdapter over just the list passed in and replaces any earlier
		// adapter; the parsed user is handed on when it is known.
		mPullRefreshListView.setAdapter(adapter = new WallAdapter(getSherlockActivity(), comments, mPullRefreshListView, null));
		if (user != null){
			adapter.user = user;
		}
		adapter.notifyMayHaveMorePages();
	}

	public void setFollowButtonBlocked() {
		// Depends on loadList having run, since it changes the adapter's copy of user and redraws
		// the rows.
		adapter.user.feeling = 2;
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.u_profile, container, false);
		loadWallProgressBar = (ProgressBar) v.findViewById(R.id.loadingwall_progressbar);
		return v;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels whatever request api still has in progress when the fragment stops.
		api.cancelNetworkRequest();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adapter != null){
			adapter.refreshVisibleRows();
		}
	}

	@Override
	public void requestSucceded(JSONObject json, Api.ApiReturnType returnType) {

		Log.d("API", "Request " + returnType + " succeeded!");

		switch (returnType){
		case kBTYUserProfile:
			Log.d("API", "Response User: " + json.toString());
			try {
				// When parsing fails, only the stack trace is printed and no wall request is made,
				// so the progress bar stays visible.
				user = parser.parseUser(json);
				api.getWallForUser(user.userId, pagesLoaded);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;

		case kBTYUserWall:
			JSONArray postsJson = new JSONArray();
			try {
				// If "data" is missing, postsJson stays an empty array and an empty page is still
				// counted and shown.
				postsJson = json.getJSONArray("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			List<Post> newComments = new ArrayList<Post>();

			for(int i = 0; i < postsJson.length(); i++){
				Post post = null;
				try {
					post = parser.parsePost(postsJson.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
					// A post that fails to parse is skipped and the rest of the page is kept.
					continue;
				}
				newComments.add(post);
				// Posts are keyed by postId in the shared AppData map, so a later copy with the
				// same id replaces the earlier one.
				AppData.getInstance().posts.put(post.postId, post);
			}
			// After the first response pagesLoaded goes from 0 to 1, so any later wall request
			// sent from here would ask for page 1.
			pagesLoaded++;
			listOfComments.addAll(newComments);
			loadList(newComments);

			View wallTable = getActivity().findViewById(R.id.profilepulltorefresh_fragment);
			loadWallProgressBar.setVisibility(View.GONE);
			wallTable.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void requestFailed(int code, Api.ApiReturnType returnType) {
		Log.d("API", "Request " + returnType + "failed: " + code);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (adapter != null){
			// A pull does nothing until the first wall page has created the adapter.
			adapter.updateWall();
		}
	}

}
