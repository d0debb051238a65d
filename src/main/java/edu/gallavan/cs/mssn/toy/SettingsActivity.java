/*
 * Shows the preference screen inflated from R.xml.preferences; PreferenceActivity stores each edit
 * in the default shared preferences.
 */
package edu.gallavan.cs.mssn.toy;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Settings screen: edits the option_* values that MainActivity reads
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
