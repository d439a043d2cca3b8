/*
 * Hosts a single PreferenceFragmentCompat in the activity's content view. The fragment inflates
 * its preference tree from R.xml.settings, and the values it edits land in the default shared
 * preferences, which LayoutSettings reads.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The settings screen: shows the preferences of res/xml/settings.xml.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the fragment manager re-creates the fragment after a configuration change
        if (null == savedInstanceState) {
            // Uses replace rather than add, so android.R.id.content holds only this fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * The preference screen of res/xml/settings.xml.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // A null rootKey inflates the whole file; a key picks a nested screen.
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }
}
