/*
 * Shows a topic's profile page and lets the user follow or unfollow it and its related topics.
 * onActivityCreated sets the header from the topic given to setArguments and asks the Api for the
 * profile. requestSucceded parses the profile, and fillTelvetecInfo fills in the images,
 * description, follower count, master user and one cell per related topic. setFollowButton wires
 * the two main follow toggles as a pair, so each one mirrors the other's checked state. Every
 * follow or unfollow click stores the target topic in currentTelvetec and the clicked toggle in
 * currentFollowToggleButton, then calls api.setFollowing. The kBTYSetFollowing reply is matched
 * against those two fields: success records the toggle's state in the topic, and failure flips the
 * toggle back and shows a toast.
 */
package com.evtenor.telvetec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.telvetec.api.Api;
import com.telvetec.api.Api.ApiReturnType;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.model.Topic;
import com.telvetec.utils.InterfaceUtils;
import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Api replies through requestSucceded and requestFailed, because the Api is created with
 * this fragment as its delegate.
 */
public class TelvetecInfoFragment extends SherlockFragment implements Api.ApiDelegate {
	/**
	 * Starts as the page's topic but is reassigned to whichever topic, main or related, was last
	 * sent a follow request; replies and error texts use whatever it holds at that moment.
	 */
	private Topic currentTelvetec;
	public Api api;
	private ProgressBar telvetecInfoLoading; 
	private View telvetecInfoView;
	private ToggleButton followButton;
	private ToggleButton followFromInfoButton;
	private TextView numberFollowsText;
	private TextView followersText;
	/**
	 * The toggle whose click sent the latest setFollowing request. It stays null until the first
	 * such click, and both requestSucceded and requestFailed skip their follow handling while it
	 * is null.
	 */
	private ToggleButton currentFollowToggleButton;

	public TelvetecInfoFragment(){
	}

