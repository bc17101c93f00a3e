/*
 * Adapter for a pull-to-refresh list of wall posts, with a profile header as row 0 whenever a user
 * is set. loadPage picks the user wall, the topic wall or the general wall, depending on which of
 * user or telvetec is set. Api replies return to this same object through requestSucceded and
 * requestFailed, which parse the posts and merge them into data. A refresh puts new posts at the
 * front; paging adds them at the back. The updatingWall and loadingPage flags carry state between
 * a request and its reply, and a delete goes out through deletePost and is applied by
 * removePostFromWall.
 */
package com.evtenor.telvetec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.model.AppData;
import com.telvetec.model.Media;
import com.telvetec.model.Post;
import com.telvetec.model.Topic;
import com.telvetec.model.User;
import com.telvetec.utils.InterfaceUtils;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;
import com.foound.widget.AmazingAdapter;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the list adapter, the Api delegate and the card delegate at once: the Api built in the
 * constructor reports back here, and each card is filled with this adapter as its delegate.
 */
public class WallAdapter extends AmazingAdapter implements Api.ApiDelegate, CardDelegate{

	public Api api;
	public SherlockFragmentActivity activity;
	/**
	 * Posts in display order, excluding the header row. A refresh replaces it with a new list, so
	 * whoever passed the original list stops seeing changes after the first front merge.
	 */
	public List<Post> data;
	/**
	 * Working copy that a front merge builds before it is copied into data.
	 */
	public List<Post> provisionalData;
	
	private PullToRefreshListView myPullToRefreshListView;
	private WallFragment mWallFragment;
	private ListView myList;
	private View myLoadingView;
	private SharedPreferences mPrefs;
	private ProgressDialog deletingPostDialog;
	
	/**
	 * Id of the post whose delete request is in flight; a second deletePost before the reply
	 * overwrites it.
	 */
	private String modifiedPost;
	
	/**
	 * Row view types must stay within 0..2, because getViewTypeCount reports 3.
	 */
	private static int POST_CARD = 0;
	private static int POST_TEXT_CARD = 1;
	private static int USER_HEADER = 2; 
	/**
	 * Request code passed when opening settings, so the activity can recognise the result.
	 */
	public static int SETTINGS = 3; 
	
	private static int DISCONNECTED = 4;
	private static int CONNECTED = 5;
	
	/**
	 * Read by the Facebook session callback when the session opens.
	 */
	private int state = DISCONNECTED;
	private ILoadingLayout loadingLayoutProxy;
	private Session.StatusCallback statusCallback;
	
	private ApiResponseParser parser;
	/**
	 * True from updateWall until a wall reply or failure arrives; it decides whether new posts
	 * merge at the front or the back.
	 */
	private boolean updatingWall;
	public User user = null;
	public Topic telvetec = null;
	
	/**
	 * Needs a pull-to-refresh view whose inner list is in lv; the loading footer is inflated once
	 * here and later added and removed by loadPage and requestSucceded.
	 */
	public WallAdapter(SherlockFragmentActivity activity, List<Post> listOfComments, PullToRefreshListView myPullToRefreshListView, WallFragment wallFragment) {
		mWallFragment = wallFragment;
		this.activity = activity;
		this.data = listOfComments;
		api = new Api(this, activity);
		parser = new ApiResponseParser();
		deletingPostDialog = new ProgressDialog(activity);
		
		myList = myPullToRefreshListView.lv;
		myLoadingView = activity.getLayoutInflater().inflate(R.layout.w_loading_view, null);
		
		this.myPullToRefreshListView = myPullToRefreshListView;
		
	    loadingLayoutProxy = this.myPullToRefreshListView.getLoadingLayoutProxy();
	    
	    myList.setDivider(null);
	    myList.setDividerHeight(0);
	    statusCallback = new SessionStatusCallback(this);
	    
	    // Each header label of the pull-to-refresh loading layouts gets the title colour and light
	    // font.
	    HashSet<LoadingLayout> loadingLayouts = loadingLayoutProxy.getLoadingLayouts();
	    for (LoadingLayout loadingLayout : loadingLayouts) {
	    	TextView pullToRefreshHeaderText = loadingLayout.getHeaderLabel();
	    	pullToRefreshHeaderText.setTextColor(activity.getResources().getColor(R.color.brown_titles));
	    	InterfaceUtils.setRobotoLight(activity.getAssets(), pullToRefreshHeaderText);
	    }
	    
	    // The same preferences file is read again in getAmazingView for the saved nick and type.
	    mPrefs = activity.getSharedPreferences((String) null, Context.MODE_PRIVATE);
	    updatingWall = false;
	    // Starts false so the first page request from onNextPageRequested is allowed through.
	    loadingPage = false;
	}
	
