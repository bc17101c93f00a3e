/*
 * Shows a topic's wall of posts with pull to refresh. onActivityCreated requests page 0 for the
 * topic given to setArguments. requestSucceded parses the data array, caches every parsed post in
 * AppData by postId, adds the page to listOfComments and hands it to loadList, which puts a new
 * WallAdapter on the list. From then on, pulling the list calls the adapter's updateWall, and
 * onResume asks it to refresh its visible rows.
 */
package com.evtenor.telvetec;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.telvetec.api.Api;
import com.telvetec.api.Api.ApiReturnType;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.model.AppData;
import com.telvetec.model.Post;
import com.telvetec.model.Topic;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelvetecWallFragment extends SherlockFragment implements Api.ApiDelegate, OnRefreshListener<ListView>{	
	public WallAdapter adapter;
	public Topic telvetec;
	public List<Post> listOfComments;
	private ApiResponseParser parser;
	private ProgressBar loadWallProgressBar;
	private View wallTable;
	/**
	 * Count of wall pages received, which is also the page index sent with each request; it starts
	 * at 0.
	 */
	private int pagesLoaded;
	private Api api;
    private PullToRefreshListView mPullRefreshListView;
    private PullToRefreshListFragment mPullRefreshListFragment;

	
	public TelvetecWallFragment(){
	}
	
	/**
	 * Must be called before onActivityCreated, which requests the wall by topicId. The topic is
	 * kept in the saved state for a recreated fragment.
	 */
	public SherlockFragment setArguments(Topic telvetec){
		this.telvetec = telvetec;
		return this;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("telvetec", telvetec);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			telvetec = savedInstanceState.getParcelable("telvetec");
		}
		
		pagesLoaded = 0;
		api = new Api(this, getActivity());
		parser = new ApiResponseParser();
		listOfComments = new ArrayList<Post>();
		
		// The list fragment is found in the activity's fragment manager by the same id that
		// onCreateView uses for wallTable.
		mPullRefreshListFragment = (PullToRefreshListFragment) getSherlockActivity().getSupportFragmentManager()
				.findFragmentById(R.id.bananitypulltorefresh_fragment);
		mPullRefreshListView = mPullRefreshListFragment.getPullToRefreshListView();
		mPullRefreshListView.setShowIndicator(false);
		mPullRefreshListView.setOnRefreshListener(this);
		
        mPullRefreshListFragment.setListShown(true);

		api.getTelvetecWall(telvetec.topicId, pagesLoaded);
	}
	
	/**
	 * Replaces the adapter on every call, so the list shows only the posts passed in, here the
	 * newest page, while listOfComments keeps every page received.
	 */
	public void loadList(List<Post> comments){
        mPullRefreshListView.setAdapter(adapter = new WallAdapter(
        		getSherlockActivity(), comments, mPullRefreshListView, null));		        
        if (telvetec != null) {
        	adapter.telvetec = telvetec;
        }
        adapter.notifyMayHaveMorePages();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Defines the xml file for the fragment
		View view = inflater.inflate(R.layout.b_telvetec_wall, container, false);
		
		// Looked up on this fragment's own view; onCreateView runs before onActivityCreated, so
		// these fields are set before any reply arrives.
		loadWallProgressBar = (ProgressBar) view.findViewById(R.id.loadingwall_progressbar);
		wallTable = view.findViewById(R.id.bananitypulltorefresh_fragment);

		return view;	
	}
	
	@Override
	public void onStop() {
		super.onStop();
		api.cancelNetworkRequest();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (adapter != null) {
			adapter.refreshVisibleRows();
		}	
	}
	
	@Override
	public void requestSucceded(JSONObject json, ApiReturnType type) {
		Log.d("API", "Request " + type + " succeeded!");
		
		if (type == ApiReturnType.kBTYTelvetecWall) {

			// The loader is hidden as soon as any wall reply arrives, even one with no posts.
			loadWallProgressBar.setVisibility(View.GONE);
			wallTable.setVisibility(View.VISIBLE);
			
			// If data is missing the array stays empty, so the page adds no posts but still counts
			// as loaded.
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
					// A post that fails to parse is skipped, and the rest of the page still loads.
					continue;
				}
				newComments.add(post);
				// Puts the post in the app-wide posts map, replacing any earlier entry with the
				// same postId.
				AppData.getInstance().posts.put(post.postId, post);
			}
			
			pagesLoaded = pagesLoaded + 1;
			listOfComments.addAll(newComments);
			loadList(newComments);			
		}
	}

	@Override
	public void requestFailed(int code, ApiReturnType type) {
		// Failures are only logged, and the progress bar stays visible.
		Log.d("API", "Request " + type + "failed: " + code);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pulls made before the first page has arrived do nothing, because no adapter exists yet.
		if (adapter != null) {
			adapter.updateWall();
			FlurryAgent.logEvent("Telvetec - Pull To Refresh");
		}	
	}	
}
