/*
 * Lets the user search topics or users by text and hands the chosen one back to the calling
 * activity as its result. The caller sets the mode through the "state" int extra and can pass a
 * "suggested" list of topics to show before any query. Typing in the action-bar SearchView calls
 * search, which hides the list, shows the spinner and starts an Api request. The Api then calls
 * requestSucceded or requestFailed, which fill foundBananities or foundUsers from the JSON "data"
 * array and refresh the adapter. The inner adapter reads the shared state field to choose which
 * list to count and how to draw each row, and tapping a row ends the activity with RESULT_OK.
 */
package com.evtenor.telvetec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.model.Topic;
import com.telvetec.model.User;
import com.telvetec.utils.InterfaceUtils;
import com.foound.widget.AmazingAdapter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.segment.android.Analytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutocompleteActivity extends SherlockFragmentActivity implements Api.ApiDelegate {
	
	/**
	 * Search modes kept in state. NONE is switched to BANANITIES on the first search, and any
	 * other value makes the adapter report zero rows.
	 */
	public static final int NONE = 0;
	public static final int BANANITIES = 1;
	public static final int USERS = 2;
	
	/**
	 * Minimum query length that starts a request. Typing "a" sends nothing, while "ab" does.
	 */
	public static final int MIN_CHAR = 2;
		
	boolean sendRequest;
	
	private SherlockFragmentActivity activity = this;
	private Context context = this;
	
	private ListView searchResultsList;
	private ProgressBar searchingProgress;	
	
	/**
	 * Shared by the activity and its adapter. It picks which list the adapter counts, returns and
	 * draws, and each successful response overwrites it with the mode that response belongs to.
	 */
	private int state;
	
	private Api api;
	private ApiResponseParser parser;
	
	/**
	 * suggestedBananities keeps the caller's list so that clearing the query can bring it back.
	 * foundBananities starts as that same list and is replaced by a new list on every topic
	 * result.
	 */
	private ArrayList<Topic> suggestedBananities;
	private ArrayList<Topic> foundBananities;
	private ArrayList<User> foundUsers;
	
	// This is called when the Activity is created.
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Call the parent's onCreate method with the Bundle object
		super.onCreate(savedInstanceState);
		
		Analytics.onCreate(this);

		// Set in the content layout you've designed
		setContentView(R.layout.p_autocomplete);
		
		// Get intent state
		state = getIntent().getIntExtra("state", BANANITIES);
		
		api = new Api(this, this);
		parser = new ApiResponseParser();
		
		foundUsers = new ArrayList<User>();
		
		// Both fields read the same extra, but only foundBananities gets an empty fallback, so
		// suggestedBananities stays null when no suggestions are passed.
		foundBananities = getIntent().getParcelableArrayListExtra("suggested");
		suggestedBananities = getIntent().getParcelableArrayListExtra("suggested");
		if(foundBananities==null){
			foundBananities = new ArrayList<Topic>();
		}
		
		sendRequest = false;
		
		// Find Views
		searchResultsList = (ListView) findViewById(R.id.searchresults_list);
		searchResultsList.setDivider(null);
		searchResultsList.setDividerHeight(0);
		searchingProgress = (ProgressBar) findViewById(R.id.searching_progress);
		
		// The adapter takes no data here; it reads the activity's lists and state on every call.
		SearchResultsAdapter adapter = new SearchResultsAdapter();
		searchResultsList.setAdapter(adapter);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		SearchView searchView = new SearchView(this);
		searchView.setQueryHint(getString(R.string.search_users_bananities));
		searchView.setIconified(false);
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				
				search(query);
				
				// Returning true marks the submit as handled, so the SearchView skips its own
				// default action.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				
				// At MIN_CHAR or more characters, every keystroke cancels the pending request and
				// starts a new one for the latest text.
				if (newText.length() >= MIN_CHAR) {
					api.cancelNetworkRequest();
					search(newText);
				// Cancel search query and display suggestions
				} else if (searchingProgress.getVisibility() == View.VISIBLE) {
					// Shorter text only matters while a search is running (spinner visible). It
					// cancels that request and, in topic mode, shows the caller's suggestions
					// again.
					api.cancelNetworkRequest();
					if (state == BANANITIES) {
						// When no suggestions were passed this sets the list to null, and getCount
						// then replaces it with an empty list.
						foundBananities = suggestedBananities;
						((SearchResultsAdapter) searchResultsList.getAdapter()).update();
					}
					searchingProgress.setVisibility(View.GONE);
					searchResultsList.setVisibility(View.VISIBLE);
				}
				// Returning false lets the SearchView also run its default handling for text
				// changes.
				return false;
			}
		});
		
		// The search field lives on this one always-shown menu item as its action view, not in the
		// layout.
		menu.add("Search")
		   .setIcon(R.drawable.a_actionbar_search)
		   .setActionView(searchView)
		   .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Analytics.activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();

		Analytics.activityStop(this);
		
		// Cancels any search still running when the activity leaves the screen.
		api.cancelNetworkRequest();
		
	}
	
	/**
	 * Starts a request for the current mode and ignores text shorter than MIN_CHAR, which matters
	 * for submit because onQueryTextSubmit does not check the length. For example, in USERS mode
	 * "bo" hides the list, shows the spinner and calls searchUsers with that text.
	 */
	public void search(String text) {
		
		// By default bananities
		if (state == NONE) {
			state = BANANITIES;
			updateState();
		}

		if (state == USERS && text.length() >= MIN_CHAR) {
			searchingProgress.setVisibility(View.VISIBLE);
			searchResultsList.setVisibility(View.GONE);
			api.cancelNetworkRequest();
			api.searchUsers(text, 0);
		}

		if (state == BANANITIES && text.length() >= MIN_CHAR) {
			searchingProgress.setVisibility(View.VISIBLE);
			searchResultsList.setVisibility(View.GONE);
			api.cancelNetworkRequest();
			api.searchBananities(text, 0);
		}
	}
	
	public void updateState() {
		if (state == NONE) {
			searchResultsList.setVisibility(View.GONE);
			searchResultsList.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void requestSucceded(JSONObject json, Api.ApiReturnType type) {
		
		Log.d("API", "Request " + type + " succeeded!");
		
		// Restores the list and hides the spinner for any response type before parsing.
		searchResultsList.setVisibility(View.VISIBLE);
		searchingProgress.setVisibility(View.GONE);
		
		// Asks the window to keep the soft keyboard visible after results arrive.
		activity.getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// The response type, not the current mode, decides which list is filled, and state is set
		// to match so the adapter draws the right rows.
		if (type == Api.ApiReturnType.kBTYSearchTelvetec) {
			state = BANANITIES;
			JSONArray bananities = new JSONArray();
			// If "data" is missing, the empty array is kept and the result is an empty list.
			try{bananities = json.getJSONArray("data");}catch (JSONException e){e.printStackTrace();}
			foundBananities = new ArrayList<Topic>();
			for (int elementNum=0;elementNum<bananities.length();elementNum++){
				Topic telvetec = new Topic();
				try{
					// An element that fails to parse is still added as the blank Topic created
					// above, so the row count matches the array length.
					telvetec = parser.parseTelvetec(bananities.getJSONObject(elementNum));
				}catch(JSONException e){e.printStackTrace();}
				foundBananities.add(telvetec);
			}
			// Only telvetec searches tell the user that nothing was found; an empty user search
			// just shows an empty list.
			if (foundBananities.size() == 0) {
				Toast.makeText(this, getString(R.string.not_found), Toast.LENGTH_SHORT).show();
			}
			((SearchResultsAdapter) searchResultsList.getAdapter()).update();
			
		} else if (type == Api.ApiReturnType.kBTYSearchUSer) {
			state = USERS;
			JSONArray users = new JSONArray();
			try{users = json.getJSONArray("data");}catch (JSONException e){e.printStackTrace();}
			foundUsers = new ArrayList<User>();
			for (int elementNum=0;elementNum<users.length();elementNum++){
				User user = new User();
				try{
					user = parser.parseUser(users.getJSONObject(elementNum));
				}catch(JSONException e){e.printStackTrace();}
				foundUsers.add(user);
			}
			((SearchResultsAdapter) searchResultsList.getAdapter()).update();

		}
	}
	
	@Override
	public void requestFailed(int code, Api.ApiReturnType type) {
		// After a failure both the list and the spinner are hidden. The screen stays empty until
		// the next search shows the spinner or a success restores the list.
		searchResultsList.setVisibility(View.GONE);
		searchingProgress.setVisibility(View.GONE);
		Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Holds no data of its own and reads the activity's state and lists, so update must be called
	 * whenever either list or state changes.
	 */
	class SearchResultsAdapter extends AmazingAdapter {
		public void update() {
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			
			int numElements = 0;
			if (state == BANANITIES) {
				// Covers a null list, which comes from missing suggestions or from the path that
				// clears the query.
				if (foundBananities == null) {
					foundBananities = new ArrayList<Topic>();
				}
				numElements = foundBananities.size();
			} else if (state == USERS) {
				numElements = foundUsers.size();
			}
			
			return numElements;
		}

		@Override
		public Object getItem(int position) {
			
			if (state == BANANITIES) {
				return foundBananities.get(position);
			} else if (state == USERS) {
				return foundUsers.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, since items carry no stable id here.
			return position;
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			
			View vi = convertView;
			
			// Both modes inflate a fresh row on every call, so convertView is never reused. In any
			// other state vi stays as convertView.
			if (state == BANANITIES) {
				vi = activity.getLayoutInflater().inflate(R.layout.p_autocomplete_row, null);
			} else if ((state == USERS)) {
				vi = activity.getLayoutInflater().inflate(R.layout.p_autocomplete_row, null);
			}
			
			if (state == BANANITIES) {
				
				TextView telvetecNameText = (TextView) vi.findViewById(R.id.title_text);
				TextView tagsText = (TextView) vi.findViewById(R.id.subtitle_text);
				final ImageView telvetecImage = (ImageView) vi.findViewById(R.id.image_image);
				telvetecImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.p_post_bananities));
				
				final Topic telvetec = (Topic) getItem(position);
				
				// Strip search highlight tags from the name
				String telvetecName = telvetec.title;
				telvetecName = telvetecName.replace("<em>", "");
				telvetecName = telvetecName.replace("</em>", "");
				telvetecNameText.setText("#" + telvetecName);
				
				InterfaceUtils.setRobotoMedium(activity.getAssets(), telvetecNameText);
				
				// The image starts at CENTER for the placeholder and switches to CENTER_CROP only
				// once the picture loads; onError leaves it at CENTER. Without a picture name, the
				// default drawable set above stays.
				if (telvetec.pictureName != null) {
					telvetecImage.setScaleType(ImageView.ScaleType.CENTER);
					Picasso.with(context)
						.load(Api.getTelvetecPictureURL(telvetec.pictureName, InterfaceUtils.SMALL))
						.placeholder(R.drawable.i_hashtag_button)
						.into(telvetecImage, new Callback() {
							public void onError(){}
							public void onSuccess(){
								telvetecImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
							
						});				
				}
				
				// Related topic titles are joined with a middle dot, so titles a, b, c give the
				// subtitle "a · b · c". With no related topics the subtitle keeps its inflated
				// text.
				if (telvetec.relatedBananities != null && telvetec.relatedBananities.size() > 0) {
					
					String tags = telvetec.relatedBananities.get(0).title;
					Topic tag = new Topic();
					for (int i = 1; i < telvetec.relatedBananities.size(); i++) {
						tag = telvetec.relatedBananities.get(i);
						tags += " \u00b7 " + tag.title;
					}
					tagsText.setText(tags);
					
				}
				
				// Tapping a row returns the chosen Topic under the "telvetec" extra with RESULT_OK
				// and closes the activity.
				vi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d("TELVETEC", "Telvetec selected: " + telvetec.topicId + " - " + telvetec.title);
						Intent returnIntent = new Intent();
						returnIntent.putExtra("telvetec", telvetec);
				        setResult(RESULT_OK,returnIntent);
				        finish();
					}
				});
				
				
			} else if (state == USERS) {
				
				TextView userNameText = (TextView) vi.findViewById(R.id.title_text);
				TextView realNameText = (TextView) vi.findViewById(R.id.subtitle_text);
				final ImageView userImage = (ImageView) vi.findViewById(R.id.image_image);
				userImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.p_post_mention));
				
				final User user = (User) getItem(position);
				
				// Strip search highlight tags from the nick
				String userName = user.nick;
				userName = userName.replace("<em>", "");
				userName = userName.replace("</em>", "");
				userNameText.setText("@" + userName);
				
				InterfaceUtils.setRobotoMedium(activity.getAssets(), userNameText);
				
				if (user.pictureName != null) {
					userImage.setScaleType(ImageView.ScaleType.CENTER);
					Picasso.with(context)
						.load(Api.getUserPictureURL(user.pictureName, InterfaceUtils.SMALL))
						.placeholder(R.drawable.i_hashtag_button)
						.into(userImage, new Callback() {
							public void onError(){}
							public void onSuccess(){
								userImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
							
						});				
				}
				
				// The real name gets the same tag stripping as the nick but no "@" prefix.
				String name = user.name;
				name = name.replace("<em>", "");
				name = name.replace("</em>", "");
				realNameText.setText(name);
				
				// Same result as for topic rows, but the chosen User goes under the "user" extra.
				vi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d("TELVETEC", "User selected: " + user.userId + " - " + user.nick);
						Intent returnIntent = new Intent();
						returnIntent.putExtra("user", user);
				        setResult(RESULT_OK,returnIntent);
				        finish();
					}
				});
				
			}
			
			return vi;
		}

		/**
		 * Left empty, so no further pages are requested and scroll events are ignored.
		 */
		@Override
		protected void onNextPageRequested(int page) {
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		
	}
	
}
