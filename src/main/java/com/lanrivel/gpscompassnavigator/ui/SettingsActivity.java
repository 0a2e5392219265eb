/*
 * Hosts the preference screen built from the preferences XML resource inside the shared drawer
 * layout, and checks nav_settings in the drawer.
 */
package com.lanrivel.gpscompassnavigator.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.ui.base.DrawerScreenActivity;

/**
 * The settings that SettingsPrefs.load and the screens read (drawer item nav_settings).
 */
public class SettingsActivity extends DrawerScreenActivity {

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDrawerContentView(R.layout.activity_drawer);
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragment by itself, so replacing it here would swap it for a new instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    protected int getCurrentNavigationItemId() {
        return R.id.nav_settings;
    }
}
