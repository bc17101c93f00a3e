/*
 * Binds one Post to a recycled card layout through the static fillComment, while the fragment
 * itself only inflates that layout. fillComment takes the host activity and the Api from the
 * delegate's fields, then fills the holder's views in a fixed order: author and delete control,
 * avatar, profile links, favorite star, last-reply notice, reply counts, main media, vote toggle
 * and text. Listeners capture the post and holder, so every tap acts on the post bound at that
 * moment. Each branch sets visibility both ways, so a reused holder never keeps state from a post
 * shown earlier.
 */
package com.evtenor.telvetec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvetec.api.Api;
import com.telvetec.model.Media;
import com.telvetec.model.Post;
import com.telvetec.utils.InterfaceUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CardFragment extends SherlockFragment {
	/**
	 * Request code used when opening RepliesActivity, so the result comes back to the host
	 * activity under this value.
	 */
	public final static int REPLIES = 3;

	/**
	 * Request codes for the YouTube player launch and for the dialog shown when the player service
	 * cannot be found.
	 */
	private static final int REQ_START_STANDALONE_PLAYER = 1;
	private static final int REQ_RESOLVE_SERVICE_MISSING = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.w_card, container, false);
	}

	/**
	 * The holder's postMedia may be null; the whole media step is then skipped. The archive flag
	 * marks the card as the open post rather than a list item.
	 */
	public static void fillComment(View view, final Post post, final CardDelegate adapter, boolean archive,
			final WallAdapter.ViewHolderItem viewHolder) {
		/* Interface controls */
		final SherlockFragmentActivity activity;
		final Api api;
		int type;
		String userNick;

		// Only WallAdapter and RepliesAdapter expose the activity and Api that every later step
		// and listener uses.
		if (adapter instanceof WallAdapter) {
			activity = ((WallAdapter) adapter).activity;
			api = ((WallAdapter) adapter).api;
		} else if (adapter instanceof RepliesAdapter) {
			activity = ((RepliesAdapter) adapter).activity;
			api = ((RepliesAdapter) adapter).api;
		} else {
			activity = null;
			api = null;
		}

		// One builder is made per bind and reused by each delete tap, which sets the message and
		// both buttons before showing the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		/* Step 1: Retrieve user nick and user type */
		userNick = viewHolder.userNick;
		type = viewHolder.userType;

		/* Step 2: **Remove button** and add Nick to author */
		viewHolder.authorText.setText("@" + post.authorNickName);

		// The nick match ignores case, so "Ana" matches "ana"; a user type of 299 also gets the
		// delete control on any post.
		if (post.authorNickName.equalsIgnoreCase(userNick) || type == 299) {
			viewHolder.deleteImage.setVisibility(View.VISIBLE);
			final DialogInterface.OnClickListener deleteDialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button clicked
						adapter.deletePost(post.postId);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						break;
					}
				}
			};

			viewHolder.deleteImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					builder.setMessage(activity.getString(R.string.delete_explanation))
							.setPositiveButton(activity.getString(R.string.yes), deleteDialogClickListener)
							.setNegativeButton(activity.getString(R.string.no), deleteDialogClickListener).show();
				}
			});
		} else
			viewHolder.deleteImage.setVisibility(View.GONE);

		/* Step 3: **Add profile picture** to card */
		viewHolder.authorImage.setScaleType(ScaleType.CENTER);
		Picasso.with(activity).load(post.authorPicture).placeholder(R.drawable.u_preload_image)
				.into(viewHolder.authorImage, new Callback() {

					@Override
					public void onSuccess() {
						viewHolder.authorImage.setScaleType(ScaleType.CENTER_CROP);
					}

					@Override
					public void onError() {

					}
				});

		/* Step 4: **Link** user nick, user image */
		View.OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Load user profile */
				Intent i = new Intent(activity, UserProfileActivity.class);
				// The nick sent is the displayed text with its "@" prefix, for example "@ana".
				i.putExtra("selectedUserNick", viewHolder.authorText.getText().toString());
				activity.startActivity(i);

				FlurryAgent.logEvent("Card - User from Header");
			}
		};
		viewHolder.authorText.setOnClickListener(onClickListener);
		viewHolder.authorImage.setOnClickListener(onClickListener);

		/* Step Favorite icon */
		if (post.userIsFavorite != 1) {
			viewHolder.favoriteImage.setVisibility(View.GONE);
		} else {
			viewHolder.favoriteImage.setVisibility(View.VISIBLE);
		}

		/* Step 5: **New upload** by */
		viewHolder.commentTime.setText(post.time);

		// Type 1 formats the replied_by string with "@" plus the last user's nick, so
		// post.lastUser must be set in that case.
		if (post.lastActionType == 1) {
			viewHolder.repliedText.setText(String.format(activity.getString(R.string.replied_by), "@" + post.lastUser.nick));
			viewHolder.repliedImage.setVisibility(View.VISIBLE);
			viewHolder.repliedText.setVisibility(View.VISIBLE);
		} else {
			viewHolder.repliedImage.setVisibility(View.GONE);
			viewHolder.repliedText.setVisibility(View.GONE);
		}

		/* Step 6: **Number of replies** return the value to the view */

		viewHolder.replies.setText(post.numberOfReplies + " " + activity.getString(R.string.replies));

		// Zero leaves the badge blank rather than showing "0", while the replies label above still
		// reads "0" plus the word.
		if (post.numberOfReplies == 0)
			viewHolder.numberReplies.setText("");
		else {
			viewHolder.numberReplies.setText(String.valueOf(post.numberOfReplies));
		}

		/* Step 7: **Media** return image / video / no media if its necessary */
		if ((post.mediaArray != null) && (post.mediaArray.length > 0) && (viewHolder.postMedia != null)) {
			Media auxMedia = null;

			// The resolved media is stored on the post, so later binds of the same post skip this
			// search.
			if (post.mainMedia == null) {
				// Look for the main media; falls back to the last one if none matches
				if (post.mediaArray != null) {
					for (int idxMedia = 0; idxMedia < post.mediaArray.length; idxMedia++) {
						auxMedia = (Media) post.mediaArray[idxMedia];
						if (auxMedia.mediaId.equalsIgnoreCase(post.mainMediaId)) {
							break;
						}
					}
				}

				post.mainMedia = auxMedia;
			}

			final Media mainMedia = post.mainMedia;

			viewHolder.postMedia.setVisibility(View.VISIBLE);
			// The play icon starts hidden and only the video case turns it on.
			viewHolder.playImage.setVisibility(View.INVISIBLE);

			// Type codes not listed below hide the media view but keep its space.
			switch (Integer.valueOf(mainMedia.type)) {
			case 1100:
			case 1101:
			case 1102:
			case 1301:
			case 1304:
				// These codes load from internalUrl; a null or empty value hides the view instead
				// of loading anything.
				if (mainMedia.internalUrl != null && !(mainMedia.internalUrl.equalsIgnoreCase(""))) {
					viewHolder.postMedia.setScaleType(ScaleType.CENTER);
					Picasso.with(activity).load(Api.getTelvetecPictureURL(mainMedia.internalUrl, InterfaceUtils.LARGE))
							.placeholder(R.drawable.c_preload_image_image).into(viewHolder.postMedia, new Callback() {

								@Override
								public void onSuccess() {
									viewHolder.postMedia.setScaleType(ScaleType.CENTER_CROP);
								}

								@Override
								public void onError() {

								}
							});

					viewHolder.postMedia.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(activity, FullImageActivity.class);
							i.putExtra("imageId", mainMedia.internalUrl);
							activity.startActivity(i);
						}
					});
				} else {
					viewHolder.postMedia.setVisibility(View.INVISIBLE);
				}
				break;
			case 1200:
			case 1201:
			case 1202:
				// These codes load from url, with no empty check, and open the same url in
				// FullImageActivity.
				viewHolder.postMedia.setScaleType(ScaleType.CENTER);
				Picasso.with(activity).load(Api.getTelvetecPictureURL(mainMedia.url, InterfaceUtils.LARGE))
						.placeholder(R.drawable.c_preload_image_image).into(viewHolder.postMedia, new Callback() {

							@Override
							public void onSuccess() {
								viewHolder.postMedia.setScaleType(ScaleType.CENTER_CROP);
							}

							@Override
							public void onError() {

							}
						});

				viewHolder.postMedia.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(activity, FullImageActivity.class);
						i.putExtra("imageId", mainMedia.url);
						activity.startActivity(i);
					}
				});
				break;
			case 2001:
				// YouTube video
				viewHolder.postMedia.setScaleType(ScaleType.CENTER);
				// The thumbnail is built from the video id on YouTube's public image host.
				Picasso.with(activity).load("http://img.youtube.com/vi/" + mainMedia.youtubeId + "/hqdefault.jpg")
						.placeholder(R.drawable.c_preload_video_image).into(viewHolder.postMedia, new Callback() {

					@Override
					public void onSuccess() {
						viewHolder.postMedia.setScaleType(ScaleType.CENTER_CROP);
					}

					@Override
					public void onError() {
					}
				});

				viewHolder.postMedia.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The arguments ask the standalone player to start at 1 millisecond,
						// autoplay and open in lightbox mode.
						Intent intent = YouTubeStandalonePlayer.createVideoIntent(activity,
								"YOUR_YOUTUBE_API_KEY", mainMedia.youtubeId, 1, true, true);
						if (intent != null) {
							// When no installed activity can handle the intent, the YouTube
							// service-missing dialog is shown instead, and its result returns with
							// REQ_RESOLVE_SERVICE_MISSING.
							if (canResolveIntent(intent)) {
								activity.startActivityForResult(intent, REQ_START_STANDALONE_PLAYER);
							} else {
								// Could not resolve the intent - must need to install or update the YouTube
								// API service.
								YouTubeInitializationResult.SERVICE_MISSING.getErrorDialog(activity,
										REQ_RESOLVE_SERVICE_MISSING).show();
							}
						}
					}

					private boolean canResolveIntent(Intent intent) {
						List<ResolveInfo> resolveInfo = activity.getPackageManager().queryIntentActivities(intent, 0);
						return resolveInfo != null && !resolveInfo.isEmpty();
					}
				});

				viewHolder.playImage.setVisibility(View.VISIBLE);
				break;
			default:
				viewHolder.postMedia.setVisibility(View.INVISIBLE);
			}
		} else if (viewHolder.postMedia != null) {
			// A post without media leaves no picture or play icon from the previous post.
			viewHolder.postMedia.setVisibility(View.GONE);
			viewHolder.playImage.setVisibility(View.GONE);
		}

		/* Step 8: **Voters** return vote button checked/unchecked */
		if (post.voted) {
			viewHolder.vote.setChecked(true);
		} else {
			viewHolder.vote.setChecked(false);
		}

		viewHolder.vote.setText(String.valueOf(post.numberOfVotes));
		viewHolder.vote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle has already flipped when the listener runs, so checked means a new
				// vote: with 4 votes, a tap sends 1 and shows 5, and a second tap sends 0 and
				// shows 4. The local count changes without waiting on the Api.
				if (viewHolder.vote.isChecked()) {
					api.voteComment(post.postId, 1);
					post.numberOfVotes++;
					post.voted = true;
				} else {
					api.voteComment(post.postId, 0);
					post.numberOfVotes--;
					post.voted = false;
				}
				viewHolder.vote.setText(String.valueOf(post.numberOfVotes));
			}
		});

		/* Step 10: Comment **text** */
		if (archive) {
			// The open post hides its reply area, allows up to 100 lines of text and lets the text
			// box grow to fit.
			viewHolder.replyLayout.setVisibility(View.INVISIBLE);
			viewHolder.commentText.setMaxLines(100);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewHolder.commentLayout.getLayoutParams());
			// The layout's existing params are edited in place and set back, so the view measures
			// again with wrapped height.
			params = (RelativeLayout.LayoutParams) viewHolder.commentLayout.getLayoutParams();
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			viewHolder.commentLayout.setLayoutParams(params);
			viewHolder.vote.setText(String.valueOf(post.numberOfVotes));
			// The open post's text has no click of its own, so its topic and user links take taps.
			viewHolder.commentText.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			viewHolder.replyLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent returnIntent = new Intent(activity, RepliesActivity.class);
					Bundle b = new Bundle();
					b.putParcelable("comment", post);
					returnIntent.putExtras(b);
					activity.startActivityForResult(returnIntent, REPLIES);
				}
			});
		}
		// The comment is parsed as HTML, so its markup, including links, becomes styled spans.
		viewHolder.commentText.setText(Html.fromHtml(post.comment));
		
		if(!archive){
			// Outside the open post, taps on the text and on the reply area both send the post,
			// parceled under "comment", to RepliesActivity.
			viewHolder.commentText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent returnIntent = new Intent(activity, RepliesActivity.class);
					Bundle b = new Bundle();
					b.putParcelable("comment", post);
					returnIntent.putExtras(b);
					activity.startActivityForResult(returnIntent, REPLIES);
				}
			});
		}
	}

}
