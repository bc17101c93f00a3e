/*
 * Shows the user's notifications in a pull-to-refresh list that is filled first from a local
 * database cache and then from the server. onCreateView wires up the list fragment found in the
 * host activity and starts the database read. dbRequestSucceded shows the cached rows and then
 * asks the server for page pagesLoaded. requestSucceded stores each parsed notification in the
 * database and either merges it at the front (after a pull refresh, or when the unread count is
 * above zero) or appends it as the next page. The adapter draws each row by notification type and
 * opens replies, a profile or a topic on tap, and a notification passed to setNotification is
 * opened on resume or when the fragment becomes visible.
 */
package com.evtenor.telvetec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.api.DatabaseHelper;
import com.telvetec.model.Notification;
import com.telvetec.model.Topic;
import com.telvetec.utils.InterfaceUtils;
import com.foound.widget.AmazingAdapter;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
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

public class NotificationsFragment extends Fragment implements Api.ApiDelegate, PullToRefreshBase.OnRefreshListener<ListView>, DatabaseHelper.DBDelegate{

	/**
	 * Host activity, set in onCreateView. The adapter and showNotification start activities
	 * through it, so they depend on that method having run.
	 */
	private Activity activity;

	/**
	 * Looked up by id in the host activity's fragment manager, not in this fragment's layout, so
	 * the activity layout must already hold it when onCreateView runs.
	 */
	private PullToRefreshListFragment mPullRefreshListFragment;
	private PullToRefreshListView mPullRefreshListView;
	private ListView myList;
	/**
	 * Shown until a cached or server notification arrives, then hidden at the same moment the list
	 * becomes visible.
	 */
	private View explanationView;
	/**
	 * Footer row under the list while more pages may exist. It is removed once a non-refresh
	 * server page comes back empty.
	 */
	private View myLoadingView;
	
	private ProgressBar progressBar;
	
	/**
	 * Row destination codes for the adapter's click handler. They are separate from the values of
	 * notification.type.
	 */
	private final int REPLIES = 0;
	private final int TELVETEC = 1;
	private final int USER = 2;

	private NotificationsAdapter adapter;
	/**
	 * Backing list for the adapter, read directly by getCount and getItem. Every change to it must
	 * be followed by notifyDataSetChanged.
	 */
	private List<Notification> listOfNotifications = new ArrayList<Notification>();


	private ILoadingLayout loadingLayoutProxy;

	/**
	 * Number of server pages appended so far, also passed as the page number, so pages start at 0.
	 * A refresh always asks for page 0 and leaves this count unchanged.
	 */
	private int pagesLoaded = 0;
	/**
	 * True while a refresh is in flight. It sends the next notifications response to the front
	 * merge instead of paging, and is cleared when that response arrives.
	 */
	private boolean updatingWall = false;
	public int test =0;
	

	private Api api;
	private ApiResponseParser parser;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Server responses come back to this fragment through requestSucceded and requestFailed.
		this.api = new Api(this, getActivity());
		parser = new ApiResponseParser();

		View view = inflater.inflate(R.layout.n_notifications,container, false);

		TextView title = (TextView) view.findViewById(R.id.title_text);
		TextView newFollowerText = (TextView) view.findViewById(R.id.newfollower_text);
		TextView newMentionText = (TextView) view.findViewById(R.id.newmention_text);
		TextView newRepostText = (TextView) view.findViewById(R.id.newrepost_text);

		activity = getActivity();
		mPullRefreshListFragment = (PullToRefreshListFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.notificationspulltorefresh_fragment);
		mPullRefreshListView = mPullRefreshListFragment.getPullToRefreshListView();
		// The list stays hidden until cached or server data arrives. setListShown(true) makes the
		// list fragment show its content area rather than its progress indicator.
		mPullRefreshListView.setShowIndicator(false);	
		mPullRefreshListView.setOnRefreshListener(this);
		mPullRefreshListView.setVisibility(View.GONE);
		mPullRefreshListFragment.setListShown(true);

		mPullRefreshListView.setAdapter(adapter = new NotificationsAdapter());
		myList = mPullRefreshListView.lv;

		myLoadingView = activity.getLayoutInflater().inflate(
				R.layout.w_loading_view, null);
		// The footer goes on the inner ListView (lv), the same list that removeFooterView later
		// acts on.
		myList.addFooterView(myLoadingView);


