/*
 * Hosts the settings screen as a single fragment filling the content area, and starts and stops
 * analytics tracking with the activity's visible lifetime.
 */
package com.alrodor.android.taximeter;

import android.app.Activity;
import android.os.Bundle;

import com.alrodor.android.taximeter.settings.SettingsFragment;
import com.alrodor.android.taximeter.analytics.AnalyticsTracker;

public class SettingsActivity extends Activity {

    private AnalyticsTracker analyticsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so that it exists before onStart first uses it.
        analyticsTracker = new AnalyticsTracker(this);

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        analyticsTracker.startTracking(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        analyticsTracker.stopTracking(this);
    }

}
