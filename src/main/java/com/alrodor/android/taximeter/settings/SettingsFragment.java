/*
 * Shows the settings screen built from the preferences XML resource, which is loaded in onCreate
 * after super.onCreate has set up the fragment.
 */
package com.alrodor.android.taximeter.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.alrodor.android.taximeter.R;

/**
 * The follow-up notification settings, stored in the default shared preferences under the keys
 * that QueryFragment reads.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

}
