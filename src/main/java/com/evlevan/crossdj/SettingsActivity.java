/*
 * Shows the app's preferences screen, filled from the preferences XML resource when the activity
 * is created.
 */
package com.evlevan.crossdj;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.appworks.djmixonline.R;

public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
