/*
 * Builds a strip of tappable tag cells for the topics, users and links passed to setParameters,
 * which must be called before the view is created because onCreateView fills the strip at once.
 * One loop covers all cells: topics first, then users, then links. Topic and user cells load a
 * picture, open TopicActivity or UserProfileActivity when tapped, and have a toggle that sends
 * follow or unfollow through Api, asking for confirmation before an unfollow. The fragment is its
 * own Api delegate: every toggle tap records the button and the topic or user it belongs to, and
 * requestFailed uses them to build its error message and undo the toggle.
 */
package com.evtenor.telvetec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.telvetec.api.Api;
import com.telvetec.model.Media;
import com.telvetec.model.Topic;
import com.telvetec.model.User;
import com.telvetec.utils.InterfaceUtils;
import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class UsersTopicsLinksFragment extends SherlockFragment implements Api.ApiDelegate{
	
	private Api api;
	/**
	 * Written by every topic toggle action and read only in requestFailed, so only the latest tap
	 * is kept.
	 */
	private Topic currentTelvetec;
	private User currentUser;	
	/**
	 * Filled by setParameters; a null array counts as zero cells, and the elements are cast to
	 * Topic, User and Media.
	 */
	private Object[] mUsers, mTopics, mLinks;
	private static SharedPreferences mPrefs;
	private View view;
	private ToggleButton currentToggleButton;

	/**
	 * Returns this so it can be chained onto the constructor; the arrays are stored as they are
	 * given.
	 */
	public UsersTopicsLinksFragment setParameters(Object[] users, Object[] topics, Object[] links){
		
		this.mUsers = users;
		this.mTopics = topics;
		this.mLinks = links;
		return this;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.b_users_topics_links, null);
		api = new Api(this, getActivity());
		// Static and shared with other instances; the user cells read the "nick" key from it.
		mPrefs = getActivity().getSharedPreferences((String) null, Context.MODE_PRIVATE);

		fillMentionedBananitiesAndUsers();
		return view;
	}
	
	private void fillMentionedBananitiesAndUsers(){
		
		final FragmentActivity activity = getActivity();
		View bananitiesAndUsersLayout = (View)view.findViewById(R.id.userstopicslinks_layout);
		((ViewGroup)bananitiesAndUsersLayout).removeAllViews();
		bananitiesAndUsersLayout.setVisibility(View.VISIBLE);
		
		LayoutInflater inflater = (LayoutInflater) getSherlockActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		int numberOfBananities = 0, numberOfUsers = 0, numberOfLinks = 0;

		if(mTopics != null){
			numberOfBananities = mTopics.length;
		}
		if(mUsers != null){
			numberOfUsers = mUsers.length;
		}
		if(mLinks != null && mLinks.length>0){
			numberOfLinks = mLinks.length;
		}
		
		// For example 2 topics, 1 user and 3 links give 6 cells: i 0–1 are topics, i 2 is
		// mUsers[0] and i 3–5 are mLinks[0] to mLinks[2].
		int numberOfBananitiesUsersAndLinks = numberOfBananities + numberOfUsers + numberOfLinks;
		if(numberOfBananitiesUsersAndLinks == 0){
			bananitiesAndUsersLayout.setVisibility(View.GONE);
		}
		else{
			for (int i = 0; i < numberOfBananitiesUsersAndLinks; i++){
				View tagCell = inflater.inflate(R.layout.b_tag, null);
				final ImageView tagImage = (ImageView) tagCell.findViewById(R.id.tag_image);
				TextView tagTitle = (TextView) tagCell.findViewById(R.id.tag_text);
				TextView sponsorText = (TextView) tagCell.findViewById(R.id.sponsored_text);
				final ToggleButton smallFollow = (ToggleButton) tagCell.findViewById(R.id.smallfollow_button);
				
				OnClickListener onClicklistener;
				
				if (i < numberOfBananities){
					final Topic currentTag = (Topic)mTopics[i];
					tagTitle.setText("#"+currentTag.title);
					// CENTER is used while the placeholder shows; only a successful load changes
					// it to CENTER_CROP, so after an error it stays CENTER.
					tagImage.setScaleType(ImageView.ScaleType.CENTER);
					Picasso.with(getActivity())
					.load(Api.getTelvetecPictureURL(currentTag.pictureName, InterfaceUtils.SMALL))
					.placeholder(R.drawable.b_preload_image)
					.into(tagImage, new Callback(){

						@Override
						public void onError() {
						}

						@Override
						public void onSuccess() {
							tagImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}

					});
					onClicklistener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, TopicActivity.class);
							intent.putExtra("telvetec", currentTag);
							activity.startActivity(intent);
							FlurryAgent.logEvent("Replies - Telvetec From Post Selected");	
						}
					};
					// Only a sponsor value of 1 shows the sponsored label.
					if (currentTag.sponsor == 1){
						sponsorText.setVisibility(View.VISIBLE);
					}
					else{
						sponsorText.setVisibility(View.GONE);
					}
					final AlertDialog.Builder smallFollowBuilder = new AlertDialog.Builder(activity);
					
					// Yes sends an unfollow with 0. No sets the toggle back to checked, because
					// the tap that opened the dialog had already unchecked it.
					DialogInterface.OnClickListener smallFollowDialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								currentTelvetec = currentTag;
								currentToggleButton = smallFollow;
								api.setFollowing(0, currentTag.topicId, 0);
								FlurryAgent.logEvent("Telvetec - Unollow Telvetec");
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								smallFollow.setChecked(true);
								break;
							}
						}
					};
					
					// Only following == 1 starts the toggle checked.
					if(currentTag.following == 1){
						smallFollow.setChecked(true);
					}
					else{
						smallFollow.setChecked(false);
					}
					smallFollow.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A ToggleButton changes its state before onClick runs, so unchecked
							// here means the user tapped to unfollow and is asked first, while
							// checked means a follow, which is sent straight away.
							if(!smallFollow.isChecked()){
								smallFollowBuilder.setMessage(activity.getString(R.string.unfollow_telvetec_confirmation))
								.setPositiveButton(activity.getString(R.string.yes), smallFollowDialogClickListener)
								.setNegativeButton(activity.getString(R.string.no), smallFollowDialogClickListener).show();
							}
							else{
								currentTelvetec = currentTag;
								currentToggleButton = smallFollow;
								api.setFollowing(1, currentTag.topicId, 0);
								FlurryAgent.logEvent("Replies - Follow Telvetec");

							}
						}
					});
				}
				else if(numberOfUsers > 0 && i < numberOfBananities + numberOfUsers){
					// Subtracting the topic count turns the loop index into an index into mUsers.
					final User currentTag = (User)mUsers[i-numberOfBananities];
					smallFollow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.smallfavoritebananity_toggle_background));
					tagImage.setBackgroundColor(activity.getResources().getColor(R.color.blue_followuser));

					tagTitle.setText("@"+currentTag.nick);
					tagImage.setScaleType(ImageView.ScaleType.CENTER);
					Picasso.with(getActivity())
					.load(Api.getUserPictureURL(currentTag.pictureName, InterfaceUtils.SMALL))
					.placeholder(R.drawable.u_preload_image)
					.into(tagImage, new Callback(){

						@Override
						public void onError() {
						}

						@Override
						public void onSuccess() {
							tagImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}

					});
					onClicklistener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, UserProfileActivity.class);
							intent.putExtra("selectedUserNick", currentTag.nick);
							activity.startActivity(intent);
							FlurryAgent.logEvent("Replies - User From Post Selected");
						}
					};
					sponsorText.setVisibility(View.GONE);
					
					
					final AlertDialog.Builder smallFollowBuilder = new AlertDialog.Builder(activity);
					
					DialogInterface.OnClickListener smallFollowDialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								currentUser = currentTag;
								currentToggleButton = smallFollow;
								// Sends 0 as the relation value to remove the favourite; the tap
								// case below sends 1 to add it.
								api.setRelationWithUser(0, currentTag.userId, 0);
								FlurryAgent.logEvent("Replies - Unfavorite User");
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								smallFollow.setChecked(true);
								break;
							}
						}
					};
					
					// The toggle is hidden when the user is the signed-in nick, compared ignoring
					// case, and INVISIBLE keeps its space in the row.
					String userNick = mPrefs.getString("nick", null);
					if (userNick.equalsIgnoreCase(currentTag.nick)){
						smallFollow.setVisibility(View.INVISIBLE);
					}
					else{
						smallFollow.setVisibility(View.VISIBLE);
						// Feeling values other than 0 and 1 leave the toggle as the layout
						// inflated it.
						if (currentTag.feeling == 1){
							smallFollow.setChecked(true);
						}
						else if (currentTag.feeling == 0){
							smallFollow.setChecked(false);
						}
						
					}
					smallFollow.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!smallFollow.isChecked()){
								smallFollowBuilder.setMessage(activity.getString(R.string.unfavorite_user_confirmation))
								.setPositiveButton(activity.getString(R.string.yes), smallFollowDialogClickListener)
								.setNegativeButton(activity.getString(R.string.no), smallFollowDialogClickListener).show();
							}
							else{
								currentUser = currentTag;
								currentToggleButton = smallFollow;
								api.setRelationWithUser(1, currentTag.userId, 0);
								FlurryAgent.logEvent("Replies - Favorite User");
							}
						}
					});
				}
				else{
					sponsorText.setVisibility(View.GONE);
					smallFollow.setVisibility(View.GONE);
					// Subtracting both earlier counts turns the loop index into an index into
					// mLinks.
					final Media currentMedia = (Media)mLinks[i-numberOfBananities-numberOfUsers];
					// A URL that does not start with "http" gets an empty title, and the check
					// below then leaves its cell out.
					if (currentMedia.url.startsWith("http")){
						tagTitle.setText(currentMedia.url);
					}
					else{
						tagTitle.setText("");
					}
					tagImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.r_url));
					tagImage.setBackgroundColor(activity.getResources().getColor(R.color.brown_background));
					
					onClicklistener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentMedia.url));
							// Uses the fragment's own startActivity with a VIEW intent for the
							// parsed URL.
							startActivity(browserIntent);
							FlurryAgent.logEvent("Replies - Web From Post Selected");
						}
					};
				}
				// Every cell with a non-empty title gets the font, the tap handler on its title
				// and image, and the background, and is then added; topic and user titles always
				// have their "#" or "@" prefix.
				if (!tagTitle.getText().toString().equalsIgnoreCase("")){
					InterfaceUtils.setRobotoRegular(activity.getAssets(), tagTitle);
					tagTitle.setOnClickListener(onClicklistener);
					tagImage.setOnClickListener(onClicklistener);
					tagCell.setBackgroundColor(getResources().getColor(R.color.light_yellow_background));
					((ViewGroup)bananitiesAndUsersLayout).addView(tagCell, llp);
					Log.d("TELVETEC", "Add related to post!");
				}
			}
		}
	}
	
	/**
	 * Successful responses change nothing, because the toggle already shows the requested state.
	 */
	@Override
	public void requestSucceded(JSONObject json, Api.ApiReturnType returnType) {

	}

	@Override
	public void requestFailed(int code, Api.ApiReturnType returnType) {
		// Return types other than the two follow calls fall through with this generic message.
		String errorMessage = getResources().getString(R.string.error);
		// currentToggleButton and currentTelvetec or currentUser come from the latest follow tap.
		// The toggle still holds the requested state, so checked means a follow failed. The
		// message's "%@" is replaced with "#title" or "@nick", and the toggle is then flipped
		// back.
		if (returnType == Api.ApiReturnType.kBTYSetFollowing){
			if (currentToggleButton.isChecked()){
				errorMessage = getResources().getString(R.string.error_follow).replace("%@", "#"+currentTelvetec.title);
			}
			else{
				errorMessage = getResources().getString(R.string.error_unfollow).replace("%@", "#"+currentTelvetec.title);
			}
			currentToggleButton.setChecked(currentToggleButton.isChecked() ? false : true);
		}
		else if (returnType == Api.ApiReturnType.kBTYSetRelation){
			if (currentToggleButton.isChecked()){
				errorMessage = getResources().getString(R.string.error_follow).replace("%@", "@"+currentUser.nick);
			}
			else{
				errorMessage = getResources().getString(R.string.error_unfollow).replace("%@", "@"+currentUser.nick);
			}
			currentToggleButton.setChecked(currentToggleButton.isChecked() ? false : true);
		}
		// The toast is shown for every failed request, whatever its type.
		Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
	}
}