		loadingLayoutProxy = mPullRefreshListView.getLoadingLayoutProxy();

		// Each loading layout's label gets the brown title color and the light font, so the
		// pull-to-refresh text matches the screen.
		HashSet<LoadingLayout> loadingLayouts = loadingLayoutProxy.getLoadingLayouts();


		for (LoadingLayout loadingLayout : loadingLayouts) {
			TextView pullToRefreshHeaderText = loadingLayout.getHeaderLabel();
			pullToRefreshHeaderText.setTextColor(activity.getResources().getColor(R.color.brown_titles));
			InterfaceUtils.setRobotoLight(activity.getAssets(), pullToRefreshHeaderText);
		}


		explanationView = view.findViewById(R.id.explanation_layout);
		progressBar = (ProgressBar)view.findViewById(R.id.notifications_progressbar);



		InterfaceUtils.setRobotoThin(getActivity().getAssets(), title);
		InterfaceUtils.setRobotoThin(getActivity().getAssets(), newFollowerText);
		InterfaceUtils.setRobotoThin(getActivity().getAssets(), newMentionText);
		InterfaceUtils.setRobotoThin(getActivity().getAssets(), newRepostText);

		// The cached list arrives in dbRequestSucceded, and only that callback requests the first
		// server page, so the server call always waits for the database read.
		DatabaseHelper db = new DatabaseHelper(getActivity());
		db.delegate = this;
		db.getNotifications();
		