	public void refreshVisibleRows(){
		// Visible positions map to children by offset; for example, first 3 and last 6 rebinds
		// children 0..3 as positions 3..6.
		int initialPosition = myList.getFirstVisiblePosition();
        int endingPosition = myList.getLastVisiblePosition();
        Log.d("TELVETEC", "Ini: " + initialPosition + " End: " + endingPosition + " Num: " + myList.getChildCount());
        // A negative first position means there is nothing visible to rebind.
        if (initialPosition < 0) {
            return;
        }
         
        for (int i = initialPosition; i <= endingPosition && i < getCount(); i++) {
            View view = myList.getChildAt(i - initialPosition);
            // Rows are rebound in place through getView with their current views, so nothing is
            // inflated again. Child j is the row at position first + j; the loading footer (past
            // the adapter's own count) is left alone.
            myList.getAdapter().getView(i, view, myList);
            Log.d("TELVETEC", "Refreshing element: " + i);
        }
	}
	
	/**
	 * Keeps a reference to the adapter so it can read its state and call the private
	 * sendRequestDialog.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		
		private WallAdapter wallAdapter;
		
		public SessionStatusCallback(WallAdapter wallAdapter){
			this.wallAdapter = wallAdapter;
		}
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Only an open session can send requests; the callback comes again once it opens.
			if (!session.isOpened()) return;
			// DISCONNECTED and CONNECTED both lead to the same requests dialog.
			if (wallAdapter.state == DISCONNECTED){
				wallAdapter.sendRequestDialog();
			}
			else if (wallAdapter.state == CONNECTED){
				wallAdapter.sendRequestDialog();
			}
		}
    }

	/**
	 * A refresh always reloads page 0 and flags the reply to merge at the front. It calls loadPage
	 * directly, so it is not blocked by loadingPage.
	 */
	public void updateWall(){
		updatingWall = true;
		loadPage(0);
		Log.d("TELVETEC", "Update page: " + 0);
	}
	
	
	/**
	 * Sets loadingPage before sending so scroll-triggered page requests stop until the reply. The
	 * footer is added only for pages above 0 and only while exactly one footer is present, so a
	 * second call does not add it again.
	 */
	public void loadPage(int page){
		loadingPage = true;
		if (page > 0 && myList.getFooterViewsCount() == 1)
			myList.addFooterView(myLoadingView);
		
		// user wins over telvetec; with neither set, the general wall is fetched.
		if (user != null)api.getWallForUser(user.userId, page);
		else if (telvetec != null) api.getTelvetecWall(telvetec.topicId, page);
		else api.getWall(page);
	}
	
