package com.lanrivel.gpscompassnavigator.ui.base;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.navigation.NavigationView;
import com.lanrivel.gpscompassnavigator.R;

/**
 * A drawer screen of layout activity_drawer: the toolbar's home button opens the drawer, and the
 * drawer marks this screen's item.
 */
public abstract class DrawerScreenActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        ActionBar actionBar = getToolbarActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void configureNavigationItems(NavigationView navigationView) {
        navigationView.setCheckedItem(getCurrentNavigationItemId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            hideKeyboardAndOpenDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
