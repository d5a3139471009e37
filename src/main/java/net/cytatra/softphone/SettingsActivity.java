/*
 * Shows the preferences inflated from the preferences XML resource, which the platform stores in
 * the default shared preferences.
 */
package net.cytatra.softphone;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The account's preference screen.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
