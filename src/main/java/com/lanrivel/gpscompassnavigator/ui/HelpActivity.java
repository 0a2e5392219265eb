/*
 * Shows the help string in a padded, scrollable text view inside the content frame of the shared
 * drawer layout, and checks nav_help in the drawer.
 */
package com.lanrivel.gpscompassnavigator.ui;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.ui.base.DrawerScreenActivity;

/**
 * Help about the screens (drawer item nav_help).
 */
public class HelpActivity extends DrawerScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer layout must be in place before findViewById below can find the content frame.
        setDrawerContentView(R.layout.activity_drawer);
        TextView text = new TextView(this);
        // The padding is in pixels, not dp.
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.help_text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        ((FrameLayout) findViewById(R.id.content)).addView(scroll);
    }

    @Override
    protected int getCurrentNavigationItemId() {
        return R.id.nav_help;
    }
}