	/**
	 * Entries that fail to parse are skipped. Each parsed post is also stored in AppData's posts
	 * under its postId; an empty array gives an empty list.
	 */
	public List<Post> toListOfComments(JSONArray jsonList){
		List<Post> list = new ArrayList<Post>();
		for (int i = 0; i < jsonList.length(); i++) {
			Post comment = null;
			try {
				comment = parser.parsePost(jsonList.getJSONObject(i));
				
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			
			list.add(comment);
			AppData.getInstance().posts.put(comment.postId, comment);
		}
		return list;
	}
	
	@Override
	public int getCount() {
		// The header row adds one position when a user is set; getItem and getItemViewType shift
		// positions back to match.
		return (user != null) ? data.size() + 1 : data.size(); 
	}

	/**
	 * Merges by cardId, ignoring case. Example: data [A,B,C] and list [D,B'] give [D,A,B,C] after
	 * D, since new posts are inserted in order from index 0. Then B' replaces B in place, giving
	 * [D,A,B',C]. Posts from the list being merged are searched too, so a repeated cardId in one
	 * reply replaces its earlier copy. A null data leaves everything unchanged.
	 */
	public void addCommentsToTheFront(List<Post> list) {
		if (data != null){
			boolean encontrado = false;
			int j = 0;
			
			provisionalData = new ArrayList<Post>();
			provisionalData.addAll(data);
			
			for (Post post : list){
				encontrado = false;
				int k = 0;
				for (Post data : provisionalData){
					if (data.cardId.equalsIgnoreCase(post.cardId)){
						encontrado = true;
						break;
					}
						
					k++;
				}
				
				// existing cards are replaced in place, new ones go to the front
				if (encontrado){
					if (provisionalData.size() > k){
						provisionalData.remove(k);
					}
					provisionalData.add(k, post);
				}else{
					provisionalData.add(j, post);
					j++;	
				}
			}
			// data becomes a new ArrayList, so earlier references to the old list are not updated.
			data = new ArrayList<Post>();
			data.addAll(provisionalData);
		}
	}
	
	/**
	 * Appends without checking cardIds, then calls nextPage; a front merge does not call it.
	 */
	public void addCommentsToTheBack(List<Post> list) {
		data.addAll(list);
		nextPage();
	}
	@Override
	public Object getItem(int position) {  
		// Position 0 is the header and has no post, so it returns null. Later positions step back
		// by one into data.
		if (user != null){
			if (position == 0) return null;
			position--;
		}
		
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * True while a page request is out. An empty page leaves it true, which stops
	 * onNextPageRequested until a non-empty reply or a failure clears it.
	 */
	private boolean loadingPage;

	@Override
	protected void onNextPageRequested(int page) {
		if (!loadingPage){
			Log.d("TELVETEC", "Load page: " + page);
			loadPage(page - 1);
		}
	}

	/**
	 * Cached views of one card row, stored as the row's tag. userNick and userType are read from
	 * preferences when the row is inflated, so a recycled row keeps the values it was created
	 * with.
	 */
	static class ViewHolderItem {
		 View commentLayout;
		 View replyLayout;
		 TextView commentText;
		 TextView replies;
		 TextView numberReplies;
		 TextView commentTime;
		 TextView repliedText;
		 TextView authorText;
		 ImageView authorImage;
	    ImageView postMedia;
        ImageView deleteImage;
	    ImageView playImage;
	    ImageView favoriteImage;
	    ImageView repliedImage;
	    String userNick;
	    int userType;
	    
	    ToggleButton vote;
	}
    
	/**
	 * Card rows reuse their holder from the tag; the header row looks up its views and sets its
	 * listeners again on every bind.
	 */
	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
				
		View vi = convertView;
		int type = getItemViewType(position);
		
		if (type == POST_CARD || type == POST_TEXT_CARD){
		    ViewHolderItem viewHolder;
			if (vi == null) {
				// A recycled convertView always has the same type as the position, because
				// getItemViewType drives the recycling, so the cast tag is a ViewHolderItem.
				if (type == POST_CARD) 
			        vi = activity.getLayoutInflater().inflate(R.layout.w_card, parent, false);
				else vi = activity.getLayoutInflater().inflate(R.layout.w_card_text, parent, false);
		    
		        viewHolder = new ViewHolderItem();
		        viewHolder.commentLayout = vi.findViewById(R.id.commenttext_layout);
				viewHolder.replyLayout = vi.findViewById(R.id.replies_layout);
		        viewHolder.commentText = (TextView)vi.findViewById(R.id.comment_text);
		        viewHolder.commentTime = (TextView)vi.findViewById(R.id.time_comment);
		        viewHolder.replies = (TextView)vi.findViewById(R.id.replies_text);
		        viewHolder.numberReplies = (TextView)viewHolder.replyLayout.findViewById(R.id.replies_text);
		        viewHolder.repliedText = (TextView)vi.findViewById(R.id.replied_text);
		        viewHolder.authorImage = (ImageView)vi.findViewById(R.id.author_image);
		        viewHolder.postMedia = (ImageView)vi.findViewById(R.id.commentmedia_image);
		        viewHolder.deleteImage = (ImageView)vi.findViewById(R.id.delete_image);
		        viewHolder.playImage = (ImageView)vi.findViewById(R.id.play_image);
		        viewHolder.favoriteImage = (ImageView)vi.findViewById(R.id.favorite_image);
		        viewHolder.repliedImage = (ImageView)vi.findViewById(R.id.replied_imgae);
		        viewHolder.authorText = (TextView)vi.findViewById(R.id.author_text);
		        viewHolder.vote = (ToggleButton)vi.findViewById(R.id.vote_toggle);
		        
		        InterfaceUtils.setRobotoLight(activity.getAssets(), viewHolder.commentText);
		        InterfaceUtils.setRobotoMedium(activity.getAssets(), viewHolder.authorText);
		        InterfaceUtils.setRobotoRegular(activity.getAssets(), viewHolder.commentTime);
		        InterfaceUtils.setRobotoSlabLight(activity.getAssets(), viewHolder.replies);
		        InterfaceUtils.setRobotoSlabLight(activity.getAssets(), viewHolder.numberReplies);
		        InterfaceUtils.setRobotoLightItalic(activity.getAssets(), viewHolder.repliedText);
		        
		        mPrefs = activity.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		        viewHolder.userNick = mPrefs.getString("nick", null);
		        viewHolder.userType = mPrefs.getInt("type", -1);
	
		        vi.setTag(viewHolder);
		    } else {
		        viewHolder = (ViewHolderItem)vi.getTag();
		    }
			
			// getItem already applies the header offset, so the position is passed through
			// unchanged.
			Post comment = (Post)getItem(position);
			CardFragment.fillComment(vi, comment, this, false, viewHolder);
		}
		else if (type == USER_HEADER){
			// Inflated without a parent; on later binds the recycled header view is reused.
			if (vi == null){
				vi = activity.getLayoutInflater().inflate(R.layout.u_profile_data, null);
		    }
			
			View userDataLayout = vi.findViewById(R.id.userdata_layout);
			RelativeLayout optionsLayout = (RelativeLayout)vi.findViewById(R.id.options_layout);
			RelativeLayout userInfoLayout = (RelativeLayout)vi.findViewById(R.id.userinfo_layout);
			
			final TextView nick = (TextView)vi.findViewById(R.id.nick);
			nick.setText("@" + user.nick);
			TextView realName = (TextView)vi.findViewById(R.id.realname_text);
			
			TextView numFollowersText = (TextView)userDataLayout.findViewById(R.id.numfollowers_text);
			TextView numFavoritersText = (TextView)userDataLayout.findViewById(R.id.numfavoriters_text);
			numFollowersText.setText(String.valueOf(user.numFollows));
			numFavoritersText.setText(String.valueOf(user.numFavoritedMe));
			
			final Button numFollowsButton = (Button)userDataLayout.findViewById(R.id.numfollows_button);
			numFollowsButton.setText(activity.getString(R.string.following));
			final Button numFavoritersButton = (Button)userDataLayout.findViewById(R.id.numfavoriters_button);
			numFavoritersButton.setText(activity.getString(R.string.favoriters_users));
			
			final ToggleButton followButton = (ToggleButton)vi.findViewById(R.id.state_button);
			final Button settingsButton = (Button)vi.findViewById(R.id.settings_button);
			
			Button inviteButton = (Button)vi.findViewById(R.id.invitefriends_button);
			
			inviteButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Session session = Session.getActiveSession();

			        // A session that is neither open nor closed is opened for read with the
			        // callback. Otherwise openActiveSession is called with UI allowed, and the
			        // callback shows the dialog once it is open.
			        if (!session.isOpened() && !session.isClosed()) {
			            session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
			        } else {
			        	Session.openActiveSession(activity, true, statusCallback);
			        }
				}
			});
			inviteButton.setEnabled(true);
			
