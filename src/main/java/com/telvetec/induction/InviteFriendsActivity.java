/*
 * Shows the friends of a user who has just joined through Facebook or Twitter. onCreate greets the
 * stored nick and starts a fetch chosen by the "RegisterMethod" extra, and every reply comes back
 * through requestSucceded keyed by SocialApiReturnType. Facebook takes one call. Twitter chains
 * three calls, each started from the previous reply: friend ids, then follower ids, then the
 * profiles of ids found in both lists. When the friends arrive, the list takes the progress bar's
 * place; a failure at any step only hides the progress bar and shows a toast.
 */
package com.telvetec.induction;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.telvetec.api.SocialApiDelegate;
import com.telvetec.model.Friend;
import com.telvetec.thirdPartyUtils.LazyAdapter;
import com.telvetec.utils.FacebookUtils;
import com.telvetec.utils.TwitterUtils;
import com.evtenor.telvetec.R;

import java.util.ArrayList;
import java.util.List;

import twitter4j.TwitterException;

public class InviteFriendsActivity extends SherlockActivity implements SocialApiDelegate {
	
	Context context;
	ListView list;
	ProgressBar progress;
	TextView inviteFriends;
	List<Friend> listOfFriends;
	TwitterUtils twitterUtils;
	FacebookUtils facebookUtils;
	List<Long> friendsIds;
	List<Long> followersIds;
	List<Long> intersection;
	/**
	 * Static, so every instance shares it; each onCreate assigns it again.
	 */
	private static SharedPreferences mPrefs;
	
	public InviteFriendsActivity(){
		context = this;
	}
	
	@Override 
	  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.invite_friends);
	    
	    // Get preferences
	    mPrefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
	    // With no stored nick this is null, and the greeting reads "Welcome null".
	    String nick = mPrefs.getString("nick", null);
	    
	    CharSequence text = "Welcome " + nick;
	    int duration = Toast.LENGTH_SHORT;
		
	    Toast toast = Toast.makeText(context, text, duration);
	    toast.show();
	    
	    
	    twitterUtils = new TwitterUtils(this);
	    facebookUtils = new FacebookUtils(this);
	    
	    // Get UI elements
	    list = (ListView) findViewById(R.id.list_people);
	    progress = (ProgressBar) findViewById(R.id.progress);
	    inviteFriends = (TextView) findViewById(R.id.invitefriends_text);
	    
	    // Set invite text
	    inviteFriends.setText(getString(R.string.invite_friends, 0));
	    
	    
	    // Check the register method (Facebook or Twitter)
	    String registerMethod = getIntent().getStringExtra("RegisterMethod");
	    Log.d("TELVETEC", "Register method: " + registerMethod);
	    
	    // The extra must be present for this call. A value other than the two checked starts no
	    // fetch, so the progress bar stays up.
	    if(registerMethod.equalsIgnoreCase("Facebook")){
	    	Log.d("TELVETEC","Getting facebook friends...");
			facebookUtils.getFacebookFriends();
	    }
	    else if(registerMethod.equalsIgnoreCase("Twitter")){
		    Log.d("TELVETEC", "Getting twitter friends...");
		    try {
				twitterUtils.getFriendsIds(context);
			} catch (TwitterException e) {
				e.printStackTrace();
				// Fails with a null type; requestFailed ignores all of its arguments.
				requestFailed(e.getMessage(), false, null);
			}
	    }
	    
	    // Hide soft keyboard when starting the activity
 		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }
	
	/**
	 * Looks the list up again and installs a new adapter on each call; context is this activity,
	 * so the cast holds.
	 */
	public void reloadList(List<Friend> listOfFriends){
		
		ListView list = (ListView) findViewById(R.id.list_people);
		LazyAdapter adapter = new LazyAdapter((Activity) context, listOfFriends);
	    list.setAdapter(adapter);
		
	}

	@Override
	public void requestSucceded(Object object, SocialApiReturnType type) {
		
		if(type == SocialApiReturnType.kTWFriends){
			Log.d("TWITTER", "Friends retrieved.");
			// Unchecked cast; the Twitter helper is relied on to deliver List<Long> for this type.
			friendsIds = (List<Long>) object;
			
			try {
				twitterUtils.getFollowersIds(context);
			} catch (TwitterException e) {
				e.printStackTrace();
				requestFailed(e.getMessage(), false, null);
			}
		}
		else if(type == SocialApiReturnType.kTWFollowers){
			Log.d("TWITTER", "Followers retrieved.");
			followersIds = (List<Long>) object;
			
			// Keeps friend ids that are also follower ids, in friendsIds order. Friends [1,2,3]
			// and followers [2,3,4] give [2,3]. This step needs friendsIds from the earlier reply.
			intersection = new ArrayList<Long>();
			for(Long friendId : friendsIds){
				if (followersIds.contains(friendId)){
					intersection.add(friendId);
				}
		    }
			
			try {
				twitterUtils.getUsersProfiles(intersection, context);
			} catch (TwitterException e) {
				e.printStackTrace();
				requestFailed(e.getMessage(), false, null);
			}
			
		}else if(type == SocialApiReturnType.kTWUserProfile){
			Log.d("TWITTER", "Profiles retrieved.");
			listOfFriends = (List<Friend>) object;
			
			reloadList(listOfFriends);
			
			Log.d("TWITTER", "Number of friends: " + listOfFriends.size());

			//Show List and hide Progress Bar
			progress.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}else if(type == SocialApiReturnType.kFBFriends){
			Log.d("FACEBOOK", "Friends retrieved.");
			listOfFriends = (List<Friend>) object;
			
			reloadList(listOfFriends);
			
			Log.d("FACEBOOK", "Number of friends: " + listOfFriends.size());

			//Show List and hide Progress Bar
			progress.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * A failure hides the progress bar and shows the error; the list stays hidden.
	 */
	@Override
	public void requestFailed(String error, boolean openSession,
			SocialApiReturnType type) {
		// The error text is not shown; the toast always uses the generic error string.
		progress.setVisibility(View.GONE);
		Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onBackPressed() {
		
		// Both helpers are cancelled whichever network was used, so whichever fetch is still
		// running is stopped.
		finish();
		facebookUtils.cancellRequest();
		twitterUtils.cancellRequest();
    }
}
