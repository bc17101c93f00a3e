/*
 * Runs an induction step where the user picks topics from a pager of lists. Picking a topic
 * requests related tags and appends a page of them after the current one. Next sends the selected
 * topic ids and opens either a user-suggestion screen or a profile-completion screen, depending on
 * the reply. Static fields (topics, selectedTopics, minTopics) carry state that the static pager
 * adapter and other classes can reach. One progress dialog field is replaced on each request, and
 * both API callbacks dismiss it.
 */
package com.telvetec.induction;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.model.Topic;
import com.telvetec.model.User;
import com.telvetec.utils.InterfaceUtils;
import com.flurry.android.FlurryAgent;
import com.evtenor.telvetec.R;

import io.segment.android.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BananitiesActivity extends SherlockFragmentActivity implements Api.ApiDelegate {
    private TopicsAdapter adapter;
    /**
     * Static so the static TopicsAdapter can build page 0 from it; set in onCreate from the
     * "bananities" extra.
     */
    private static ArrayList<Topic> topics;
    /**
     * Reset to an empty list on every onCreate; this class reads only its size and topic ids.
     */
    public static ArrayList<Topic> selectedTopics;
    private ArrayList<Boolean> selectedItems = new ArrayList<Boolean>();
    private ViewPager mViewPager;
    private TextView titleText, explanationText;
    private ImageView nextImage;
    /**
     * Replaced each time a request starts, so the callbacks dismiss the dialog of the latest
     * request.
     */
    public ProgressDialog dialog;
    private Api api;
    private ApiResponseParser parser;
    private Context context = this;
    private Toast toast;
    /**
     * Saved by getRelatedTopics so the related-tags reply can label the page it adds.
     */
    private String lastTopicSelected;
    /**
     * Static so the adapter can pass it to each page; with no "min_bties" extra it is 0, so any
     * selection count passes.
     */
    public static int minTopics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.i_bananities);
        
        getSupportActionBar().setTitle(getString(R.string.add_to_wall));
        getSupportActionBar().hide();
        
        api = new Api(this,context);
        parser = new ApiResponseParser();
        mViewPager = new ViewPager(this);
        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        adapter = new TopicsAdapter(getSupportFragmentManager(),mViewPager);
        mViewPager.setAdapter(adapter);
        
        minTopics = getIntent().getIntExtra("min_bties", 0);
        topics = getIntent().getParcelableArrayListExtra("bananities");
        selectedTopics = new ArrayList<Topic>();
        
        
        dialog = new ProgressDialog(context);
        
        // Runs after topics is assigned because numberOfTopics reads topics.size().
        for (int i = 0; i < numberOfTopics(); i++) {
            selectedItems.add(false);
        }
        
        titleText = (TextView) findViewById(R.id.followtopicstitle_text);
        explanationText = (TextView) findViewById(R.id.followtopicsexplanation_text);
        nextImage = (ImageView) findViewById(R.id.next_image);
        
        InterfaceUtils.setRobotoRegular(getAssets(), titleText);
        InterfaceUtils.setRobotoLight(getAssets(), explanationText);
        
        nextImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nextButtonPressed();				
			}
		});
        
     // Set SoftInputMode when window start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    
    /**
     * The Next item starts disabled; onPrepareOptionsMenu later rebuilds it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	Drawable icon = getResources().getDrawable(R.drawable.i_induction_nextstep);
    	menu.add("Next").setIcon(icon).setEnabled(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	return true;
    }
    
    /**
     * Example: with minTopics 5 and 3 selected, "%i" in the left_to_go string becomes "2" and no
     * request is made. Otherwise the ids of the selected topics are sent, and the reply arrives in
     * requestSucceded because this activity is the Api delegate.
     */
    public void nextButtonPressed() {        
        ArrayList<String> topicsIds = new ArrayList<String>();
        int selected = numberOfTopicsSelected();
        if (selected < minTopics) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	String msg = getString(R.string.left_to_go).replace("%i", String.valueOf(minTopics-selected));
        	builder.setMessage(msg).setPositiveButton(getString(R.string.yes),null).show();
        }
        else if (selected >= minTopics) {
        	for(Topic topic : selectedTopics) {
        		Log.d("TELVETEC","Topic: "+topic.title);
        		topicsIds.add(topic.topicId);
        	}
        	// Stored in the field so requestSucceded or requestFailed can dismiss it.
        	dialog = ProgressDialog.show(this, "", getString(R.string.loading));
        	api.nextFromInterests(null, topicsIds, "");
        }
    }

    /**
     * The check keeps the pager from going before page 0.
     */
    public void goToPreviousPage() {
    	int page = mViewPager.getCurrentItem();
    	if (page-1 >= 0){
	    	mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
	    }
    }
    
	public void getRelatedTopics(Topic topic) {
		// Stored before the request so the title is ready when the reply builds the new page.
		lastTopicSelected = topic.title;
		api.getRelatedTags(topic.topicId);
		dialog = ProgressDialog.show(this,"","");
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Both branches clear the menu and add an enabled Next item; only the first also sets the
		// icon to full opacity.
		if(numberOfTopicsSelected() >= minTopics) {
			menu.clear();
			Drawable icon = getResources().getDrawable(R.drawable.i_induction_nextstep);
			icon.setAlpha(255);
			menu.add("Next").setIcon(icon).setEnabled(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else {
			menu.clear();
			Drawable icon = getResources().getDrawable(R.drawable.i_induction_nextstep);
			menu.add("Next").setIcon(icon).setEnabled(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
	
	public void onStart() {
		super.onStart();
		// Starts a timed event; onStop ends it under the same name, so the two strings must match.
		FlurryAgent.logEvent("Induction - Bananities", null, true);
	}

	public void onStop() {
		super.onStop();
		FlurryAgent.endTimedEvent("Induction - Bananities");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Analytics.screen("Induction Topics");
	}
	
    public int numberOfTopics() {
        return topics.size();
    }
    
    public int numberOfTopicsSelected() {
    	return selectedTopics.size();
    }
    
    /**
     * Slot 0 of fragments is a placeholder, because getItem builds page 0 fresh from topics. Every
     * later slot holds a related-tags page that addPage created.
     */
    public static class TopicsAdapter extends FragmentPagerAdapter {
        private ViewPager viewPager;
        private TopicsListFragment firstPage;
        private List<TopicsListFragment> fragments;
        
        public TopicsAdapter(FragmentManager fragementManager,ViewPager vPager) {
            super(fragementManager);
            viewPager = vPager;
            fragments = new ArrayList<TopicsListFragment>();
            // firstPage is still null here, so this only makes the count start at 1 and keeps
            // later indices aligned with pager positions.
            fragments.add(firstPage);
        }
        
        /**
         * Keeps slot 0 and every page up to the current item, removes the pages after it through
         * their fragment manager, and appends the new page. Example: with pages 0 to 3 and the
         * current item at 1, it keeps 0 and 1, removes 2 and 3, and the new page becomes 2.
         */
        public void addPage(String text, List<Topic> list) {            
        	TopicsListFragment fragment = new TopicsListFragment();
        	List<TopicsListFragment> newFragments = new ArrayList<TopicsListFragment>();
        	Log.d("TELVETEC","Add Page");
        	newFragments.add(fragments.get(0));
        	if(fragments.size() > 0) {
    			for (int i = 1; i < fragments.size(); i++) {
    				if (i <= viewPager.getCurrentItem()) {
    					newFragments.add(fragments.get(i));
    				}
    				else {
    					Log.d("TELVETEC","Remove fragment "+i);
    					TopicsListFragment fragmentToRemove = fragments.get(i);
    					FragmentManager fragmentManager = fragmentToRemove.getFragmentManager();
    					FragmentTransaction trans = fragmentManager.beginTransaction();
    					trans.remove(fragmentToRemove);
    					trans.commit();
    				}
    			}
    		}
        	// The tapped topic's title becomes the page's text, together with its related topics
        	// and the shared minimum.
        	fragment.setArguments(text, list,minTopics);	        	
        	newFragments.add(fragment);
        	fragments.clear();
        	fragments.addAll(newFragments);
        }

        @Override
    	public int getItemPosition(Object object)
    	{
    	   // Treats every page as changed, so after notifyDataSetChanged the pager asks again for
    	   // each position and drops the removed pages.
    	   return POSITION_NONE;
    	}
        
        @Override
        public int getCount() {
            return fragments.size();
        }
        
        public SherlockFragment getItem(int position) {
            SherlockFragment fragment = null;
            switch (position) {
                case 0:
                    // Page 0 is rebuilt from the static topics each time the pager asks for it;
                    // the placeholder slot in fragments is not updated.
                    firstPage = new TopicsListFragment();
                    firstPage.setArguments("", topics,minTopics);
                    fragment = firstPage;
                    break;
                default:
                fragment= fragments.get(position);
                break;
            }
            return fragment;
        }
    }

	@Override
	public void requestSucceded(JSONObject json, Api.ApiReturnType type) {
		Log.d("API",  "Request " + type + " succeeded!");
		// Dismissed before any parsing, so the dialog closes even when the reply has no "data".
		dialog.dismiss();

		if(json.has("data")) {

			// For this type, "data" is an object whose keys decide the next screen.
			if (type == Api.ApiReturnType.kBTYInductionNext) {
				JSONObject data = new JSONObject();
				try {
					data = json.getJSONObject("data");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (data.has("users") || data.has("friends")) {
					JSONArray usersArray = null;
					int usersActivityType = 0;
					ArrayList<User> list = new ArrayList<User>();
					int minElements = 0;
					int maxElements = 0;
					int phase = 0;
					
					// "users" is tried first and "friends" only if that fails; usersActivityType
					// records which array was found so UsersActivity knows the kind of list.
					try {
						usersArray = data.getJSONArray("users");
						usersActivityType = UsersActivity.USERS;
					} catch (JSONException e) {
						e.printStackTrace();
						try {
							usersArray = data.getJSONArray("friends");
							usersActivityType = UsersActivity.FRIENDS;
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					// One try covers all three reads, so a missing "min_elements" also leaves
					// max_elements and phase at 0.
					try {
						minElements = data.getInt("min_elements");
						maxElements = data.getInt("max_elements");
						phase = data.getInt("phase");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					for(int i = 0; i < usersArray.length(); i++) {
						User user = null;
						try {
							JSONObject userJson = usersArray.getJSONObject(i);
							user = parser.parseUser(userJson);
						} catch (JSONException e) {
							e.printStackTrace();
							// An entry that fails to parse is skipped, so the list can be shorter
							// than the array.
							continue;
						}
						Log.d("TELVETEC","Suggested user: "+user.nick);
						list.add(user);
					}
					
					Intent intent = new Intent(this,UsersActivity.class);
		            intent.putParcelableArrayListExtra("users", list);
		            intent.putExtra("min_elements", minElements);
		            intent.putExtra("max_elements", maxElements);
		            intent.putExtra("phase", phase);
		            intent.putExtra("type", usersActivityType);
		            startActivity(intent);
					
				}
                else if(data.has("profile")) {
				    JSONObject profileJson = null;
				    User user = new User();
                    int phase = 0;
                    int inductionLogin = 0;
				    
                    // If "phase" is missing, induction_login is never read and stays 0.
                    try {
				        profileJson = data.getJSONObject("profile");
                        phase = data.getInt("phase");
                        inductionLogin = profileJson.getInt("induction_login");
				    } catch (JSONException e) {
				        e.printStackTrace();
					}
				    

					// If parsing fails, the empty User created above is passed on.
					try {
						user = parser.parseUser(profileJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Intent intent = new Intent(this,CompleteProfileActivity.class);
					intent.putExtra("profile", user);
					intent.putExtra("phase", phase);
                    intent.putExtra("induction_login", inductionLogin);
					startActivity(intent);
				}
			}
			else if (type == Api.ApiReturnType.kBTYRelatedTags) {
				ArrayList<Topic> list = new ArrayList<Topic>();
				JSONArray array = new JSONArray();
				try {
					array = json.getJSONArray("data");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				for (int i = 0; i < array.length(); i++) {
		            
		            try {
		                list.add(parser.parseTelvetec(array.getJSONObject(i)));
		            }
		            catch (JSONException e) {
		                e.printStackTrace();
		            }
		        }
				Log.d("TELVETEC","Topics: "+list.size());
				adapter.addPage(lastTopicSelected, list);
				adapter.notifyDataSetChanged();
				// addPage put the new page right after the current item, so this step moves onto
				// it.
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
				dialog.dismiss();
			}
		}
	}

	@Override
	public void requestFailed(int status, Api.ApiReturnType type) {
		dialog.dismiss();
		toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
	    toast.setText(getResources().getString(R.string.error));
	    toast.setDuration(Toast.LENGTH_LONG);
	    toast.show();
	}
	
	@Override
	public void onBackPressed() {
		// On the first page, back cancels the induction and closes the activity; on any other page
		// it goes back one page. If cancelInduction throws, finish is skipped and the activity
		// stays open.
		switch(mViewPager.getCurrentItem()) {
		case 0:
			try {
				api.cancelInduction();
				finish();
			}
			catch(Throwable e) {
				e.printStackTrace();
			}
			break;
		default:
			mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1);		
		}
	}
}
