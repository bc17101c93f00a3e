/*
 * Lets the user pick accounts to follow during a step-by-step onboarding flow and sends the picked
 * ids to the server, starting from a list that arrives in the launching Intent. Selection lives in
 * two Boolean lists kept parallel to users. selectedItems holds the current choice, and
 * alreadySelectedItems marks users already followed, who start checked and cannot be unchecked.
 * The row adapter, the follow-all toggle and the "Next" menu item all read or write these lists
 * and refresh the counter label. Pressing Next with enough users selected calls the Api, which
 * answers through requestSucceded or requestFailed; a success opens either another list of friends
 * or the profile completion screen.
 */
package com.telvetec.induction;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.model.User;
import com.telvetec.thirdPartyUtils.ImageLoader;
import com.flurry.android.FlurryAgent;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.evtenor.telvetec.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersActivity extends SherlockFragmentActivity implements Api.ApiDelegate {

	private AmazingListView list;
	private UsersAdapter adapter;
	/**
	 * Holds the activity itself, so the anonymous listeners and the adapter can build dialogs and
	 * toasts without writing UsersActivity.this.
	 */
	private Context context = this;
	
	public ArrayList<User> users;
	public int minElements = 0;
	public int maxElements = 0;
	public int phase = 0;
	public int type = 0;
	/**
	 * Compared against the "type" extra; a missing extra defaults to 0, which shows the users
	 * variant.
	 */
	public static int USERS = 0;
	public static int FRIENDS = 1;
	public ProgressDialog dialog;
	private Api api;
	private ApiResponseParser parser;
	
	private TextView usersSelectedText;
	
	/**
	 * Both lists are indexed exactly like users: entry i describes users.get(i). They are filled
	 * once in onCreate and never change size, which getAmazingView relies on when it calls
	 * get(position).
	 */
	private ArrayList<Boolean>  alreadySelectedItems = new ArrayList<Boolean>();
	private ArrayList<Boolean>  selectedItems = new ArrayList<Boolean>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.i_users);
       
        // api
        api = new Api(this, context);
        parser = new ApiResponseParser();
        
        // users
        users = getIntent().getParcelableArrayListExtra("users");
        minElements = getIntent().getIntExtra("min_elements", 0);
        maxElements = getIntent().getIntExtra("max_elements", 0);
        phase = getIntent().getIntExtra("phase", 0);
        
        // Type can be -> 0: Shows a list of users
        //				  1: Shows a list of friends
        type = getIntent().getIntExtra("type", 0);
        if (type == USERS){
        	// Show suggested users bananities
        	
        	getSupportActionBar().setTitle(getString(R.string.suggested_users));
        	
        } else if (type == FRIENDS){
        	// Show suggested friends
        	
        	getSupportActionBar().setTitle(getString(R.string.suggested_friends));
        }
        
        // view
        list = (AmazingListView) findViewById(R.id.users_list);
        // Created but not shown, so the callbacks always have a dialog to dismiss;
        // onOptionsItemSelected replaces it with a visible one.
        dialog = new ProgressDialog(context);
        
        adapter = new UsersAdapter(this, users);
        list.setAdapter(adapter);
        
        // Users already followed start selected and cannot be unselected
        for (int i = 0; i < users.size(); i++) {
        	User user = users.get(i);
        	if (user.following){
        		selectedItems.add(true); 
        		alreadySelectedItems.add(true);
        	} else {
        		selectedItems.add(false); 
        		alreadySelectedItems.add(false);
        	}
        }	
        updateNumberOfSelectedUsers();
        
        final ToggleButton followAlltoggle = (ToggleButton) findViewById(R.id.followall_button);
        followAlltoggle.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		// Only users not already followed follow the toggle. With alreadySelected [T, F,
        		// F], checking gives [T, T, T] (count 3) and unchecking gives back [T, F, F].
        		for (int j=0; j<users.size(); j++){
        			if (!alreadySelectedItems.get(j)) {
        				selectedItems.set(j, followAlltoggle.isChecked());
        			}
        		}
        		updateNumberOfSelectedUsers();
        		// Makes the visible rows rebind, so their buttons show the new selectedItems
        		// values.
        		list.getAdapter().notifyDataSetChanged();
        	}
        });
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This first version is dim and disabled; onPrepareOptionsMenu rebuilds the item before it
		// is displayed.
		Drawable nextStep = getResources().getDrawable(R.drawable.i_induction_nextstep);
        nextStep.setAlpha(120);
        menu.add("Next").setIcon(nextStep).setEnabled(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int numberOfUsersSelected = numberOfUsersSelected();
		
		// Example: with minElements 5 and 3 selected, "%i" in the message becomes "2". The else
		// branch is the exact complement, so one of the two branches always runs.
		if (numberOfUsersSelected < minElements){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String confirmation = getString(R.string.left_to_go);
            confirmation = confirmation.replace("%i", String.valueOf(minElements-numberOfUsersSelected));
            builder.setMessage(confirmation).setPositiveButton(getString(R.string.yes), null).show();	
		
		} else if (numberOfUsersSelected >= minElements) {
			// Start requesting to the server the id of selected users
			ArrayList<String> usersIds = new ArrayList<String>();
			// Ids are collected in list order and include users who were already followed.
			for (int i = 0; i < selectedItems.size(); i++) {
				boolean selection = selectedItems.get(i);
				if (selection) {
					String userId = users.get(i).userId;
					usersIds.add(userId);
				}
			}
			
			// type 0 sends the selected users, otherwise the selected friends
			if (type == USERS){
				api.nextFromUsers(usersIds);
			} else {
				api.nextFromFriends(usersIds);
			}
			// Shown after the request is issued; requestSucceded and requestFailed dismiss it.
			dialog = ProgressDialog.show(this, "", "");
		}
				
		return true;
	}
	
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu)
	 {
		 // Runs again whenever the adapter calls invalidateOptionsMenu. Only the alpha differs:
		 // 255 at or above minElements, otherwise 120. The item stays enabled in both cases, so
		 // tapping it early shows the "left to go" dialog.
		 if (numberOfUsersSelected() >= minElements){
			 menu.clear();
			 Drawable icon = getResources().getDrawable(R.drawable.i_induction_nextstep);
			 icon.setAlpha(255);
			 menu.add("Next").setIcon(icon).setEnabled(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		 } else {
			 menu.clear();
			 Drawable icon = getResources().getDrawable(R.drawable.i_induction_nextstep);
		     icon.setAlpha(120);
			 menu.add("Next").setIcon(icon).setEnabled(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		 }
	     return true;
	 }
	 
	 @Override
     public void onStart() {
    	 super.onStart();
    	
    	 // Track where the user spends the time (By Flurry analytics)
    	 if (type == USERS) {
    		 // A timed event started here is closed in onStop under the same name, chosen by type,
    		 // so each visible period of the screen is timed.
    		 FlurryAgent.logEvent("Induction - Suggested Users", null, true);
    	 
    	 } else if (type == FRIENDS) {
    		 FlurryAgent.logEvent("Induction - Suggested Friends", null, true);
    	 }
     }
     
     @Override
     public void onStop() {
    	 super.onStop();
    	 if (type == USERS) {
    		 FlurryAgent.endTimedEvent("Induction - Suggested Users");
    	 
    	 } else if (type == FRIENDS) {
    		 FlurryAgent.endTimedEvent("Induction - Suggested Friends");
    	 }
     }
     
     /**
      * Looks the label up again on every call and replaces "%i" in the resource string with the
      * current count.
      */
     public void updateNumberOfSelectedUsers(){
    	 usersSelectedText = (TextView) findViewById(R.id.usersselected_text);
    	 usersSelectedText
     		.setText(getString(R.string.users_selected)
     				.replace("%i", String.valueOf(numberOfUsersSelected())));
     }
	
	/**
	 * Counts every true entry, already-followed users included, in one pass over selectedItems.
	 */
	public int numberOfUsersSelected(){
		int selection = 0;
		for (boolean check:selectedItems){
			if (check){
				selection += 1;
			}
		}
		return selection;
	}
	
	@Override
	public void requestSucceded(JSONObject json, Api.ApiReturnType type) {
		dialog.dismiss();
    	
    	// If "status" is absent or not an int, the exception is only logged and status stays 0, so
    	// the response takes the success path.
    	int status = 0;
		try {
			status = json.getInt("status");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if (status == 0) {
			// Return Succeded
						
			JSONObject data = new JSONObject();
			
			if (json.has("data")) {
				Log.d("TELVETEC", "Data: " + data);
				try {
					data = json.getJSONObject("data");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Only the induction-next reply is handled. Data holding "friends" opens a friends
				// list, data holding "profile" opens the profile screen, and data with neither
				// does nothing beyond closing the dialog.
				if (type == Api.ApiReturnType.kBTYInductionNext) {
					// These values are used for next activity intent extras
					if (data.has("friends")){
						// These locals shadow the fields, so the next screen gets the server's
						// phase and limits, not this screen's.
						ArrayList<User> users = new ArrayList<User>();
						int minElements = 0;
						int maxElements = 0;
						int phase = 0;
						JSONArray usersJson = null;
						try {
							usersJson = data.getJSONArray("friends");
							phase = data.getInt("phase");
							minElements = data.getInt("min_elements");
							maxElements = data.getInt("max_elements");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						for (int i = 0; i < usersJson.length(); i++){
							User user = null;
							try {
								JSONObject userJson = usersJson.getJSONObject(i);
								user = parser.parseUser(userJson);
							} catch (JSONException e) {
								e.printStackTrace();
								// An entry that fails to parse is skipped, so the next list can be
								// shorter than the JSON array.
								continue;
							}
							Log.d("TELVETEC", "Friend user: " + user.nick);
							users.add(user);
						}
						
						// Opens another instance of this activity in friends mode. This one is not
						// finished and stays on the back stack.
						Intent intent = new Intent(this, UsersActivity.class);
						intent.putExtra("type", FRIENDS);
						intent.putParcelableArrayListExtra("users", users);
						intent.putExtra("min_elements", minElements);
						intent.putExtra("max_elements", maxElements);
						intent.putExtra("phase", phase);
						
						startActivity(intent);
					
					} else if (data.has("profile")){
						
						User user = new User();
						int phase = 0;
						JSONObject profile = null;
						try {
							profile = data.getJSONObject("profile");
							phase = data.getInt("phase");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// If parsing throws, user keeps the empty User created above, and that is
						// what is sent as the profile extra.
						try {
							user = parser.parseUser(profile);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						Intent intent = new Intent(this, CompleteProfileActivity.class);
						intent.putExtra("profile", user);
						intent.putExtra("phase", phase);
						
						startActivity(intent);
					}
				}
			}
		} else {
			// Return Succeded, but type of error occurred
			
			// einfo = error information object
			String message = getResources().getString(R.string.error);
			try {
				JSONObject einfo = json.getJSONObject("einfo");
				einfo.getInt("type");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Toast
			  .makeText(this, message, Toast.LENGTH_SHORT)
			  .show();
		}		
	}

	@Override
	public void requestFailed(int code, Api.ApiReturnType type) {
		// The selection is left untouched, so the user can press Next again after a failure.
		dialog.dismiss();
    	
		Toast
		  .makeText(this, getResources().getString(R.string.error), Toast.LENGTH_SHORT)
		  .show();		
	}

	/**
	 * Inner class, so rows read and change the activity's selectedItems, alreadySelectedItems and
	 * minElements directly.
	 */
	public class UsersAdapter extends AmazingAdapter {
		
		private List<User> data;
		private UsersActivity activity;
		public ImageLoader imageLoader;
		
		public UsersAdapter(UsersActivity usersActivity, List<User> listOfUsers) {
			this.activity = usersActivity;
			data = listOfUsers;
			imageLoader = new ImageLoader(activity.getApplicationContext());
		}
		
		@Override
		public int getCount() {
			return data.size();
		}
		
		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, which matches the parallel lists' indexing.
			return position;
		}
		int pagesLoaded = 1;
		
		@Override
		protected void onNextPageRequested(int page) {	
		}
		
		@Override
		public View getAmazingView(final int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// A recycled row still carries the previous row's state, so every property below is
			// reset on each bind.
			if (vi == null) {
				vi = activity.getLayoutInflater().inflate(R.layout.i_users_row, null);
			}
			float scrollY = vi.getScrollY();
			
			final User user = (User) getItem(position);
			TextView userName = (TextView) vi.findViewById(R.id.name_text);
			ImageView userImage = (ImageView) vi.findViewById(R.id.user_image);
			ToggleButton followButton = (ToggleButton) vi.findViewById(R.id.follow_button);

			userName.setText("@" + user.nick);
						
			// The checked state comes from selectedItems rather than from the button itself,
			// because the view may have belonged to another row.
			if (selectedItems.get(position)){
				followButton.setChecked(true);
			} else {
				followButton.setChecked(false);
			}
			
			// Already-followed users get a disabled, half-transparent button, which enforces the
			// rule set up in onCreate.
			if (alreadySelectedItems.get(position)){
				followButton.setEnabled(false);
				followButton.getBackground().setAlpha(120);
			} else {
				followButton.setEnabled(true);
				followButton.getBackground().setAlpha(255);
			}			
			// The listener is reattached on every bind so that it captures this row's position and
			// not a recycled one.
			followButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Switch the value of the boolean array with the id of the selected item
					if (selectedItems.get(position)) {
						
						selectedItems.set(position, false);
						
					} else {
						selectedItems.set(position, true);									
					}
					
					// Scrolls one row past the tapped one, keeping the next candidate in view.
					list.smoothScrollToPosition(position+1);
					int numberOfSelectedUsers = numberOfUsersSelected();
					
					// Example with minElements 3: reaching 2 toasts "Ok! 1 left to go...",
					// reaching 3 toasts the done message, and reaching 4 only updates the label.
					// The menu is refreshed only in the first two cases.
					if (numberOfSelectedUsers < minElements){
						Toast
							.makeText(context, "Ok! " + (minElements - numberOfSelectedUsers) + " left to go...", Toast.LENGTH_SHORT)
							.show(); 
			            activity.invalidateOptionsMenu();
					} else if (numberOfSelectedUsers == minElements){
			            activity.invalidateOptionsMenu();
						Toast
							.makeText(context, "You are done! But you can continue if you wish so...", Toast.LENGTH_SHORT)
							.show();
					}
					updateNumberOfSelectedUsers();
				}
			});

			// Deliberately empty: selection changes only through the click listener above.
			followButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    	// Just change the visual value of the button, not the selection behavior
			    }
			});
			
			//Draw user image
			ImageLoader imageLoader = new ImageLoader(activity);
			userImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageLoader.DisplayImage(Api.getUserPictureURL(user.pictureName, 60), userImage, R.drawable.u_preload_image); // 60px (ICON_SIZE)
			
			return vi;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}
}
