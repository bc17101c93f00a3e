package com.evtenor.telvetec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.model.Media;
import com.telvetec.model.Post;
import com.telvetec.model.Topic;
import com.telvetec.model.User;
import com.telvetec.utils.InterfaceUtils;
import com.foound.widget.AmazingAdapter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Adapter that populates a ListView with replies
 */
public class RepliesAdapter extends AmazingAdapter implements Api.ApiDelegate, CardDelegate {
	
	/**
	 * The SherlockFragmentActivity instance
	 */
	public SherlockFragmentActivity activity;
	
	/**
	 * The Api instance used in the Controller to send requests
	 */
	public Api api;
	
	/**
	 * Number of pages loaded from the wall
	 */
	public int pagesLoaded = 0;
	
	/**
	 * Instance of the parsed used to parse JSONArrays into Objects
	 */
	private ApiResponseParser parser;
	
	/**
	 * Post that is being replied
	 */
	public Post comment;
	
	/**
	 * Data used to populate the ListView
	 */
	private List<Post> data;
	
	/**
	 * Dialog shown while post is being deleted
	 */
    ProgressDialog deletingPostDialog;
    
	/**
	 * Get the executed post
	 * @return
	 * 		Executed post
	 */
	public Post getComment() {
		return comment;
	}

	/**
	 * Store the executed post
	 * @param comment
	 * 		Post executed
	 */
	public void setComment(Post comment) {
		
		// comment.postId is read before comment is stored, so a null argument throws here and
		// leaves the previous comment in place. The page requested is pagesLoaded, which starts at
		// 0.
		api.getReplies(comment.postId, pagesLoaded);
		
		this.comment = comment;
	}

	/**
	 * Constructor
	 * @param activity
	 * 		Calling activity
	 * @param listOfReplies
	 * 		List of replies returned from Api
	 */
	public RepliesAdapter(SherlockFragmentActivity activity, List<Post> listOfReplies){
		this.activity = activity;
		this.data = listOfReplies;
		 deletingPostDialog = new ProgressDialog(activity);
		
		api = new Api(this, activity);
		
		parser = new ApiResponseParser();
	}
	
	/**
	 * Get the number of views that we are gonna display in the ListView (number of posts +1 for the header)
	 */
	@Override
	public int getCount() {
		// Position 0 is the header card for the post being replied to, and replies fill positions
		// 1 to size. For example, 3 replies give a count of 4.
		return this.data.size() + 1;
	}

