/*
 * Screen for saving a named point into the app's SQLite locations table. Coordinates come from
 * live fixes delivered to onLocationUpdated, or from map extras when the screen starts with action
 * saveFromMap, and edit mode lets the user type them. On save, the input is checked, optionally
 * projected along a typed azimuth and distance by computeDestination, stamped with the save time
 * and inserted, and then the points list is opened. The action field holds the mode that decides
 * which of these paths changes the coordinate fields.
 */
package com.lanrivel.gpscompassnavigator.ui;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.ui.base.BaseDrawerActivity;
import com.lanrivel.gpscompassnavigator.ui.points.ListActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import app.compass.LocationState;
import app.compass.SettingsPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AddNewActivity extends BaseDrawerActivity implements View.OnClickListener {
    private SQLiteDatabase droidDB;

    private View map;
    private View edit;
    private TextView warning;
    private EditText locationNameText;

    private TextView accuracyView;
    private EditText latitude;
    private EditText longitude;

    private EditText azimuth;
    private EditText distance;

    private View save;
    /**
     * Mode switch: null follows live fixes, "saveFromMap" keeps the coordinates passed in, and
     * "edit" lets typed values stand; toggleEditMode moves between these modes.
     */
    private String action = null;
    private NavigationView navigationView;
    /**
     * Unrounded coordinate strings behind the fields, which show five decimals; they are passed on
     * to the map picker.
     */
    private String longitudeString;
    private String latitudeString;

    private void setupActionBar() {

        /* Configure the app bar */
        ActionBar actionBar = getToolbarActionBar();

        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);

        actionBar.setDisplayHomeAsUpEnabled(true);
        // A failure to set the title is ignored, and the screen opens without it.
        try
        {
            getDelegate().setTitle(getResources().getString(R.string.action_add));
        }
        catch (Exception e)
        {

        }
    }

    @Override
    protected int getCurrentNavigationItemId()
    {
        return R.id.nav_addnew;
    }


    @Override
    public void onLocationUpdated(Location newLocation)
    {
        if(newLocation == null) return;

        // In map mode the accuracy label keeps the map notice set in onCreate, since a fix says
        // nothing about a picked point.
        if(action == null || !action.equals("saveFromMap")) {
            accuracyView.setText(getString(R.string.accuracy) + ": " + String.valueOf(Math.round(newLocation.getAccuracy())) + "m)");
        }

        // Map and edit modes hide the warning. Live mode shows it when the fix is worse than 30 m;
        // for example, an accuracy of 42.7 prints 42.
        if(action != null && (action.equals("saveFromMap") || action.equals("edit"))) {
            warning.setVisibility(View.GONE);
        }
        else if(newLocation.getAccuracy() > 30) {

            warning.setVisibility(View.VISIBLE);
            warning.setText(getString(R.string.accuracy_problem) + String.valueOf((int)newLocation.getAccuracy()) + getString(R.string.accuracy_disabled));
        }
        else {
            warning.setVisibility(View.GONE);
        }

        // Only live mode overwrites the fields, so typed or picked values survive later fixes.
        // Rounding keeps five decimals: 48.8583701 becomes 4885837.01, rounds to 4885837 and shows
        // as 48.85837.
        if(action == null) {
            latitudeString =  String.valueOf(newLocation.getLatitude());
            latitude.setText(String.valueOf(Math.round(Double.valueOf(latitudeString)*100000)/100000.0));
            longitudeString = String.valueOf(newLocation.getLongitude());
            longitude.setText(String.valueOf(Math.round(Double.valueOf(longitudeString)*100000)/100000.0));
        }

    }

    @Override
    protected void configureNavigationItems(NavigationView navigationView)
    {
        this.navigationView = navigationView;
        // Configure our NavigationView items
        navigationView.setCheckedItem(getCurrentNavigationItemId());

    }

    public void toggleEditMode() {
        // Entering edit mode from live or map mode unlocks all four inputs. Leaving it returns to
        // live mode (null), even when the screen came from the map, so the next fix replaces the
        // coordinates.
        if(action == null || action.equals("saveFromMap")) {

            action = "edit";
            latitude.setEnabled(true);
            latitude.setFocusableInTouchMode(true);
            latitude.setFocusable(true);
            latitude.requestFocus();

            longitude.setEnabled(true);
            longitude.setFocusableInTouchMode(true);
            longitude.setFocusable(true);

            azimuth.setEnabled(true);
            azimuth.setFocusableInTouchMode(true);
            azimuth.setFocusable(true);

            distance.setEnabled(true);
            distance.setFocusableInTouchMode(true);
            distance.setFocusable(true);

            warning.setVisibility(View.GONE);
        }
        else if(action.equals("edit")) {
            action = null;

            latitude.setEnabled(false);
            latitude.setFocusableInTouchMode(false);
            latitude.setFocusable(false);

            longitude.setEnabled(false);
            longitude.setFocusableInTouchMode(false);
            longitude.setFocusable(false);

            azimuth.setEnabled(false);
            azimuth.setFocusableInTouchMode(false);
            azimuth.setFocusable(false);

            distance.setEnabled(false);
            distance.setFocusableInTouchMode(false);
            distance.setFocusable(false);

        }
    }

    /**
     * Doubles each single quote so the text fits inside a quoted SQL literal; for example, O'Hare
     * becomes O''Hare. Text with no quote is returned as it is.
     */
    public String escapeSql(String str)
    {

        if (str.indexOf("\'") == -1) return str;

        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (c == '\'') escaped.append("''");
            else escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * Projects a point along a great circle on a sphere of radius 6371 km, with the heading in
     * degrees (0 due north) and the distance in kilometres. For example, from 10,20 heading 0 for
     * 111.195 km, fi is about 0.01745 rad (1 degree) and the result is 11,20.
     */
    public Location computeDestination(Location source, float heading, float distanceKm)
    {
        Location result = new Location("newLocation");
        double radius = 6371;

        double lat1 = Math.toRadians(source.getLatitude());
        double lon1 = Math.toRadians(source.getLongitude());
        double tc = Math.toRadians(heading);

        double fi = distanceKm / radius;

        double new_lat = Math.asin(Math.sin(lat1)*Math.cos(fi)+
            Math.cos(lat1)*Math.sin(fi)*Math.cos(tc));

        double new_lon =lon1+Math.atan2(Math.sin(tc)*Math.sin(fi)*Math.cos(lat1),
            Math.cos(fi)-Math.sin(lat1)*Math.sin(new_lat));

        // Wraps longitudes that passed 180 degrees either way. For example, 190 degrees becomes
        // -170 degrees and -190 degrees becomes 170 degrees.
        new_lon=(new_lon+3*Math.PI)%(2*Math.PI)-Math.PI;

        // When either computed coordinate is exactly zero, both are set to zero.
        if(new_lat !=0 && new_lon != 0)
        {
            result.setLatitude(Math.toDegrees(new_lat));
            result.setLongitude(Math.toDegrees(new_lon));
        }
        else
        {
            result.setLatitude(0);
            result.setLongitude(0);
        }

        return result;

    }

    /**
     * Opens Map with the unrounded strings, which are null while no fix or map extras have filled
     * them.
     */
    public void openMapPicker()
    {
        Intent compassIntent = new Intent(this, Map.class);
        compassIntent.putExtra("destLatitude", latitudeString);
        compassIntent.putExtra("destLongitude", longitudeString);
        compassIntent.putExtra("description", "Get from map");
        compassIntent.putExtra("action", "compass");
        compassIntent.putExtra("getFromMap", true);
        startActivity(compassIntent);
    }

    public void openDatabase() {
        droidDB = openOrCreateDatabase("GPSCompassDB2", MODE_PRIVATE, null);

        // Three text columns with no key; the table is created on first use and kept afterwards.
        droidDB.execSQL("CREATE TABLE IF NOT EXISTS locations (description VARCHAR," + "latitude VARCHAR,longitude VARCHAR);");
    }


    @Override
    public void onClick(View view) {
        Intent intent;

        // Each id is tested separately, so only the matching branch runs for a click.
        if(view.getId() == R.id.map) openMapPicker();

        if(view.getId() == R.id.edit)
        {
            toggleEditMode();
        }
        if(view.getId() == R.id.save) {
            String description = locationNameText.getText().toString();
            String la = latitude.getText().toString();
            String lo = longitude.getText().toString();

            double az = 0;
            double typedDistance = 0;

            // Text that does not parse leaves the azimuth or distance at 0, and a distance of 0
            // skips the projection below.
            try {
                az = Double.parseDouble(azimuth.getText().toString());
            } catch (Exception e) {

            }

            try {
                typedDistance = Double.parseDouble(distance.getText().toString());
            } catch (Exception e) {

            }

            // Checks run in this order, and the first failure shows a toast and returns without
            // saving: empty coordinates, empty name, azimuth outside 0 to 360, negative distance,
            // then non-numeric coordinates.
            if (la.equals("") || lo.equals("")) {
                //Just show an alert and avoid to store empty location
                Toast.makeText(getBaseContext(), "Latitude ot longitude cannot be empty!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (description.equals("")) {
                //Just show an alert and avoid to store empty location
                Toast.makeText(getBaseContext(), "Location name cannot be empty!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (az > 360 || az < 0) {
                Toast.makeText(getBaseContext(), "Azimuth value should be between 0 and 360 degrees!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (typedDistance < 0) {
                Toast.makeText(getBaseContext(), "Distance cannot be negative number!", Toast.LENGTH_SHORT).show();
                return;
            }

            String latitudeStr = la;
            String longitudeStr = lo;


            try {
                // The parsed value is discarded; the call only tests that the text is a number.
                Float.valueOf(latitudeStr);
            } catch (Exception e) {
                Toast.makeText(getBaseContext(), "Latitude is not a number!", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                Float.valueOf(longitudeStr);
            } catch (Exception e) {
                Toast.makeText(getBaseContext(), "Longitude is not a number!", Toast.LENGTH_SHORT).show();
                return;
            }

            if (az < 0 || az > 360) {
                //reset to 0
                az = 0;

                azimuth.setText(String.valueOf(0));
            }

            if (typedDistance < 0) {
                typedDistance = 0;
                //reset to 0
                distance.setText(String.valueOf(0));
            }

            // Projection runs when the distance is above zero, azimuth 0 being due north. Otherwise
            // the typed coordinates are saved unchanged.
            if (az >= 0 && typedDistance > 0) {
                Location source = new Location("calculate");
                source.setLatitude(Double.parseDouble(la));
                source.setLongitude(Double.parseDouble(lo));

                // A distance given in miles is converted to kilometres
                float distanceValue = (float) typedDistance;
                if(LocationState.getInstance().useMiles())
                    distanceValue = (float)(distanceValue / 0.621371192);

                // With miles chosen, a typed 10 reaches this call as about 16.09 km.
                Location destination = computeDestination(source, (float) az, distanceValue);
                // The destination is saved at full precision, not rounded like the fields.
                latitudeStr = String.valueOf(destination.getLatitude());
                longitudeStr = String.valueOf(destination.getLongitude());
            }


            Date date = new Date();

            // Save time in year/month/day hours:minutes form, at minute precision.
            String dt = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);

            Snackbar.make(
                findViewById(R.id.myCoordinatorLayout),
                "Location " + description + " Saved!",
                Snackbar.LENGTH_LONG).setAction("Action", null).show();


            // The name and the save time share the description column, joined by a vertical bar
            // and ending in h. Escaping comes after this, so the added text is covered too.
            description = description + "|" + dt +"h";

            description = escapeSql(description);
            // The coordinates go in as the typed strings or the projected values, each quoted like
            // the description.
            String sql = "INSERT INTO locations VALUES('" + description + "','" + latitudeStr + "','" + longitudeStr + "');";
            droidDB.execSQL(sql);

            intent = new Intent(this, ListActivity.class);
            startActivity(intent);

            LocationState.getInstance().setEnabled(true);

            finishAfterTransition();

        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SettingsPrefs.load(this);
        // The theme must be set before setContentView to take effect; an unknown name keeps the
        // activity's default theme.
        if(SettingsPrefs.theme.equals("BlueTheme"))
            setTheme(R.style.AppTheme);
        else if(SettingsPrefs.theme.equals("YellowTheme"))
            setTheme(R.style.YellowTheme);
        else if(SettingsPrefs.theme.equals("RedTheme"))
            setTheme(R.style.RedTheme);
        else if(SettingsPrefs.theme.equals("GreenTheme"))
            setTheme(R.style.GreenTheme);
        else if(SettingsPrefs.theme.equals("VioletTheme"))
            setTheme(R.style.VioletTheme);

        setContentView(R.layout.coordinator_layout);

        latitude = findViewById(R.id.latitude);
        longitude = findViewById(R.id.longitude);
        // Coordinates, azimuth and distance stay read-only until edit mode. Azimuth and distance
        // start at 0, so no projection happens unless they are changed.
        latitude.setEnabled(false);
        longitude.setEnabled(false);
        azimuth = findViewById(R.id.azimuth);
        distance = findViewById(R.id.distance);
        azimuth.setText("0");
        distance.setText("0");
        azimuth.setEnabled(false);
        distance.setEnabled(false);
        locationNameText = findViewById(R.id.locationName);
        accuracyView = findViewById(R.id.acuracy);

        super.onCreate(savedInstanceState);


        warning = findViewById(R.id.warning);


        // get our intent from the calling activity
        Intent intent = getIntent();
        // get and save the data that was passed from the calling activity
        action = intent.getStringExtra("action");



        // Map mode needs both latitude and longitude extras as numeric strings; a missing one
        // makes Double.valueOf throw.
        if(action != null && action.equals("saveFromMap"))
        {
            accuracyView.setText(getString(R.string.accuracy_map_toast));
            latitudeString = intent.getStringExtra("latitude");
            longitudeString = intent.getStringExtra("longitude");
            latitude.setText(String.valueOf(Math.round(Double.valueOf(latitudeString) * 100000) / 100000.0));
            longitude.setText(String.valueOf(Math.round(Double.valueOf(longitudeString) * 100000) / 100000.0));
            Toast.makeText(getBaseContext(), getString(R.string.accuracy_map_toast), Toast.LENGTH_SHORT).show();
        }

        setupActionBar();

        // The database is opened before the save button gets its listener, so a save click finds
        // it open.
        openDatabase();


        map = findViewById(R.id.map);
        map.setOnClickListener(this);

        edit = findViewById(R.id.edit);
        edit.setOnClickListener(this);

        save = findViewById(R.id.save);
        save.setOnClickListener(this);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        droidDB.close();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button, shown as a menu icon by setupActionBar, calls
                // hideKeyboardAndOpenDrawer.
                hideKeyboardAndOpenDrawer();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



    @Override
    protected void onResume()
    {
        super.onResume();
        // Relies on configureNavigationItems having stored navigationView before resume; it marks
        // this screen again in the drawer when the user returns to it.
        navigationView.setCheckedItem(R.id.nav_addnew);
    }

}
