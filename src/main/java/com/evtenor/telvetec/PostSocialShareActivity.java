/*
 * Lets the user choose whether posts are also shared to Facebook and Twitter. Two checkboxes start
 * from the shared SocialSettings instance and write each change straight back to it, with no
 * separate save step. Segment analytics is told when the activity is created, started and stopped.
 */
package com.evtenor.telvetec;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvetec.model.SocialSettings;

import io.segment.android.Analytics;

public class PostSocialShareActivity extends SherlockFragmentActivity
{
	public PostSocialShareActivity()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Analytics.onCreate(this);  
		
		setContentView(R.layout.p_social_share);
		
		final CheckBox facebookCheckBox = (CheckBox) findViewById(R.id.facebook_checkbox);
	    final CheckBox twitterCheckBox = (CheckBox) findViewById(R.id.twitter_checkbox);
	    
	    // The checkboxes are set before their listeners are attached, so these initial values are
	    // not written back to SocialSettings.
	    facebookCheckBox.setChecked(SocialSettings.getInstance().isFacebookPost());
	    twitterCheckBox.setChecked(SocialSettings.getInstance().isTwitterPost());
	    
	    facebookCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SocialSettings.getInstance().setFacebookPost(isChecked);
            }
        });
	    
	    twitterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SocialSettings.getInstance().setTwitterPost(isChecked);
            }
        });
	}
	
	
    @Override
    protected void onStart() 
    {
      super.onStart();
      // Paired with activityStop in onStop, so analytics tracks the time the activity is visible.
      Analytics.activityStart(this);  
    }
	
	
    @Override
    protected void onStop() 
    {
      super.onStop();  
      Analytics.activityStop(this);  
    }
    
  
}
