/*
 * Common base for drawer screens. Subclasses call setDrawerContentView in onCreate, which puts the
 * menu icon on the toolbar's home button. Pressing that button hides the keyboard and opens the
 * drawer, and the drawer checks the item that the subclass returns from
 * getCurrentNavigationItemId. List screens call showFilter once and override onFilter, which then
 * runs on every edit of the field.
 */
package com.lanrivel.gpscompassnavigator.ui.base;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.navigation.NavigationView;
import com.lanrivel.gpscompassnavigator.R;

/**
 * A drawer screen: the toolbar's home button opens the drawer, and the drawer marks this
 * screen's item.
 */
public abstract class DrawerScreenActivity extends BaseDrawerActivity {

    /** Sets a layout that holds the drawer and the toolbar, and installs the toolbar. */
    protected void setDrawerContentView(int layoutId) {
        setContentView(layoutId);
        ActionBar actionBar = getToolbarActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /** Shows the filter field of layout activity_drawer; each change of its text goes to onFilter. */
    protected EditText showFilter() {
        // Call this once per screen, because each call adds one more watcher and onFilter would
        // then run once per watcher.
        EditText filter = findViewById(R.id.filter);
        filter.setVisibility(View.VISIBLE);
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Only afterTextChanged forwards the text, by which point the Editable holds the
                // finished edit; the other two callbacks are left empty.
                onFilter(text);
            }
        });
        return filter;
    }

    /**
     * Does nothing by default, so screens without a filter need not override it.
     */
    protected void onFilter(CharSequence text) {
    }

    @Override
    protected void configureNavigationItems(NavigationView navigationView) {
        navigationView.setCheckedItem(getCurrentNavigationItemId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's home button. It opens the drawer instead of
        // navigating up, and every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            hideKeyboardAndOpenDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
