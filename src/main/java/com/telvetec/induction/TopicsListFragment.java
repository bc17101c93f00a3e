/*
 * Shows one page of a topic picker hosted in BananitiesActivity: a list of topics, each with a
 * follow toggle, and an optional header naming the main topic that leads back to the previous
 * page. setArguments must run before the view is built, because onCreateView reads topics and
 * mainTopic. The selection lives in the static BananitiesActivity.selectedTopics, shared by every
 * page. Each row recomputes its checked state from that list when drawn, and setUserVisibleHint
 * redraws the rows when the page comes into view. Tapping a row's body asks the activity for
 * related topics.
 */
package com.telvetec.induction;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.telvetec.api.Api;
import com.telvetec.model.Topic;
import com.telvetec.thirdPartyUtils.ImageLoader;
import com.telvetec.utils.InterfaceUtils;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.evtenor.telvetec.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TopicsListFragment extends SherlockFragment {
	
	//The layout of the view
	private AmazingListView list;
	private RelativeLayout header;
	//Adapter for content
	private BananitiesAdapter adapter;
	
	//The main topic
	public String mainTopic;
	
	//Context
	private Context context;
	private List<Topic> topics;
	public ProgressDialog dialog;
	/**
	 * One flag per row position, filled with false in onCreateView and written by the follow
	 * toggle; drawing reads the shared selection instead.
	 */
	private ArrayList<Boolean> selectedItems = new ArrayList<Boolean>();
	
	/**
	 * A plain method, not the Bundle-based Fragment one; it returns this so it can be chained
	 * after construction.
	 */
	public TopicsListFragment setArguments(String mainTopic, List<Topic> topics, int minTopics){
		
		 this.topics = topics;
		 this.mainTopic = mainTopic;
		 
		 return this;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Get context from activity
		context = this.getSherlockActivity();
		// Built here because the activity is only attached from this point.
		dialog = new ProgressDialog(context);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		
		View view = inflater.inflate(R.layout.i_topics_list, container, false);

		this.list = (AmazingListView) view.findViewById(R.id.bananities_list);
        // The adapter casts the host to BananitiesActivity, so this fragment only works inside
        // that activity.
        this.adapter = new BananitiesAdapter(this, topics);
        this.header = (RelativeLayout) view.findViewById(R.id.secondaryheader_layout);
        
        list.setAdapter(adapter);
        
        for(int i = 0; i < numberOfTopics(); i++){
        	selectedItems.add(false);
        }
        
        // mainTopic must be non-null; an empty value hides the header.
        if(mainTopic.equalsIgnoreCase("")){
			header.setVisibility(View.GONE);
		}
		else{
			// Set Related Topics Text and set the onClick action onClick
        	TextView relatedTopicText = (TextView) header.findViewById(R.id.relatedtopic_text);
        	relatedTopicText.setText("#" + mainTopic);	
        	header.setOnClickListener(new View.OnClickListener() {
        		
        		@Override
        		public void onClick(View v) {
					((BananitiesActivity)getSherlockActivity()).goToPreviousPage();
        		}
        	});
		}
        
        return view;
        
    }
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A page shown again shows what was picked on the other pages.
		if (isVisibleToUser && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public int numberOfTopics(){
		return topics.size();
	}
	
	public class BananitiesAdapter extends AmazingAdapter {

		private TopicsListFragment fragment;
		private BananitiesActivity activity;
		public ImageLoader imageLoader;
		
		int pagesLoaded = 1;
		
		public BananitiesAdapter(TopicsListFragment topicsFragment, List<Topic> listOfBananities){

			this.fragment = topicsFragment;
			// The header click and the row clicks depend on this cast as well.
			this.activity = (BananitiesActivity) topicsFragment.getSherlockActivity();
			
			imageLoader = new ImageLoader(activity.getApplicationContext());
		}

		@Override
		public int getCount() {
			return fragment.numberOfTopics();
		}

		@Override
		public Object getItem(int position) {
			// Reads the fragment's topics directly, the same list whose size getCount reports.
			return topics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		protected void onNextPageRequested(int page) {
		
		}

		@Override
		public View getAmazingView(final int position, View convertView, ViewGroup parent) {
			
			final View vi;

            // Rows are recycled, so every view state set below must be reset on each bind.
            if(convertView == null){
                vi = activity.getLayoutInflater().inflate(R.layout.i_bananities_row, null);
            } else {
            	vi = convertView;
            }
            
            final Topic topic = (Topic) getItem(position);
            
            TextView telvetecName = (TextView) vi.findViewById(R.id.title_text);
            final ImageView telvetecImage = (ImageView) vi.findViewById(R.id.telvetec_image);
            ToggleButton followButton = (ToggleButton) vi.findViewById(R.id.follow_button);
            
            InterfaceUtils.setRobotoRegular(activity.getAssets(), telvetecName);
            InterfaceUtils.setRobotoCondensedBold(activity.getAssets(), followButton);
            
            telvetecName.setText("#" + topic.title);
            
            // Cleared first so a recycled row does not keep the previous topic's check; the loop
            // below sets it again from the selection.
            followButton.setChecked(false);
            
            // Replaced on each bind, so the listener always refers to this row's topic and
            // position.
            followButton.setOnClickListener(new View.OnClickListener() {
                
				@Override
				public void onClick(View v) {
					// Follows the shared selection, matched by topicId: a topic picked on another
					// page is dropped here, never added twice.
					boolean followed = false;
					// Iterates over a copy because the loop removes from the shared list. For
					// example, tapping a row whose id is "a7" while "A7" is selected removes it
					// and leaves the button unchecked.
					for (Topic selectedTopic : new ArrayList<Topic>(BananitiesActivity.selectedTopics)) {
						if (topic.topicId.equalsIgnoreCase(selectedTopic.topicId)) {
							BananitiesActivity.selectedTopics.remove(selectedTopic);
							followed = true;
						}
					}
					if (!followed) {
						BananitiesActivity.selectedTopics.add(topic);
					}
					selectedItems.set(position, !followed);
					((ToggleButton) v).setChecked(!followed);
					
					Log.d("TELVETEC", "List of topics:");
					for(Topic topic : BananitiesActivity.selectedTopics){
						Log.d("TELVETEC", "Topic: " + topic.title);
					}
					
						// After each toggle the list scrolls toward the next row.
						list.smoothScrollToPosition(position+1);
				}
			});
            
            // The shown state is the shared selection's, matched by topicId, ignoring case, so a
            // topic picked on another page shows as checked here too.
            for(Topic selectedTopic : BananitiesActivity.selectedTopics){
            	if(topic.topicId.equalsIgnoreCase(selectedTopic.topicId)){
            		followButton.setChecked(true);
            	}
            }
            
            // A tap on the row body, outside the toggle, loads related topics instead of changing
            // the selection.
            vi.setOnClickListener(new View.OnClickListener() {
                
				@Override
				public void onClick(View v) {
					
					((BananitiesActivity)getSherlockActivity()).getRelatedTopics(topic);
				}
			});
 
            // Starts centred for the placeholder and switches to crop only when Picasso succeeds;
            // on error it stays centred. Resetting here keeps a recycled row from starting
            // cropped.
            telvetecImage.setScaleType(ImageView.ScaleType.CENTER);
 
            Picasso.with(activity)
            .load(Api.getTelvetecPictureURL(topic.pictureName, InterfaceUtils.MEDIUM))
            .placeholder(R.drawable.b_preload_hashtag_image)
            .into(telvetecImage, new Callback() {
					
				@Override
				public void onSuccess() {
					telvetecImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
					
				@Override
				public void onError() {
					
				}
			});
			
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
