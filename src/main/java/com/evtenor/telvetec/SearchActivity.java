/*
 * Runs a search screen where the user types a query in the action bar and picks, with two buttons,
 * whether to search telvetecs or users. Each query goes through the Api, which answers on
 * requestSucceded or requestFailed. A successful answer fills foundBananities or foundUsers, and
 * the inner SearchResultsAdapter shows whichever list the current state selects. The field state
 * is shared by the buttons, search, updateState, the response handler and the adapter, so changing
 * it changes the row count and the row layout. Tapping a row returns the chosen Topic or User to
 * the caller as the activity result and finishes the activity.
 */
package com.evtenor.telvetec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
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
import com.squareup.picasso.Picasso;

import io.segment.android.Analytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends SherlockFragmentActivity implements Api.ApiDelegate {

	private Button searchBananitiesButton;
	private Button searchUsersButton;

	// Activity regarding states
	private int state;
	/**
	 * The three mode values that state takes. NONE is used only until the first search or the
	 * first button tap; after that state is always BANANITIES or USERS.
	 */
	private final int NONE = 0;
	private final int BANANITIES = 1;
	private final int USERS = 2;

	/**
	 * Built in onCreate with this activity as its delegate, so every answer comes back through
	 * requestSucceded or requestFailed.
	 */
	private Api api;

	private SherlockFragmentActivity activity;

	private TextView searchExplanationText;

	private ListView searchResultsList;

	private View searchExplanationLayout;
	
	private ProgressBar searchingProgress;

	/**
	 * Holds the latest text from the search view so the two mode buttons can rerun it in the other
	 * mode. It starts empty, so tapping a button before typing sends no request, because search
	 * needs at least two characters.
	 */
	private String textToSearch = "";

	private Context context;
	
	private ApiResponseParser parser;

	/**
	 * Each successful response replaces these lists instead of adding to them. The adapter reads
	 * them directly, choosing one by state.
	 */
	private ArrayList<Topic> foundBananities = new ArrayList<Topic>();
	private ArrayList<User> foundUsers = new ArrayList<User>();

	boolean sendRequest = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.onCreate(this);
		getSupportActionBar().setTitle(getString(R.string.search));

		setContentView(R.layout.s_search_results);

		// updateState is not called here, so the explanation text and the button colours come from
		// the layout until a mode is chosen.
		state = NONE;

		api = new Api(this, this);
		
		parser = new ApiResponseParser();

		activity = this;

		context = this;

		searchExplanationLayout = (View) findViewById(R.id.searchexplanation_layout);
		searchResultsList = (ListView) findViewById(R.id.searchresults_list);
		searchingProgress = (ProgressBar) findViewById(R.id.searching_progress);
		searchExplanationText = (TextView) findViewById(R.id.searchexplanation_text);
		searchBananitiesButton = (Button) findViewById(R.id.bananities_button);
		searchUsersButton = (Button) findViewById(R.id.users_button);
		
		// The adapter must be attached before anything calls updateState, because updateState
		// casts the list's adapter and calls update on it.
		SearchResultsAdapter adapter = new SearchResultsAdapter();
		searchResultsList.setAdapter(adapter);
		
		searchBananitiesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The state changes first so that updateState colours the right button and so that
				// search sends the telvetec request for the text already typed.
				state = BANANITIES;
				updateState();
				
				// Call the find bananities method of the Api
				search(textToSearch);

			}
		});

		searchUsersButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Same order as the other button, but it switches to user search.
				state = USERS;
				updateState();
				
				// Call the find users method of the Api
				search(textToSearch);

			}
		});


		InterfaceUtils.setRobotoThin(getAssets(), searchExplanationText);
		InterfaceUtils.setRobotoLight(getAssets(), searchBananitiesButton);
		InterfaceUtils.setRobotoLight(getAssets(), searchUsersButton);

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The search view is built in code and used as the menu item's action view.
		// setIconified(false) shows it already expanded.
		SearchView searchView = new SearchView(this);
		searchView.setQueryHint(getString(R.string.search_users_bananities));
		searchView.setIconified(false);
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				
				 // Submitting runs the search in the current mode, and returning true marks the
				 // submit as handled.
				 textToSearch = query;
				 search(query);
				 return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				
				// All searches less than two characters are not allowed, no results are returned
				textToSearch = newText;
				// For example, typing "a" cancels any pending request and brings back the
				// explanation, while "ab" starts a search. Every keystroke of two or more
				// characters cancels the request in flight first, so only the newest text is being
				// searched.
				if(newText.length() >= 2) {
					
					// Cancel current request
					api.cancelNetworkRequest();
					
					// Do the search
					search(textToSearch);
					
				} else {
					
					// A search still pending is dropped, so its answer cannot bring results back.
					api.cancelNetworkRequest();
					searchingProgress.setVisibility(View.GONE);
					searchExplanationLayout.setVisibility(View.VISIBLE);
					searchResultsList.setVisibility(View.GONE);
					
				}
				
				// Returning false lets the search view go on with its default handling of the
				// change.
				return false;
			}
		});
		
		// SHOW_AS_ACTION_ALWAYS keeps the search field in the action bar and out of the overflow
		// menu.
		menu.add("Search")
        .setIcon(R.drawable.a_actionbar_search)
        .setActionView(searchView)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);

	}




	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.activityStop(this);
		
		// A search still pending when the activity stops is cancelled.
		api.cancelNetworkRequest();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.screen("Search");
	}

	/**
	 * Search method
	 */
	public void search(String text) {
		
		// At the start of the search let the default mode to be searching by bananities
		if(state == NONE) {
			// The first search made from the text field, with no mode chosen, defaults to telvetec
			// search and recolours the buttons.
			state = BANANITIES;
			updateState();
		}
		
		// Text shorter than two characters sends nothing and leaves the views as they are. Only
		// one of the two branches can run, because state holds a single value.
		if(state == USERS && text.length() >= 2) {
			

			searchingProgress.setVisibility(View.VISIBLE);
			searchExplanationLayout.setVisibility(View.GONE);
			
			api.cancelNetworkRequest();
			api.searchUsers(text, 0);
			
		}

		if(state == BANANITIES && text.length() >= 2) {
			
			searchingProgress.setVisibility(View.VISIBLE);
			searchExplanationLayout.setVisibility(View.GONE);
			
			api.cancelNetworkRequest();
			api.searchBananities(text, 0);
			
		}

	}

	/**
	 * Method to change the explanation text and the colors of the two buttons for the current state
	 */
	public void updateState() {

		// Only the NONE case changes visibility, by showing the explanation and hiding the list.
		// The other two cases change only the text and the button colours, and leave visibility to
		// search and the response handlers.
		switch(state) {

		case NONE:

			searchExplanationText.setText(getString(R.string.search_users_bananities));
			searchBananitiesButton.setTextColor(getResources().getColor(R.color.white));
			searchUsersButton.setTextColor(getResources().getColor(R.color.white));
			searchExplanationLayout.setVisibility(View.VISIBLE);
			searchResultsList.setVisibility(View.GONE);

			break;

		case BANANITIES:

			searchExplanationText.setText(getString(R.string.search_bananities));
			searchBananitiesButton.setTextColor(getResources().getColor(R.color.yellow_tab_bar_stripe));
			searchUsersButton.setTextColor(getResources().getColor(R.color.white));


			break;

		case USERS:

			searchExplanationText.setText(getString(R.string.search_users));
			searchBananitiesButton.setTextColor(getResources().getColor(R.color.white));
			searchUsersButton.setTextColor(getResources().getColor(R.color.blue_followuser));


			break;

		}
		// The row count follows the mode, so the list is told of each change.
		((SearchResultsAdapter) searchResultsList.getAdapter()).update();

	}

	/**
	 * Keeps no data of its own. The count and the items come from the activity's lists, chosen by
	 * state, so in the NONE state there are no rows and getItem returns null.
	 */
	class SearchResultsAdapter extends AmazingAdapter {

		public void update() {
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			
			int numElements = 0;
			// For example, with state USERS, three found users and five found telvetecs, the list
			// shows three rows.
			if(state == BANANITIES) {
				
				numElements = foundBananities.size();
				
			} else if(state == USERS) {
				
				numElements = foundUsers.size();
				
			}

			return numElements;
		}

		@Override
		public Object getItem(int position) {
			
			if(state == BANANITIES) {
				return foundBananities.get(position);
			} else if(state == USERS) {
				return foundUsers.get(position);
			}
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		protected void onNextPageRequested(int page) {

		}
		
	
		/**
		 * Get actual view to display in listview
		 */
		@Override
		public View getAmazingView(final int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			
			// A fresh row is inflated on every call and convertView is never reused. Telvetec and
			// user rows use different layouts while the adapter reports a single view type.
			if(state == BANANITIES) {
				vi = activity.getLayoutInflater().inflate(R.layout.s_telvetec_row, null);
			} else if(state == USERS) {
				vi = activity.getLayoutInflater().inflate(R.layout.s_user_row, null);
			}

			if(state == BANANITIES) {
				
				TextView telvetecNameText = (TextView) vi.findViewById(R.id.title_text);
				TextView tagsText = (TextView) vi.findViewById(R.id.tags_text);
				TextView followingText = (TextView) vi.findViewById(R.id.following_text);

				final ImageView telvetecImage = (ImageView) vi.findViewById(R.id.telvetec_image);
				ImageView followingImage = (ImageView) vi.findViewById(R.id.following_image);

				// The cast holds because getItem reads foundBananities in this same state.
				final Topic telvetec = (Topic) getItem(position);

				telvetecNameText.setText(Html.fromHtml("#" + telvetec.title));

				// Set the name's font
				InterfaceUtils.setRobotoMedium(activity.getAssets(), telvetecNameText);

				if(telvetec.pictureName != null) {

					telvetecImage.setScaleType(ImageView.ScaleType.CENTER);
					Picasso.with(context).load(Api.getTelvetecPictureURL(telvetec.pictureName, InterfaceUtils.MEDIUM)).placeholder(R.drawable.i_hashtag_button).into(telvetecImage,new com.squareup.picasso.Callback() {

						@Override
						public void onSuccess() {
							telvetecImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}

						@Override
						public void onError() {
						}

					});
				}

				// Alias titles are joined with " · ", so the titles a, b and c give "a · b · c".
				// With no aliases the tags view keeps whatever the layout gives it.
				if(telvetec.otherAlias != null && telvetec.otherAlias.size() > 0) {

					// Build the string of tags
					String tags = telvetec.otherAlias.get(0).title;

					Topic tag = new Topic();

					for(int i = 1; i < telvetec.otherAlias.size(); i++) {

						tag = telvetec.otherAlias.get(i);
						tags = tags + " · " + tag.title;

					}

					tagsText.setText(Html.fromHtml(tags));

				}

				vi.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// In here we return the result of the activity with and intent with the selected telvetec
						Intent returnIntent = new Intent();
						// This putExtra overload needs Topic to be Serializable or Parcelable, and
						// the chosen telvetec goes back to the caller.
						returnIntent.putExtra("telvetec", telvetec); 
						setResult(Activity.RESULT_OK, returnIntent);     
						finish();


					}
				});

				// Each row is freshly inflated, so the following image and text only need to be
				// switched on. They never need to be hidden again for a reused row.
				if(telvetec.following == 1) {

					followingImage.setVisibility(View.VISIBLE);
					followingText.setVisibility(View.VISIBLE);

				}
				
			} else if(state == USERS) {
				
				TextView userNameText = (TextView) vi.findViewById(R.id.title_text);
				TextView realNameText = (TextView) vi.findViewById(R.id.realname_text);
				TextView followingText = (TextView) vi.findViewById(R.id.following_text);
				
				final ImageView userImage = (ImageView) vi.findViewById(R.id.user_image);
				final User user = (User) getItem(position);
				
				userNameText.setText(Html.fromHtml("@" + user.nick));

				// Set the name's font
				InterfaceUtils.setRobotoMedium(activity.getAssets(), userNameText);

				if(user.pictureName != null) {

					userImage.setScaleType(ImageView.ScaleType.CENTER);
					Picasso.with(context).load(Api.getUserPictureURL(user.pictureName, InterfaceUtils.MEDIUM)).placeholder(R.drawable.i_at_button).into(userImage,new com.squareup.picasso.Callback() {

						@Override
						public void onSuccess() {
							userImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}

						@Override
						public void onError() {
						}

					});
					
				}
				
				if(user.name != null) {
					realNameText.setText(Html.fromHtml(user.name));
				}

				// Only the following text is shown for users; this row has no following image.
				if(user.feeling == 1) {

					followingText.setVisibility(View.VISIBLE);

				}
				
				vi.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// In here we return the result of the activity with and intent with the selected user
						Intent returnIntent = new Intent();
						// The caller can tell which kind of result came back by the extra key,
						// "telvetec" or "user".
						returnIntent.putExtra("user", user); 
						setResult(Activity.RESULT_OK, returnIntent);     
						finish();
						
					}
				});
					
			}

			return vi;
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
	        
		}
		
		@Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}

	}

	@Override
	public void requestSucceded(JSONObject json, Api.ApiReturnType type) {

		Log.d("API","Request "+type+" succeeded!");

		searchExplanationLayout.setVisibility(View.GONE);
		searchResultsList.setVisibility(View.VISIBLE);
		searchingProgress.setVisibility(View.GONE);
		// Keeps the soft keyboard showing after results arrive, so the user can go on typing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		if(type == Api.ApiReturnType.kBTYSearchTelvetec) {

			// The mode is set from the response type so the adapter reads the list filled just
			// below. updateState is not called here, so the button colours are left as they were.
			state = BANANITIES;
			
			JSONArray bananities = new JSONArray();
			
			// Get the array of results from the data object returned by the server
			try {
				bananities = json.getJSONArray("data");
			} catch (JSONException e) {
				e.printStackTrace();
				// A response without a "data" array is treated as a failure with code 0. The
				// earlier results stay in the list but are hidden.
				requestFailed(0, type);
				return;
			}
			
			// A new list replaces the previous results instead of adding to them.
			foundBananities = new ArrayList<Topic>();
			
			for(int elementNum = 0; elementNum < bananities.length(); elementNum++) {
				
				// If parsing throws, the entry is left out.
				Topic newTelvetec = new Topic();
				try {
					newTelvetec = parser.parseTelvetec(bananities.getJSONObject(elementNum));
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				foundBananities.add(newTelvetec);
				
			}
			
			((SearchResultsAdapter)searchResultsList.getAdapter()).update();

		} else if(type == Api.ApiReturnType.kBTYSearchUSer) {

			
			// Same as the telvetec branch, but for users: the mode follows the response so the
			// adapter counts foundUsers.
			state = USERS;
			
			JSONArray users = new JSONArray();
			
			// Get the array of results from the data object returned by the server
			try {
				users = json.getJSONArray("data");
			} catch (JSONException e) {
				e.printStackTrace();
				// A missing "data" array is handled the same way as in the telvetec branch.
				requestFailed(0, type);
				return;
			}
			
			foundUsers = new ArrayList<User>();
			
			for(int elementNum = 0; elementNum < users.length(); elementNum++) {
				
				// If parsing throws, the entry is left out.
				User newUser = new User();
				try {
					newUser = parser.parseUser(users.getJSONObject(elementNum));
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				foundUsers.add(newUser);
				
			}
			
			((SearchResultsAdapter)searchResultsList.getAdapter()).update();
			
		}

	}

	@Override
	public void requestFailed(int code, Api.ApiReturnType type) {

		// Any failure brings back the explanation, hides the list and the progress bar, and shows
		// an error toast. The found lists are kept, so a later success or mode change can show
		// them again.
		searchExplanationLayout.setVisibility(View.VISIBLE);
		searchResultsList.setVisibility(View.GONE);
		searchingProgress.setVisibility(View.GONE);
		Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();

	}

}