			// The nick stays hidden; the name goes to realName and, for other users, to the action
			// bar title.
			nick.setVisibility(View.INVISIBLE);
			realName.setText(user.name);
			optionsLayout.setVisibility(View.GONE);
			
			final AlertDialog.Builder favoriteBuilder = new AlertDialog.Builder(activity);
			// Positive clears the relation and feeling. Negative re-checks the toggle, because the
			// click that opened the dialog had already unchecked it.
			final DialogInterface.OnClickListener smallFollowDialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	// Sends the same relation value that is then stored in user.feeling.
			        	api.setRelationWithUser(0, user.userId, 0);
			        	user.feeling = 0;
			        	
				        FlurryAgent.logEvent("Profile - Unfavorite User");
				        
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			        	
			            followButton.setChecked(true);
			            break;
			        }
			    }
			};
		
			String userNick = mPrefs.getString("nick", null);
			// The saved nick decides whether this is the viewer's own profile, which shows the
			// options layout instead of the follow controls. A missing nick is another user's.
			if (user.nick.equalsIgnoreCase(userNick)){
				userInfoLayout.setVisibility(View.GONE);
				optionsLayout.setVisibility(View.VISIBLE);
			}
			else{
				userInfoLayout.setVisibility(View.VISIBLE);
				optionsLayout.setVisibility(View.GONE);
				activity.getSupportActionBar().setTitle("@" + user.nick);
				// Feeling 1 shows checked, 0 unchecked, and 2 checked with the blocked style; any
				// other value leaves the toggle as it is.
				if (user.feeling == 1) followButton.setChecked(true);
				else if (user.feeling == 0) followButton.setChecked(false);
				else if (user.feeling == 2){
					followButton.setChecked(true);
					followButton.setBackgroundColor(activity.getResources().getColor(R.color.red_love));
					followButton.setText(R.string.blocked);
					followButton.setTextColor(activity.getResources().getColor(R.color.white));
					followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.b_telvetec_blocked, 0, 0, 0);
				}
			}
			followButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// Feeling 1 asks for confirmation before unfavouriting; 2 goes
							// straight to 0; 0 goes to 1. In every case the button is then
							// restyled to the normal toggle look, replacing the blocked style set
							// above.
							if (user.feeling == 1){
							   favoriteBuilder.setMessage(activity.getString(R.string.unfavorite_user_confirmation))
								  .setPositiveButton(activity.getString(R.string.yes), smallFollowDialogClickListener)
								  .setNegativeButton(activity.getString(R.string.no), smallFollowDialogClickListener)
								  .show();  
							}
							else {
								if (user.feeling == 2){
									api.setRelationWithUser(0, user.userId, 0);
							        user.feeling = 0;
								}
								else if (user.feeling == 0){
						        	api.setRelationWithUser(1, user.userId, 0);
						        	user.feeling = 1;
						        	
							        FlurryAgent.logEvent("Profile - Favorite User");
								}
							}
							
							// States and colours pair by index: checked shows light yellow text,
							// unchecked shows blue.
							int[][] states = new int[][] {
								    new int[] {android.R.attr.state_checked}, 
								    new int[] { -android.R.attr.state_checked}
								};

								int[] colors = new int[] {
								    activity.getResources().getColor(R.color.light_yellow_background),
								    activity.getResources().getColor(R.color.blue_followuser)
								};

							followButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.u_followuser_toggle_background));
							followButton.setTextOn(activity.getString(R.string.favorite));
							followButton.setTextOff(activity.getString(R.string.favorite));
							followButton.setTextColor(new ColorStateList(states, colors));
							followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.u_followuser_toggle_drawable, 0, 0, 0);
							followButton.setEnabled(true);
						}
					});
			
			final ImageView profilePicture = (ImageView)vi.findViewById(R.id.user_image);
			// CENTER suits the placeholder; only a successful load switches to CENTER_CROP, so an
			// error leaves the placeholder centred.
			profilePicture.setScaleType(ImageView.ScaleType.CENTER);
			Picasso.with(activity)
			  .load(Api.getUserPictureURL(user.pictureName, 512))
			  .placeholder(R.drawable.u_preload_image)
			  .into(profilePicture, 
					  new Callback() {
						
						@Override
						public void onSuccess() {
							profilePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
						
						@Override
						public void onError() {}
					});
			
			settingsButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, SettingsActivity.class);
						activity.startActivityForResult(intent, SETTINGS);
					}
				});
			
			numFollowsButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, UsersTopicsLinksListActivity.class);
							// Passing the user as an extra needs User to be Parcelable or
							// Serializable for putExtra to accept it.
							intent.putExtra("user", user);
							intent.putExtra("type", UsersTopicsLinksListActivity.FOLLOWING);
							activity.startActivity(intent);
						}
					});
			
			numFavoritersButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, UsersTopicsLinksListActivity.class);
							intent.putExtra("user", user);
							intent.putExtra("type", UsersTopicsLinksListActivity.FAVORITEOF);
							activity.startActivity(intent);
						}
					});
			
			
			
			InterfaceUtils.setRobotoLight(activity.getAssets(), numFollowsButton);
			InterfaceUtils.setRobotoLight(activity.getAssets(), numFollowersText);
			InterfaceUtils.setRobotoLight(activity.getAssets(), numFavoritersButton);
			InterfaceUtils.setRobotoLight(activity.getAssets(), numFavoritersText);
			InterfaceUtils.setRobotoLight(activity.getAssets(), realName);
			InterfaceUtils.setRobotoSlabLight(activity.getAssets(), nick);
		}
		return vi;
	}
	
	/**
	 * Shows a Facebook requests dialog on the active session with a fixed message. A cancellation
	 * closes silently; any other error shows a toast.
	 */
	private void sendRequestDialog() {
	    Bundle params = new Bundle();
	    params.putString("message", "Follow your Passions. A new way to boost them");
	    Session session = Session.getActiveSession();

	    WebDialog requestsDialog = (
	        new WebDialog.RequestsDialogBuilder(activity,
	            session,
	            params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                @Override
	                public void onComplete(Bundle values,
	                    FacebookException error) {
	                    if (error != null) {
	                        if (!(error instanceof FacebookOperationCanceledException)) {
	                            Toast.makeText(activity.getApplicationContext(), 
	                                "Network Error", 
	                                Toast.LENGTH_SHORT).show();
	                        }
	                    } else {
	                        values.getString("request");
	                    }
	                }

	            })
	            .build();
	    requestsDialog.show();
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns: 0, 1 and 2.
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		int type;
		if (user == null || position != 0){
			Post post = (Post)getItem(position);
			Media postMedia = null;
			if (post.mainMedia == null){
				if (post.mediaArray != null){
					// falls back to the last media when no id matches
					for (int i = 0; i < post.mediaArray.length; i++){
						postMedia = (Media)post.mediaArray[i];
						if (postMedia.mediaId.equalsIgnoreCase(post.mainMediaId)){
							  break;
						}
					}
				}
			}
			else postMedia = post.mainMedia;
			
			// The media type is a string parsed here, so a non-numeric value throws
			// NumberFormatException.
			int mediaType = (postMedia != null) ? Integer.valueOf(postMedia.type) : 0;
			
			// Only the listed codes get the card layout with media; every other code, including 0
			// for no media, gets the text card.
			switch (mediaType) {
			case 1100:
			case 1101:
			case 1102:
			case 1200:
			case 1201:
			case 1202:
			case 1301:
			case 1304:
			case 2001:
			type = POST_CARD;
			break;

			default:
				type = POST_TEXT_CARD;
				break;
			}
		}
		else type = USER_HEADER;
		return type;
	}
		
	@Override
	public void requestSucceded(JSONObject jsonResult, Api.ApiReturnType type) {
		Log.d("API", "Request succeeded: " + type);
		Log.d("API", "Request response: " + jsonResult);
		// leemos la respuesta
		if ( (type == Api.ApiReturnType.kBTYWall) || (type == Api.ApiReturnType.kBTYTelvetecWall) || (type == Api.ApiReturnType.kBTYUserWall) ){
			Log.d("API", "Wall of type: " + type);
			// Starts as an empty array, so a reply without "data" falls through to the empty-page
			// branch.
			JSONArray jsonListOfPosts = new JSONArray();
			try {
				jsonListOfPosts= jsonResult.getJSONArray("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (jsonListOfPosts.length() > 0){
				List<Post> newPosts = new ArrayList<Post>();
				newPosts = toListOfComments(jsonListOfPosts);	
				// A refresh reply ends the pull header and merges at the front; any other reply is
				// a page appended at the back.
				if (updatingWall) {
					updatingWall = false;
					myPullToRefreshListView.onRefreshComplete();
					addCommentsToTheFront(newPosts);
				}
				else {
					addCommentsToTheBack(newPosts);
				}
				
				if (mWallFragment != null){
					
					// The array was non-empty here, so newPosts is empty only when every entry
					// failed to parse.
					if (newPosts.size() == 0) 
						mWallFragment.showBuildingWallMessage();
					else
						mWallFragment.hideBuildingWallMessage();
					
				}
					
				// Re-enables paging; clearing loadingPage lets the next onNextPageRequested go
				// out.
				notifyDataSetChanged();
				notifyMayHaveMorePages();
				loadingPage = false;
			}
			else{
				// An empty wall ends the refresh, stops paging and removes the footer; loadingPage
				// is left true to block further page requests.
				myPullToRefreshListView.onRefreshComplete();
				notifyNoMorePages();
				myList.removeFooterView(myLoadingView);
				loadingPage = true;
			}
		}else if(type == Api.ApiReturnType.kBTYSetFeeling){
			Log.d("API", "Response: " + jsonResult);
		}else if (type == Api.ApiReturnType.kBTYReshakeComment){
			try {
				Log.d("TELVETEC", "Repost: " + jsonResult);
				String commentId = jsonResult.getString("data");
				Log.d("TELVETEC", "commentId reposted: " + commentId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (type == Api.ApiReturnType.kBTYDeleteComment){
			// The reply does not carry the deleted id, so the id saved by deletePost is used.
			deletingPostDialog.dismiss();
			removePostFromWall(modifiedPost);
		}
		else if (type == Api.ApiReturnType.kBTYVoteComment){
			Log.d("TELVETEC", "Post voted: " + jsonResult);
		}
	}

	@Override
	public void requestFailed(int errNum, Api.ApiReturnType type) {
		Log.d("TELVETEC", "Error " + errNum + ": " + type);
		// A failed wall page or refresh lets the next refresh or page go out, and closes the header.
		if ((type == Api.ApiReturnType.kBTYWall) || (type == Api.ApiReturnType.kBTYTelvetecWall) || (type == Api.ApiReturnType.kBTYUserWall)) {
			updatingWall = false;
			loadingPage = false;
			myPullToRefreshListView.onRefreshComplete();
		}
		// Dismissed on every failure type, even when no delete was pending; Dialog.dismiss does
		// nothing when the dialog is not showing.
		deletingPostDialog.dismiss();
		Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void repostPost(String comment_id) {
	}

	@Override
	public void deletePost(String comment_id) {
		modifiedPost = comment_id;
		deletingPostDialog.setMessage(activity.getString(R.string.deleting_post));
		deletingPostDialog.show();
		api.deleteComment(comment_id);
	}
	
	/**
	 * Removes every post whose postId matches, ignoring case. Example: in [A,X,X,B], removing X at
	 * index 1 steps i back, so the second X, now shifted to index 1, is checked too.
	 */
	public void removePostFromWall(String comment_id){
		Log.d("TELVETEC", "deletePost with id: " + comment_id);
		ArrayList<Post> comments = (ArrayList<Post>)data;
		for (int i = 0; i < data.size(); i++){
			Post post = data.get(i);
			if (post.postId.equalsIgnoreCase(comment_id))
				comments.remove(i--);
		}
		data = comments;
		notifyDataSetChanged();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

}