	/**
	 * Get specific view to display
	 */
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Post at that position.
		return position;
	}

	/**
	 * Get the view's ID
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Method to be called every time the user scrolls to the bottom of list (not used)
	 */
	@Override
	protected void onNextPageRequested(int page) {
		
	}
	
	/* (non-Javadoc)
	 * @see com.evtenor.telvetec.CardDelegate#repostPost(java.lang.String)
	 */
	@Override
	public void repostPost(String postId) {
		 
	}

	/* (non-Javadoc)
	 * @see com.evtenor.telvetec.CardDelegate#deletePost(java.lang.String)
	 */
	@Override
	public void deletePost(String postId) {
		
		deletingPostDialog.setMessage(activity.getString(R.string.deleting_post));
		deletingPostDialog.show();
		api.deleteComment(postId);
		
	}
	
	/* (non-Javadoc)
	 * @see com.telvetec.api.Api.ApiDelegate#requestSucceded(org.json.JSONObject, com.telvetec.api.Api.ApiReturnType)
	 */
	@Override
	public void requestSucceded(JSONObject json, Api.ApiReturnType type) {
		
		if(type == Api.ApiReturnType.kBTYReplies) {
			
			JSONArray comments = new JSONArray();
			
			// Get the array of posts from the data object returned by the server
			try {
				// If "data" is missing, comments stays an empty array, so nothing is added but
				// pagesLoaded still advances.
				comments = json.getJSONArray("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Parse the post from the JSONObject
			for(int i=0; i < comments.length(); i++) {
				Post comment = null;
				try {
					comment = parser.parsePost(comments.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}

				this.data.add(comment);	
				
			}

			// pagesLoaded counts reply pages received and is the page index sent by the next
			// getReplies call in setComment.
			pagesLoaded++;
			notifyDataSetChanged();
			
			// Method in AmazingAdapter that controls the "loading more..." indicator at the end of the list
			notifyNoMorePages();
			
		} else if(type == Api.ApiReturnType.kBTYReshakeComment) {
						
			Log.d("TELVETEC", "Repost: "+ json);
			try {
				// A reshake response is only logged and leaves the list unchanged.
				String commentId = json.getString("data");
				Log.d("TELVETEC", "commentId reposted: " + commentId);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} else if(type == Api.ApiReturnType.kBTYDeleteComment) {
			
			deletingPostDialog.dismiss();
			Intent returnIntent = new Intent();
			// The id returned is that of the post held in comment, so comment must have been set
			// through setComment before a delete completes.
			returnIntent.putExtra("post_id", this.comment.postId); 
			activity.setResult(Activity.RESULT_OK, returnIntent);     
			activity.finish();
        
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.telvetec.api.Api.ApiDelegate#requestFailed(int, com.telvetec.api.Api.ApiReturnType)
	 */
	@Override
	public void requestFailed(int code, Api.ApiReturnType type) {
		
		
		Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
		// This runs for every failed request type, not only deletions.
		deletingPostDialog.dismiss();
		
	}
	
	/**
	 * Get actual view to display in listview
	 */
	@Override
	public View getAmazingView(final int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		int ViewType = getItemViewType(position);
		
	    if (ViewType == 0) {
	    	
	    	// The offset of 1 skips the header at position 0.
	    	final Post reply = data.get(position-1);
	    	
	        // With two view types declared, the ListView only passes back a recycled row of this
	        // same reply layout.
	        if(vi == null) {
	        	
	            vi = activity.getLayoutInflater().inflate(R.layout.r_reply_row, null);
	        }

	        final TextView authorReply = (TextView) vi.findViewById(R.id.usernick_text);
	        final TextView replyText = (TextView) vi.findViewById(R.id.reply_text);
	        final ImageView profileImage = (ImageView) vi.findViewById(R.id.profile_image);
	        TextView replyTimeText = (TextView) vi.findViewById(R.id.replytime_text);

	        authorReply.setText("@" + reply.authorNickName);
	        replyTimeText.setText(reply.time);
	        
	        authorReply.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(activity, UserProfileActivity.class);
					// The extra carries the displayed text, "@" prefix included. For example,
					// author "ana" is sent as "@ana".
					intent.putExtra("selectedUserNick", authorReply.getText().toString());
					activity.startActivity(intent);
					
				}
			});
	        
	        profileImage.setOnClickListener(new View.OnClickListener() {
	            

	            @Override
	            public void onClick(View v)
	            {

	                Intent intent = new Intent(activity, UserProfileActivity.class);
	                intent.putExtra("selectedUserNick", authorReply.getText().toString());
	                activity.startActivity(intent);
	            }
	        });
	       
	        // CENTER applies while the placeholder shows. It switches to CENTER_CROP only when the
	        // picture loads, and stays CENTER on error.
	        profileImage.setScaleType(ImageView.ScaleType.CENTER);
	        
	        Picasso.with(activity).load(reply.authorPicture).placeholder(R.drawable.u_preload_image).into(profileImage,new Callback() {
				
				@Override
				public void onSuccess() {	
					profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				
				@Override
				public void onError() {
				}

				
			});
	        
	        
			InterfaceUtils.setRobotoMedium(activity.getAssets(), authorReply);
			InterfaceUtils.setRobotoSlabLight(activity.getAssets(), replyText);

			/* Check all mentions. The Api returns two arrays: the mentioned Bananities and the mentioned Users (or mentioned). 
			 * Replace the id of every mention in the comment with a '#title' of the mentioned Telvetec, or with '@nickname' 
			 * of the mentioned User. */
	        
			if(reply.mentionedBananities != null) {
				
				// Replacement changes reply.comment inside the shared data list. Once the keys are
				// gone, later renders of the same row find nothing left to replace.
				for(int i = 0; i < reply.mentionedBananities.length; i++) {

					Topic mentionedTelvetec = (Topic) reply.mentionedBananities[i];
					// String.replace swaps every occurrence of the key, not just the first.
					reply.comment  = reply.comment.replace(mentionedTelvetec.key,"#" + mentionedTelvetec.title);

				}

			}

			if(reply.mentionedUsers != null) {

				for(int i = 0; i < reply.mentionedUsers.length ;i++) {

					User mentionedUser = (User) reply.mentionedUsers[i];
					reply.comment = reply.comment.replace(mentionedUser.userId , "@" + mentionedUser.nick);

				}
				
			}
			
			if(reply.mediaArray != null) {
				
				for(Object element : reply.mediaArray) {
					
					Media media = (Media) element;
					// Media ids in the text become the media URL, after the telvetec and user
					// mentions are replaced.
					reply.comment = reply.comment.replace(media.mediaId, media.url);
					
				}
				
			}
			
			replyText.setText(Html.fromHtml(reply.comment));
			
	    } else if(ViewType == 1) {
	    	
			  WallAdapter.ViewHolderItem viewHolder;
			  
			  if (vi == null) {
				  
		            vi = activity.getLayoutInflater().inflate(R.layout.w_card, null);

		            // The header row borrows WallAdapter's holder. It is stored as the tag on
		            // inflation and read back when the row is recycled.
		            viewHolder = new WallAdapter.ViewHolderItem();
		            viewHolder.commentLayout = (View) vi.findViewById(R.id.commenttext_layout);
		            viewHolder.replyLayout = (View) vi.findViewById(R.id.replies_layout);
		            viewHolder.commentText = (TextView) vi.findViewById(R.id.comment_text);
		            viewHolder.commentTime = (TextView) vi.findViewById(R.id.time_comment);
		            viewHolder.replies = (TextView) vi.findViewById(R.id.replies_text);
		            viewHolder.numberReplies = (TextView) viewHolder.replyLayout.findViewById(R.id.replies_text);
		            viewHolder.repliedText = (TextView) vi.findViewById(R.id.replied_text);
		            viewHolder.authorImage = (ImageView) vi.findViewById(R.id.author_image);
		            viewHolder.postMedia = (ImageView) vi.findViewById(R.id.commentmedia_image);
		            viewHolder.deleteImage = (ImageView) vi.findViewById(R.id.delete_image);
		            viewHolder.playImage = (ImageView) vi.findViewById(R.id.play_image);
		            viewHolder.favoriteImage = (ImageView) vi.findViewById(R.id.favorite_image);
		            viewHolder.repliedImage = (ImageView) vi.findViewById(R.id.replied_imgae);
		            viewHolder.authorText = (TextView) vi.findViewById(R.id.author_text);
		            viewHolder.vote = (ToggleButton) vi.findViewById(R.id.vote_toggle);
		            viewHolder.userNick = activity.getSharedPreferences((String) null, Context.MODE_PRIVATE).getString("nick", null);
		            viewHolder.userType = activity.getSharedPreferences((String) null, Context.MODE_PRIVATE).getInt("type", -1);
		            vi.setTag(viewHolder);
		            
		        } else {
		        	
		            viewHolder = (WallAdapter.ViewHolderItem) vi.getTag();
		        }
			  
		        // The header stays unfilled until setComment has stored a post.
		        if(comment != null) {
		        	
		        	CardFragment.fillComment(vi, comment, this, true, viewHolder);
		        	
		        }
		        
	        
	    }

	    return vi;
	    
	}
	
	/**
	 * The ListView is composed of 2 different views
	 */
	@Override
	public int getViewTypeCount() {
		
		return 2;
	}

	/**
	 * Return which type of view will be displayed in the list
	 */
	@Override
	public int getItemViewType(int position) {

		// Only the first position is the header type (1), and every other position is a reply row
		// (0).
		if(position == 0) return 1;
		else return 0;
		
	}

	/**
	 * The onScrollStateChanged method gets called whenever the scroll state changes. 
	 * It can be one of three states: 
	 * SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL, SCROLL_STATE_FLING
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        
	}
	
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

}