	/**
	 * The topic must be set before onActivityCreated, which reads its title and topicId; it is
	 * kept in the saved state for a recreated fragment. Returns this so it can be chained after
	 * the constructor.
	 */
	public SherlockFragment setArguments(Topic telvetec){
		currentTelvetec = telvetec;
		return this;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Topic must be Parcelable; onActivityCreated reads it back under the same key.
		outState.putParcelable("telvetec", currentTelvetec);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A non-null bundle means the fragment was recreated through the no-argument constructor,
		// so the topic from setArguments is absent and is read from the saved state instead.
		if (savedInstanceState != null) {
			currentTelvetec = savedInstanceState.getParcelable("telvetec");
		}

		api = new Api(this, getSherlockActivity());
		// These views are looked up on the activity, not on this fragment's own view, so they must
		// already be in the activity's hierarchy when onActivityCreated runs.
		TextView titleText = (TextView) getSherlockActivity().findViewById(R.id.bananitytitle_text);
		TextView numberFollowersText = (TextView) getSherlockActivity().findViewById(R.id.numberfollowers_text);
		TextView descriptionTitleText = (TextView) getSherlockActivity().findViewById(R.id.descriptiontitle_text);
		TextView masterExplanationText = (TextView) getSherlockActivity().findViewById(R.id.masterexplanation_text);
		telvetecInfoView = getSherlockActivity().findViewById(R.id.bananityinfoinfo_layout);
		telvetecInfoLoading = (ProgressBar) getSherlockActivity().findViewById(R.id.bananityinfo_progressbar);
		followersText = (TextView) getSherlockActivity().findViewById(R.id.followers_text);

		// With a null title this shows #null until requestSucceded replaces it from the profile.
		titleText.setText("#" + currentTelvetec.title);

		InterfaceUtils.setRobotoLight(getActivity().getAssets(), titleText);
		InterfaceUtils.setRobotoThin(getActivity().getAssets(), numberFollowersText);
		InterfaceUtils.setRobotoLight(getActivity().getAssets(), followersText);
		InterfaceUtils.setRobotoMedium(getActivity().getAssets(), descriptionTitleText);
		InterfaceUtils.setRobotoLight(getActivity().getAssets(), masterExplanationText);

		masterExplanationText.setText(getSherlockActivity().getResources().getString(R.string.master_explanation));
		
		// The cast assumes the host is a TopicActivity; the button switches that activity to its
		// WALL page.
		Button infoButton = (Button) getSherlockActivity().findViewById(R.id.info_button);
		infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((TopicActivity) getSherlockActivity()).changeToPage(TopicActivity.WALL);				
			}
		});

		// The answer comes back in requestSucceded or requestFailed with type kBTYTelvetecProfile.
		api.getTelvetecProfile(currentTelvetec.topicId);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Defines the xml file for the fragment
		View view = inflater.inflate(R.layout.b_telvetec_info, container, false);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return view;

	}

	@Override
	public void onStop() {
		super.onStop();
		// Drops any request still in flight so no reply reaches this fragment after it stops; api
		// is set in onActivityCreated, which runs before onStop.
		api.cancelNetworkRequest();
	}

	/**
	 * Called once the profile has been parsed. The telvetec argument is the parsed profile, a
	 * different object from the one passed to setArguments, so the follow buttons and the follower
	 * count work on this parsed copy.
	 */
	private void fillTelvetecInfo(final Topic telvetec){
		View masterLayout = getSherlockActivity().findViewById(R.id.master_layout);
		View masterSeparatorLayout = getSherlockActivity().findViewById(R.id.masterseparator_layout);
		View relatedTagsLayout = getSherlockActivity().findViewById(R.id.relatedbananities_layout);
		View relatedTagsLinearLayout = getSherlockActivity().findViewById(R.id.relatedtags_layout);
		View relatedTagsSeparatorLayout = getSherlockActivity().findViewById(R.id.relatedsseparator_layout);

		followButton = (ToggleButton) getSherlockActivity().findViewById(R.id.follow_toggle);
		followFromInfoButton = (ToggleButton) getSherlockActivity().findViewById(R.id.followfrominfo_toggle);
		TextView descriptionText = (TextView) getSherlockActivity().findViewById(R.id.description_text);
		TextView masterNickText = (TextView) getSherlockActivity().findViewById(R.id.masteruser_text);
		numberFollowsText = (TextView) getSherlockActivity().findViewById(R.id.numberfollowers_text);
		final ImageView image = (ImageView) getSherlockActivity().findViewById(R.id.bananityprofile_image);
		final ImageView smallImage = (ImageView) getSherlockActivity().findViewById(R.id.telvetec_image);
		final ImageView masterImage = (ImageView) getSherlockActivity().findViewById(R.id.masteruser_image);

		// Download telvetec pictures
		image.setScaleType(ScaleType.CENTER);
		Picasso.with(getActivity())
		.load(Api.getTelvetecPictureURL(telvetec.pictureName, InterfaceUtils.LARGE))
		.placeholder(R.drawable.c_preload_image_image)
		.into(image, new Callback() {
			@Override
			public void onSuccess() {
				image.setScaleType(ScaleType.CENTER_CROP);
			}
			@Override
			public void onError() {
			}
		});
		
		smallImage.setScaleType(ScaleType.CENTER);
		Picasso.with(getActivity())
		.load(Api.getTelvetecPictureURL(telvetec.pictureName, InterfaceUtils.MEDIUM))
		.placeholder(R.drawable.b_preload_image)
		.into(smallImage, new Callback() {
			@Override
			public void onSuccess() {
				smallImage.setScaleType(ScaleType.CENTER_CROP);
			}
			@Override
			public void onError() {
			}
		});

		descriptionText.setText(telvetec.description);
		numberFollowsText.setText(String.valueOf(telvetec.nfollows));

		InterfaceUtils.setRobotoLight(getActivity().getAssets(), descriptionText);
		InterfaceUtils.setRobotoLight(getActivity().getAssets(), numberFollowsText);
		InterfaceUtils.setRobotoRegular(getActivity().getAssets(), masterNickText);

		// following is 1 when followed, 0 when not and 2 when blocked; any other value leaves both
		// toggles as the layout defines them.
		switch (telvetec.following) {
		case 0:
		case 1:
			// Each toggle gets the other as its partner, so checking one checks the other.
			setFollowButton(followButton, telvetec, numberFollowsText, followFromInfoButton);
			setFollowButton(followFromInfoButton, telvetec, numberFollowsText, followButton);
			break;
		case 2:
			setFollowButtonBlocked(followButton, telvetec, numberFollowsText, followFromInfoButton);
			setFollowButtonBlocked(followFromInfoButton, telvetec, numberFollowsText, followButton);
			break;
		default:
			break;
		}

		followButton.setVisibility(ToggleButton.VISIBLE);

		// Only a count of exactly one switches the label to the singular string; every other
		// count, including 0, keeps the layout's text.
		if(telvetec.nfollows == 1){
			followersText.setText(getSherlockActivity().getString(R.string.follower));
		}

		// Without a master the whole master section is hidden, so the click listener set below
		// cannot be reached.
		if(telvetec.master != null){
			masterImage.setScaleType(ScaleType.CENTER);
			Picasso.with(getActivity())
			.load(Api.getUserPictureURL(telvetec.master.pictureName, InterfaceUtils.SMALL))
			.placeholder(R.drawable.u_preload_image)
			.into(masterImage, new Callback() {
				@Override
				public void onSuccess() {
					masterImage.setScaleType(ScaleType.CENTER_CROP);
				}
				@Override
				public void onError() {
				}
			});
			masterNickText.setText("@" + telvetec.master.nick);
		}else{
			masterLayout.setVisibility(LinearLayout.GONE);
			masterSeparatorLayout.setVisibility(LinearLayout.GONE);
		}

		masterLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getSherlockActivity(), UserProfileActivity.class);
				intent.putExtra("selectedUserNick", telvetec.master.nick);
				getSherlockActivity().startActivity(intent);
			}
		});

		// Builds one b_tag cell per related topic and appends it to the related tags layout in
		// list order; a null or empty list hides the section and its separator instead.
		if(telvetec.relatedBananities != null && telvetec.relatedBananities.size() != 0){
			for (int i = 0; i < telvetec.relatedBananities.size(); i++) {
				// Declared final so the listeners of this cell keep referring to this iteration's
				// topic.
				final Topic currentTag = telvetec.relatedBananities.get(i);

				LayoutInflater tagInflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View tagCell = tagInflater.inflate(R.layout.b_tag, null);

				final TextView tagTitle = (TextView) tagCell.findViewById(R.id.tag_text);
				tagTitle.setText("#" + currentTag.title);
				TextView sponsorText = (TextView) tagCell.findViewById(R.id.sponsored_text);

				final ToggleButton smallFollow = (ToggleButton) tagCell.findViewById(R.id.smallfollow_button);

				final ImageView tagImage = (ImageView) tagCell.findViewById(R.id.tag_image);

				tagImage.setScaleType(ScaleType.CENTER);
				Picasso.with(getActivity())
				.load(Api.getTelvetecPictureURL(currentTag.pictureName, InterfaceUtils.SMALL))
				.placeholder(R.drawable.b_preload_image)
				.into(tagImage, new Callback() {
					@Override
					public void onSuccess() {
						tagImage.setScaleType(ScaleType.CENTER_CROP);
					}
					@Override
					public void onError() {
					}
				});

				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				InterfaceUtils.setRobotoRegular(getActivity().getAssets(), tagTitle);

				// The title and the image share one listener, which opens a new TopicActivity with
				// this related topic passed as a Parcelable extra.
				OnClickListener onClicklistener = new OnClickListener(){
					public void onClick(View v){
						Intent intent = new Intent(getSherlockActivity(), TopicActivity.class);
						intent.putExtra("telvetec", currentTag);
						getSherlockActivity().startActivity(intent);
						FlurryAgent.logEvent("Telvetec - Related Telvetec Selected");
					}
				};
				tagTitle.setOnClickListener(onClicklistener);
				tagImage.setOnClickListener(onClicklistener);

				// Only a sponsor value of 1 shows the sponsored label.
				if(currentTag.sponsor == 1){
					sponsorText.setVisibility(TextView.VISIBLE);
				}else{
					sponsorText.setVisibility(TextView.GONE);
				}

				((ViewGroup) relatedTagsLinearLayout).addView(tagCell, llp);

				// Each cell gets its own builder and dialog listener, so the dialog acts on this
				// cell's topic and toggle.
				final AlertDialog.Builder smallFollowBuilder = new AlertDialog.Builder(getSherlockActivity());

				final DialogInterface.OnClickListener smallFollowDialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// Points currentTelvetec and currentFollowToggleButton at this tag, so
							// the kBTYSetFollowing answer, the error message and the rollback all
							// apply to it.
							currentTelvetec = currentTag;
							currentFollowToggleButton = smallFollow;
							api.setFollowing(0, currentTag.topicId, 0);
							FlurryAgent.logEvent("Telvetec - Unollow from Related");
							break;
						// No restores the check that the tap removed, since the toggle flips
						// before onClick runs.
						case DialogInterface.BUTTON_NEGATIVE:
							smallFollow.setChecked(true);
							break;
						}
					}
				};

				// Enabled first so that only the blocked case below ends up disabled.
				smallFollow.setEnabled(true);

				// Values other than 0, 1 and 2 leave the toggle as inflated.
				if(currentTag.following == 1){
					smallFollow.setChecked(true);
				}else if(currentTag.following == 0){
					smallFollow.setChecked(false);
				}else if(currentTag.following == 2){
					smallFollow.setBackgroundDrawable(getResources().getDrawable(R.drawable.b_telvetec_blocked_red));
					smallFollow.setEnabled(false);
				}

				// ToggleButton flips its checked state before calling onClick, so unchecked here
				// means an unfollow tap, which needs confirmation, while checked sends the follow
				// at once. Unlike the main toggles, these clicks leave nfollows unchanged.
				smallFollow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!smallFollow.isChecked()){
							smallFollowBuilder.setMessage(getSherlockActivity().getString(R.string.unfollow_telvetec_confirmation)).setPositiveButton(getSherlockActivity().getString(R.string.yes), smallFollowDialogClickListener)
							.setNegativeButton(getSherlockActivity().getString(R.string.no), smallFollowDialogClickListener).show();
						}else {
							currentTelvetec = currentTag;
							currentFollowToggleButton = smallFollow;
							api.setFollowing(1, currentTag.topicId, 0);
							FlurryAgent.logEvent("Telvetec - Follow from Related");
						}				
					}
				});
			}	
		}else{
			relatedTagsLayout.setVisibility(View.GONE);
			relatedTagsSeparatorLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Marks the current topic blocked and restyles both main toggles. It needs fillTelvetecInfo to
	 * have run, because the toggle and count fields are assigned there.
	 */
	public void setFollowButtonsBlocked(){
		currentTelvetec.following = 2;
		setFollowButtonBlocked(followButton, currentTelvetec, numberFollowsText, followFromInfoButton);
		setFollowButtonBlocked(followFromInfoButton, currentTelvetec, numberFollowsText, followButton);
	}

	/**
	 * Styles a toggle as a normal follow button and wires its follow and unfollow handling;
	 * otherFollowButton is the partner it keeps in step with. Both following and unfollowing
	 * change the shared Topic's nfollows before the request answers, and the count view is
	 * rewritten from that value.
	 */
	public void setFollowButton(final ToggleButton followButton, final Topic telvetec, final TextView numberFollowsText, final ToggleButton otherFollowButton){

		final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());

		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// The count changes locally before the request returns.
					currentTelvetec = telvetec;
					currentTelvetec.nfollows--;
					currentFollowToggleButton = followButton;
					api.setFollowing(0, currentTelvetec.topicId, 0);
					numberFollowsText.setText(String.valueOf(currentTelvetec.nfollows));
					FlurryAgent.logEvent("Telvetec - Unollow");
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					followButton.setChecked(true);
					break;
				}
			}
		};

		// ColorStateList uses the first state set that matches, so checked text is brown_titles
		// and unchecked text is yellow_text.
		int[][] states = new int[][] { new int[] { android.R.attr.state_checked}, new int[] { -android.R.attr.state_checked}};
		int[] colors = new int[] {getResources().getColor(R.color.brown_titles), getResources().getColor(R.color.yellow_text)};

		followButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.b_follow_toggle_background));
		followButton.setTextOn(getString(R.string.following));
		followButton.setTextOff(getString(R.string.follow));
		followButton.setTextColor(new ColorStateList(states, colors));
		followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.b_follow_toggle_drawable, 0, 0, 0);
		followButton.setEnabled(true);

		// Any value other than 1 shows the toggle unchecked.
		if(telvetec.following == 1){
			followButton.setChecked(true);
		}else{
			followButton.setChecked(false);
		}

		// Mirrors every change into the partner. setChecked only notifies on a real change, so
		// when the partner's listener calls back with the same value nothing more happens and the
		// two cannot loop.
		followButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				otherFollowButton.setChecked(isChecked);
			}
		});

		// When onClick runs the toggle has already flipped, so unchecked means an unfollow tap.
		// For example, with 10 followers a follow tap raises nfollows to 11 and the count view
		// shows 11 at once.
		followButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!followButton.isChecked()){
					builder.setMessage(getSherlockActivity().getString(R.string.unfollow_telvetec_confirmation)).setPositiveButton(getSherlockActivity().getString(R.string.yes), dialogClickListener)
					.setNegativeButton(getSherlockActivity().getString(R.string.no), dialogClickListener).show();
				}else {
					currentTelvetec = telvetec;
					// Both main toggles hold this same Topic object, so both see the new count.
					currentTelvetec.nfollows++;
					currentFollowToggleButton = followButton;
					api.setFollowing(1, currentTelvetec.topicId, 0);
					FlurryAgent.logEvent("Telvetec - Follow");
				}
				// This runs on every click; on an unfollow the confirmation's Yes shows the lowered
				// count.
				numberFollowsText.setText(String.valueOf(telvetec.nfollows));
			}
		});
	}

	/**
	 * Styles a toggle as blocked. A click sends an unfollow, sets following to 0 and turns only
	 * this toggle back into a normal follow button through setFollowButton.
	 */
	void setFollowButtonBlocked(final ToggleButton followButton, final Topic telvetec, final TextView numberFollowsText, final ToggleButton otherFollowButton){
		followButton.setBackgroundColor(getActivity().getResources().getColor(R.color.red_love));
		followButton.setText(R.string.blocked);
		followButton.setTextColor(getActivity().getResources().getColor(R.color.white));
		followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.b_telvetec_blocked, 0, 0, 0);
		followButton.setEnabled(true);

		followButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentTelvetec = telvetec;
				currentFollowToggleButton = followButton;
				api.setFollowing(0, telvetec.topicId, 0);
				// Set before setFollowButton so the rebuilt toggle comes up unchecked.
				telvetec.following = 0;
				setFollowButton(followButton, telvetec, numberFollowsText, otherFollowButton);
			}
		});
	}

	@Override
	public void requestSucceded(JSONObject json, ApiReturnType type) {
		Log.d("TELVETEC", "Request succeeded: " + type);
		if (type == ApiReturnType.kBTYTelvetecProfile) {
			ApiResponseParser parser = new ApiResponseParser();

			Topic telvetec = new Topic();
			try {
				// If parsing fails, the load fails as a failed request does.
				telvetec = parser.parseTelvetec(json.getJSONObject("data"));
			} catch (JSONException e) {
				e.printStackTrace();
				// Routes a parse failure through requestFailed, which for this type closes the
				// activity and shows the load error.
				requestFailed(0, type);
				return;
			}

			// A topic opened by its id only (a master notification) takes its title from the profile.
			if (currentTelvetec.title == null) {
				currentTelvetec.title = telvetec.title;
				((TextView) getSherlockActivity().findViewById(R.id.bananitytitle_text)).setText("#" + telvetec.title);
				getSherlockActivity().getSupportActionBar().setTitle("#" + telvetec.title);
			}
			// The loading bar is hidden and the content shown only after the views are filled.
			fillTelvetecInfo(telvetec);
			telvetecInfoLoading.setVisibility(View.INVISIBLE);
			telvetecInfoView.setVisibility(View.VISIBLE);

		}else if(type == ApiReturnType.kBTYSetFollowing){
			if(currentFollowToggleButton != null){
				if(currentFollowToggleButton.isChecked()){
					currentTelvetec.following = 1;
				}else{
					currentTelvetec.following = 0;
				}
			}
		}
	}

	@Override
	public void requestFailed(int code, ApiReturnType type) {
		// Generic text used for any other type, or for a follow failure when no toggle is
		// recorded.
		String errorMessage = getResources().getString(R.string.error);
		// A failed profile load closes the whole activity and names the topic in the toast.
		if (type == ApiReturnType.kBTYTelvetecProfile) {	
			// The hashtag replaces %@ in the string; for example, a title of cats puts #cats in
			// that place.
			errorMessage = getResources().getString(R.string.error_telvetec_info).replace("%@", ("#" + currentTelvetec.title));
			getSherlockActivity().finish();
		}else if(type == ApiReturnType.kBTYSetFollowing && currentFollowToggleButton != null){
			// The toggle still holds the requested state, so checked means a follow failed and
			// unchecked means an unfollow failed.
			if(currentFollowToggleButton.isChecked()){
				errorMessage = getResources().getString(R.string.error_follow).replace("%@", ("#" + currentTelvetec.title));
			}else{
				errorMessage = getResources().getString(R.string.error_unfollow).replace("%@", ("#" + currentTelvetec.title));
			}
			// Flipping the toggle restores the state shown before the click; for a main toggle its
			// change listener flips the partner too.
			currentFollowToggleButton.setChecked(!currentFollowToggleButton.isChecked());
		}	
		Toast.makeText(getSherlockActivity(), errorMessage, Toast.LENGTH_LONG).show();
	}		
}
