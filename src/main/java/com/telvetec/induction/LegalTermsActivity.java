/*
 * Shows the legal terms string in a light font and reports the screen's lifecycle to Segment
 * Analytics.
 */
package com.telvetec.induction;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvetec.utils.InterfaceUtils;
import com.evtenor.telvetec.R;

import io.segment.android.Analytics;

/**
 * Shows the legal terms, opened from the legal-terms text of CompleteProfileActivity. Back
 * returns to the profile form.
 */
public class LegalTermsActivity extends SherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics is told about the activity before any layout is set.
        Analytics.onCreate(this);
        setContentView(R.layout.activity_legal_terms);
        setTitle(getString(R.string.legalterms_title));

        TextView termsText = (TextView) findViewById(R.id.legalterms_content_text);
        termsText.setText(getString(R.string.legalterms_content));
        // The font is set after the text has been filled in.
        InterfaceUtils.setRobotoLight(getAssets(), termsText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so coming back to this screen from another one logs it again.
        Analytics.screen("Legal Terms");
    }
}
