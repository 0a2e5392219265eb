package com.lanrivel.gpscompassnavigator.ui.navigator;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens NavigatorActivity on a new trip, as the drawer's Navigation item does, and finishes
        // at once, so the splash screen stays off the back stack.
        startActivity(new Intent(SplashActivity.this, NavigatorActivity.class).putExtra("reset", true).putExtra("mode", 0));
        finish();
    }
}