		return view;
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Opens a notification stored before the view existed, now that activity is set.
		if(fromPushNotification!=null)
		{
		showNotification(fromPushNotification);
		}
	}
	
	@Override
	public void setMenuVisibility(boolean visible)
	{
		super.setMenuVisibility(visible);
		// Runs each time the fragment's menu becomes visible. api is null before onCreateView, so
		// the unread check is skipped then, and an unread count above zero later triggers update()
		// in requestSucceded.
		if(visible)
		{
			if(api!=null){
				api.getUnreadNotifications();
				}
			// Before onCreateView has run there is no activity to start from; onResume opens it.
			if(fromPushNotification!=null && activity!=null)
			{
			showNotification(fromPushNotification);
			}
		}
	}
	
	/**
	 * Stores a notification to open later, in onResume or setMenuVisibility.
	 */
	public void setNotification(Notification notification)
	{
		fromPushNotification = notification;
		test = 1;
	}
	
	private Notification fromPushNotification;
	/**
	 * Opens the screen for a notification's type: 0, 1, 2, 7 and 2000 open replies by post id,
	 * 1000 and 1001 open the topic by its id, and 3 opens the user profile. Other types open
	 * nothing. Needs activity, which is set in onCreateView.
	 */
	public void showNotification(Notification notification)
	{
		
				switch (notification.type) {
				case 0: case 1: 	case 2: case 7: case 2000:
					Intent repliesIntent = new Intent(getActivity(), RepliesActivity.class);
					repliesIntent.putExtra("post_id", notification.postId);
					activity.startActivity(repliesIntent);
					break;
				case 1000: case 1001:
					Intent telvetecIntent = new Intent(getActivity(), TopicActivity.class);
					// A push notification carries only the topic's id ("telvetec_id").
					Topic topic = new Topic();
					topic.topicId = notification.topicId;
					telvetecIntent.putExtra("telvetec", topic);
					activity.startActivity(telvetecIntent);
					break;
				case 3:
					Intent userIntent = new Intent(getActivity(), UserProfileActivity.class);
					userIntent.putExtra("selectedUserNick", notification.userNick);
					activity.startActivity(userIntent);
					break;
				default:
					break;
				}
				
				// Cleared so the same notification is not opened again on the next resume or
				// visibility change.
				fromPushNotification = null;
	}


	/**
	 * Paging adapter over listOfNotifications. AmazingAdapter decides when to call
	 * onNextPageRequested, and the fragment steers it through nextPage, notifyMayHaveMorePages and
	 * notifyNoMorePages in requestSucceded.
	 */
	public class NotificationsAdapter extends AmazingAdapter {

		@Override
		public int getCount() {
			return listOfNotifications.size();
		}

		@Override
		public Object getItem(int position) {
			return listOfNotifications.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}




		@Override
		protected void onNextPageRequested(int page) {
			Log.d("TELVETEC", "Request new page");

			api.getNotifications(pagesLoaded);
		}


		@Override
		public View getAmazingView(final int position, View convertView, final ViewGroup parent) {
			// convertView is reused when present, so each bind must reset every view that the type
			// switch below may change.
			View vi = convertView;
			if (vi == null)
				vi = activity.getLayoutInflater().inflate(R.layout.n_notification_row, null);

			final TextView userText = (TextView)vi.findViewById(R.id.user_text);
			final TextView messageText = (TextView)vi.findViewById(R.id.message_text);
			final TextView telvetecText = (TextView)vi.findViewById(R.id.telvetec_text);
			final TextView timeText = (TextView)vi.findViewById(R.id.time_text);

			ImageView readImage = (ImageView)vi.findViewById(R.id.unread_image);

			final ImageView notificationImage = (ImageView)vi.findViewById(R.id.notification_image);
			final ImageView notificationIconImage = (ImageView)vi.findViewById(R.id.notificationicon_image);

			InterfaceUtils.setRobotoRegular(activity.getAssets(), userText);
			InterfaceUtils.setRobotoLight(activity.getAssets(), messageText);
			InterfaceUtils.setRobotoRegular(activity.getAssets(), telvetecText);

			final Notification notification = (Notification)this.getItem(position);
			if(notification.userNick!=null)
			{
				userText.setText("@"+notification.userNick);
			}
			if(notification.topic!=null)
			{
				telvetecText.setText("#"+notification.topic.title);
			}

			if(notification.read)
			{
				readImage.setVisibility(View.INVISIBLE);
			}else{
				readImage.setVisibility(View.VISIBLE);
			}

			// A user picture takes priority over a topic picture. The placeholder is shown
			// centered, and the image switches to CENTER_CROP only after Picasso reports success.
			if(notification.userImg!=null)
			{
				notificationImage.setScaleType(ImageView.ScaleType.CENTER);
				Picasso.with(activity).load(Api.getUserPictureURL(notification.userImg,InterfaceUtils.MEDIUM))
				.placeholder(R.drawable.u_preload_image)
				.into(notificationImage,new Callback() {

					@Override
					public void onSuccess() {
						notificationImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}

					@Override
					public void onError() {
						
					}
				});
				notificationImage.setBackgroundColor(getResources().getColor(R.color.blue_followuser));
			} else if(notification.topic!=null && notification.topic.pictureName!=null)
			{
				notificationImage.setScaleType(ImageView.ScaleType.CENTER);
				Picasso.with(activity).load(Api.getTelvetecPictureURL(notification.topic.pictureName,InterfaceUtils.MEDIUM))
				.placeholder(R.drawable.b_preload_image)
				.into(notificationImage,new Callback() {

					@Override
					public void onSuccess() {
						notificationImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}

					@Override
					public void onError() {
						
					}
				});
				notificationImage.setBackgroundColor(getResources().getColor(R.color.yellow_tab_bar_stripe));
			} else {
				// Neither picture: a recycled row drops the previous notification's picture.
				Picasso.with(activity).cancelRequest(notificationImage);
				notificationImage.setImageDrawable(null);
				notificationImage.setBackgroundColor(Color.TRANSPARENT);
			}

			if(notification.date!=null)
			{
				timeText.setText(notification.date);
			}

			// Reset here because rows are recycled and the type switch below hides these views,
			// recolors the topic text, or sets the message, icon and listeners.
			userText.setVisibility(View.VISIBLE);
			telvetecText.setVisibility(View.VISIBLE);
			telvetecText.setTextColor(activity.getResources().getColor(R.color.yellow_tab_bar_stripe));
			messageText.setText("");
			notificationIconImage.setImageDrawable(null);
			userText.setOnClickListener(null);
			notificationImage.setOnClickListener(null);
		
			//GO TO REPLIES, USER OR TOPIC
			int destinationType = 0;
			
			// These listeners capture this bind's notification. Each type case below attaches one
			// of them to the user text and picture, or none.
			View.OnClickListener userClickListener = new View.OnClickListener() 
			{ 
			    @Override
			    public void onClick(View v) 
			    {
			    	Intent userIntent = new Intent(activity, UserProfileActivity.class);
	    			userIntent.putExtra("selectedUserNick", notification.userNick);
	    			activity.startActivity(userIntent);
			    } 
			};
			
			View.OnClickListener telvetecClickListener = new View.OnClickListener() 
			{ 
			    @Override
			    public void onClick(View v) 
			    {
			    	Intent telvetecIntent = new Intent(activity, TopicActivity.class);
	    			telvetecIntent.putExtra("telvetec", notification.topic);
	    			activity.startActivity(telvetecIntent);
			    } 
			};
			
			// Type 0 and 1 rows are mentions, 3 follows, 7 loves, and 1000 and 1001 use the win
			// and lose master strings. Type 2 and unknown types keep the reset views and leave
			// destinationType at 0 (REPLIES), so tapping them opens the replies for postId.
			switch (notification.type) {
			case 0: case 1: 
				messageText.setText(activity.getString(R.string.mentioned_you));
				notificationIconImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.n_notifications_mention));
				telvetecText.setText(notification.text);
				telvetecText.setTextColor(activity.getResources().getColor(R.color.brown_titles));
				destinationType = REPLIES;
				userText.setOnClickListener(userClickListener);
				notificationImage.setOnClickListener(userClickListener);
	
				break;
			case 2:  
				break;
			case 3:
				messageText.setText(activity.getString(R.string.follows_you));
				notificationIconImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.p_profile_favorite));
				telvetecText.setVisibility(View.GONE);
				destinationType = USER;
				userText.setOnClickListener(userClickListener);
				notificationImage.setOnClickListener(userClickListener);
				break;
			case 7: 		
				messageText.setText(activity.getString(R.string.loved_your_post));
				notificationIconImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.n_notifications_love));
				destinationType = REPLIES;
				telvetecText.setText(notification.text);
				telvetecText.setTextColor(activity.getResources().getColor(R.color.brown_titles));
				InterfaceUtils.setRobotoLight(activity.getAssets(), telvetecText);
				userText.setOnClickListener(userClickListener);
				notificationImage.setOnClickListener(userClickListener);

				break;
			case 1000:  
				messageText.setText(activity.getString(R.string.win_master));
				notificationIconImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.n_notifications_master_win));
				userText.setVisibility(View.GONE);
				destinationType = TELVETEC;
				// For topic types, the user text and picture open the topic rather than a profile.
				userText.setOnClickListener(telvetecClickListener);
				notificationImage.setOnClickListener(telvetecClickListener);
				break;
			case 1001:  
				destinationType = TELVETEC;
				notificationIconImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.n_notifications_master_lose));
				// With no user nick, the loss uses the autolose string and hides the user text.
				if(notification.userNick==null){
					messageText.setText(activity.getString(R.string.autolose_master));
					userText.setVisibility(View.GONE);
				}
				else messageText.setText(activity.getString(R.string.lose_master));
				userText.setOnClickListener(telvetecClickListener);
				notificationImage.setOnClickListener(telvetecClickListener);
				break;
			default:
				break;
			}
		
			// Copied into a final local because the row click listener below captures it.
			final int finalDestinationType = destinationType;
			
			
			// Tapping anywhere on the row goes by destinationType. The switch above only sets
			// listeners on the user text and picture.
			vi.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					if(finalDestinationType == REPLIES){				
						Intent repliesIntent = new Intent(activity, RepliesActivity.class);
						repliesIntent.putExtra("post_id", notification.postId);
						activity.startActivity(repliesIntent);
					}else if(finalDestinationType == USER){				
						Intent userIntent = new Intent(activity, UserProfileActivity.class);
						userIntent.putExtra("selectedUserNick", notification.userNick);
						activity.startActivity(userIntent);

					}else if(finalDestinationType == TELVETEC){				
						Intent telvetecIntent = new Intent(activity, TopicActivity.class);
						telvetecIntent.putExtra("telvetec", notification.topic);
						activity.startActivity(telvetecIntent);

					}
				}
			});

			


			return vi;
		}



		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) 
		{

		}


		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{

		}

		


	}





	/**
	 * Merges by notificationId, ignoring case: a match is replaced in place, and new entries are
	 * inserted at the front in input order. For example, existing [B, C] with input [A, C', D]
	 * gives [A, D, B, C']. The adapter is not notified here; callers do that.
	 */
	public void addNotificationsToTheFront(List<Notification> notifications)
	{
		int locationForNewComment = 0;
		for (Notification newNotification: notifications)
		{
			boolean found = false;
			int index = 0;
			for(Notification notification : listOfNotifications)
			{
				
				if(notification.notificationId.equalsIgnoreCase(newNotification.notificationId))
				{
					found = true;
					break;
				}
				index++;
			}
			
			if(found==true)
			{
				listOfNotifications.remove(index);
				listOfNotifications.add(index,newNotification);
			}else
			{
				listOfNotifications.add(locationForNewComment,newNotification);
				locationForNewComment++;
			}		
		}
	}

	/**
	 * Appends with no duplicate check and tells the adapter a page was added. The caller
	 * increments pagesLoaded.
	 */
	public void addNotificationsToTheBack(List<Notification> notifications)
	{
		listOfNotifications.addAll(notifications);
		adapter.nextPage();
	}

	/**
	 * A refresh always asks for page 0. The response is merged at the front, and pagesLoaded is
	 * left unchanged.
	 */
	public void update() {
		updatingWall = true;
		api.getNotifications(0);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		update();		
	}

	@Override
	public void requestSucceded(JSONObject response, Api.ApiReturnType type) {
		Log.d("TELVETEC","Request succeded: "+type);
		// status stays 0 when it cannot be read, and that case is handled as success.
		int status = 0;
		try {
			status = response.getInt("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(status == 0){
			if(type == Api.ApiReturnType.kBTYNotifications){
				progressBar.setVisibility(View.GONE);
				
				// Starts empty, so a missing data field goes down the empty-result branches below.
				JSONArray notificationsJSON = new JSONArray();
				try {
					notificationsJSON = response.getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(notificationsJSON.length()>0)
				{
					mPullRefreshListView.setVisibility(View.VISIBLE);
					explanationView.setVisibility(View.GONE);
					List<Notification> newNotifications = new ArrayList<Notification>();
					
					DatabaseHelper db = new DatabaseHelper(getActivity());
					for(int i = 0; i < notificationsJSON.length();i++)
					{
						Notification notification = null;
						JSONObject notificationJSON;
						try {
							notificationJSON = notificationsJSON.getJSONObject(i);
							notification = parser.parseNotification(notificationJSON);
							newNotifications.add(notification);
							// Each write closes its own database handle, so each gets its own helper.
							new DatabaseHelper(getActivity()).addNotification(notification);
						} catch (JSONException e) {
							e.printStackTrace();
						}	
					}
					db.close();
					// A refresh response is merged at the front. Any other response is the next
					// page.
					if(updatingWall)
					{			
						updatingWall = false;
						mPullRefreshListView.onRefreshComplete();
						addNotificationsToTheFront(newNotifications);
						
					}else{			
						// The first server page replaces the cached rows that dbRequestSucceded
						// added, so cache and server copies are not both kept.
						if(pagesLoaded==0){
							listOfNotifications.clear();
						}			
						pagesLoaded++;
						addNotificationsToTheBack(newNotifications);
						adapter.notifyMayHaveMorePages();
					}		
					adapter.notifyDataSetChanged();
				}else if(updatingWall)
				{
					// An empty refresh only closes the header.
					updatingWall = false;
					mPullRefreshListView.onRefreshComplete();
				}else
				{
					// A non-refresh empty page ends paging and removes the loading footer.
					adapter.notifyNoMorePages();
					myList.removeFooterView(myLoadingView);
				}
			}else if(type == Api.ApiReturnType.kBTYUnreadedNotifications)
			{
				
				try {
					// For this request type, data holds the unread count.
					int unreadNotifications = response.getInt("data");
					if(unreadNotifications > 0){
						update();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}


	@Override
	public void requestFailed(int status, Api.ApiReturnType type) {

	}


	@Override
	public void dbRequestSucceded(Object result) {
		// The result is cast to the cached notification list. An empty cache leaves the
		// explanation view in place.
		List<Notification> cachedNotifications = (List<Notification>)result;
		if(cachedNotifications.size()>0)
		{
		mPullRefreshListView.setVisibility(View.VISIBLE);
		explanationView.setVisibility(View.GONE);
		mPullRefreshListView.onRefreshComplete();
		addNotificationsToTheFront(cachedNotifications);
		// Paging starts with the first server page: asking for more pages here would let the last
		// cached row request page 0 a second time.
		adapter.notifyDataSetChanged();
		}
		// Runs whether or not the cache was empty. On first load pagesLoaded is 0, so the server's
		// first page follows the cached rows.
		api.getNotifications(pagesLoaded);
	}

}
