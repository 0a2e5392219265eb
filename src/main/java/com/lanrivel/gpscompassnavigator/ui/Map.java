/*
 * Runs a Google map screen that either guides toward a destination taken from intent extras or,
 * with action "compass", lets the user browse, search places and save the map centre as a new
 * point. Location fixes come as local "SERVICE_LOCATION_UPDATED" broadcasts, or from LocationState
 * once the map is ready, and onLocationUpdated passes each one to the camera, the route overlays
 * and the info button. Heading comes from low-pass-filtered accelerometer and magnetometer
 * readings, or from GPS bearing when sensors are missing, car mode is on or the field reads too
 * strong. updateAzimuth turns that heading into either a camera bearing or a user-marker bearing.
 * State is shared through static classes (SettingsPrefs, TripStats, NavigationFlags, Path, Track),
 * and most map work waits for onMapReady, since those calls skip or fail while googleMap is null.
 */
package com.lanrivel.gpscompassnavigator.ui;

import map.overlay.DashedSegmentDrawer;
import map.overlay.MarkerPainter;
import map.overlay.RouteMarkers;
import map.overlay.RouteTracker;

import app.compass.LocationState;
import app.compass.SettingsPrefs;
import app.navigation.NavigationCalculator;
import app.navigation.NavigationFlags;

import app.event.ConfirmEvent;

import places.PlaceAdapter;
import places.PlaceItem;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrivel.gpscompassnavigator.LocationService;
import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.geoautocomplete.DelayAutoCompleteTextView;
import com.lanrivel.gpscompassnavigator.ui.base.LocaleHelper;
import com.lanrivel.gpscompassnavigator.ui.map.CompassMap;
import com.lanrivel.gpscompassnavigator.ui.navigator.Path;
import com.lanrivel.gpscompassnavigator.ui.navigator.Track;
import com.lanrivel.gpscompassnavigator.ui.navigator.TripStats;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import org.greenrobot.eventbus.EventBus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The map is requested with getMapAsync in onCreate and arrives in onMapReady. One onClick method
 * handles every button registered in bindViews.
 */
public class Map extends Activity implements OnMapReadyCallback, KeyEvent.Callback, View.OnClickListener {

    //Views from layout
    private Button mapRotateButton;
    private Button mapTypeButton;
    private Button autoCenterButton;
    private ImageView closeSearchButton;
    private ImageView searchButton;
    private ImageView compassButton;
    private ImageView compassIconButton;
    private Button recordButton;
    private Button distanceButton;
    private Button saveTrackButton;
    private Button saveNewPointButton;
    private FrameLayout searchFieldLayout;
    private TextView distanceLabel;

    /**
     * Starts as the colorAccent resource id, which is not itself a colour. onCreate replaces it
     * with the theme's resolved colour when the attribute resolves, and the value is later passed
     * straight to setTextColor and to the drawable tints.
     */
    private int accentColor;
    private GoogleMap googleMap;
    private CompassMap compassMap;
    /**
     * Latest fix as a LatLng. It is null until the first location arrives, and updateCamera does
     * nothing while it is null.
     */
    private LatLng currentLatLng = null;
    /**
     * Captured from the first non-null fix in onLocationUpdated and not changed afterwards in this
     * class.
     */
    private LatLng startLatLng = null;
    /**
     * Defaults to true but is overwritten from SettingsPrefs.mapAutocenter at the end of
     * onMapReady. When true, each fix recentres the camera.
     */
    private boolean autoCenter = true;
    private DashedSegmentDrawer routeOverlay;
    private RouteTracker navigatorOverlay;
    private double totalDistance = 0;
    /**
     * Holds one of "distance", "speed" or "eta". toggleDistance cycles through them and
     * updateInfoText uses the value to pick which text the distance button shows.
     */
    private String displayMode = "distance";
    private double speed = 0;
    private boolean imperialUnits = false;
    private boolean nightMode = true;
    private boolean hasSensors = true;
    /**
     * Length of the filtered magnetometer vector, set by the sensor listener. Below 75 the sensor
     * heading is used and declination may be applied. Above 74, onLocationUpdated also feeds the
     * GPS bearing into updateAzimuth.
     */
    private double magneticFieldStrength = 0;
    private Sensor accelerometer;
    private Sensor magnetic;
    private SensorManager sensorManager;
    private boolean carMode = false;
    private double pendingDistance = 0;
    /**
     * The search field starts querying PlaceAdapter once at least this many characters have been
     * typed.
     */
    private Integer autoCompleteThreshold = 2;
    /**
     * Read from the "residentMode" preference. When false, onResume starts LocationService the
     * first time it runs.
     */
    private boolean residentMode = true;
    /**
     * Most recent fix. saveNewPoint uses it as a fallback position, and the camera-idle listener
     * measures the distance from it to the map centre.
     */
    private Location lastLocation;
    private Intent serviceIntent;
    // 1 normal, 2 satellite, 3 terrain, 4 hybrid
    private int mapType = 1;

    //Intent parameters
    private String destLatitudeText;
    private String destLongitudeText;
    private String action;
    private boolean getFromMap;

    /**
     * Parsed in onMapReady from the string extras, but only when action is not "compass".
     */
    private float destLatitude;
    private float destLongitude;
    /**
     * Far end of the dashed segment drawn from the current position. In mode 2 it is replaced on
     * each fix by NavigationCalculator.previousLocation.
     */
    private LatLng destination;
    public DecimalFormat decimalFormat = new DecimalFormat("#.##");
    private boolean mapRotate = false;
    /**
     * Uncorrected heading saved by updateAzimuth. updateCamera adds declination to it and wraps it
     * in place before using it as the camera bearing.
     */
    private double rawAzimuth = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Scale factor for the overlays: 1 on screens at least 1440 px wide, and width/1440 on
     * narrower ones.
     */
    private float screenScale = 1;
    private ArrayList pointList;

    private String language = "en";
    /**
     * True until updateCamera moves the camera once. That first move uses the saved
     * SettingsPrefs.mapZoom instead of the live zoom.
     */
    private boolean initialCameraPending = true;

    //Setting map camera movement to user bearing and auto zoom
    private void updateCamera() {
        // Runs only with auto-centre on, a known position and a ready map. Any exception thrown by
        // the map calls is caught and ignored, so a failed move leaves the camera where it was.
        if (autoCenter == true && currentLatLng != null) {
            if (googleMap != null) {
                try {
                    // Normally keeps whatever zoom the user has set, so following the position
                    // does not reset the zoom.
                    float curZoom = googleMap.getCameraPosition().zoom;
                    if (initialCameraPending) {
                        curZoom = SettingsPrefs.mapZoom;
                    }
                    // The constructor arguments are target, zoom, tilt 0 and bearing 1 degree. The
                    // bearing is replaced below only when the map is rotating.
                    CameraPosition cameraPosition = new CameraPosition(currentLatLng, curZoom, 0, 1);

                    if (mapRotate == true) {
                        // Declination is added only when correction is enabled, a magnetometer
                        // exists, car mode is off and the field is under 75, which is the same
                        // test updateAzimuth uses.
                        if (SettingsPrefs.declinationCorrection && hasSensors && !SettingsPrefs.carMode && magneticFieldStrength < 75) {
                            rawAzimuth = rawAzimuth + (int) TripStats.declination;
                        }
                        // Wraps the bearing into range. For example, a raw heading of 10 with
                        // declination -12.3 becomes 10 + (-12) = -2, and then 358.
                        if (rawAzimuth < 0) {
                            rawAzimuth = rawAzimuth + 360;
                        }
                        // The downward wrap happens only for positive declination. For example,
                        // 355 plus declination 8 gives 363, which becomes 3.
                        if (rawAzimuth > 360 && TripStats.declination > 0) {
                            rawAzimuth = rawAzimuth - 360;
                        }
                        cameraPosition = CameraPosition.builder(cameraPosition).bearing((float) rawAzimuth).build();
                    }
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                    // Clears the first-move flag, so later moves keep the live zoom. Both branches
                    // move the camera without animation.
                    if (initialCameraPending == true) {
                        initialCameraPending = false;
                        googleMap.moveCamera(cameraUpdate);
                    } else {
                        googleMap.moveCamera(cameraUpdate);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Copies the static language setting; attachBaseContext has already applied the stored
        // locale before this runs.
        language = SettingsPrefs.language;
        //Save App resolution
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        screenScale = 1;
        // Scale example: a 1080 px wide screen gives 1080/1440 = 0.75. Widths of 1440 px or more
        // keep 1.
        if (screenWidth < 1440) {
            screenScale = screenWidth / 1440f;
        }
        // Get Intent data and map parameters
        Intent myIntent = getIntent();
        // The destination arrives as strings and is parsed later in onMapReady. action decides
        // between navigation mode and compass or browse mode.
        destLatitudeText = myIntent.getStringExtra("destLatitude");
        destLongitudeText = myIntent.getStringExtra("destLongitude");
        action = myIntent.getStringExtra("action");
        getFromMap = myIntent.getBooleanExtra("getFromMap", false);


        // The theme is set before setContentView so the inflated views pick it up. An unknown name
        // keeps the manifest theme, and any exception is ignored.
        try {
            if (SettingsPrefs.theme.equals("BlueTheme")) {
                setTheme(R.style.BlueTheme);
            } else if (SettingsPrefs.theme.equals("YellowTheme")) {
                setTheme(R.style.YellowTheme);
            } else if (SettingsPrefs.theme.equals("RedTheme")) {
                setTheme(R.style.RedTheme);
            } else if (SettingsPrefs.theme.equals("GreenTheme")) {
                setTheme(R.style.GreenTheme);
            } else if (SettingsPrefs.theme.equals("VioletTheme")) {
                setTheme(R.style.VioletTheme);
            }

        } catch (Exception e) {
        }
        setContentView(R.layout.activity_map);

        // Binds views and click listeners first, because everything after this point and
        // onMapReady use these fields.
        bindViews();

        searchFieldLayout = findViewById(R.id.searchField);
        searchButton = findViewById(R.id.searchButton);


        accentColor = R.color.colorAccent;


        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        // Resolves colorAccent from the theme that was just applied, so buttons in the "on" state
        // match the chosen colour scheme.
        if (theme.resolveAttribute(R.attr.colorAccent, typedValue, true)) {
            accentColor = typedValue.data;
        }

        distanceLabel = findViewById(R.id.centerInfo);
        // The centre-distance label is shown only when navigation mode is 0. The camera-idle
        // listener in onMapReady then manages its visibility.
        if (NavigationFlags.mode == 0) {
            distanceLabel.setVisibility(View.VISIBLE);
        }

        //Register compass sensors
        registerSensors();


        //Load Map
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously. Most map-dependent setup waits for onMapReady, and fixes
        // that arrive before then skip the map work.
        mapFragment.getMapAsync(this);


        pointList = new ArrayList();


        distanceButton = findViewById(R.id.distanceButton);
        recordButton = findViewById(R.id.recordButton);
        saveTrackButton = findViewById(R.id.saveTrackButton);
        saveNewPointButton = findViewById(R.id.saveNewPointButton);

        //Load app settings from shared pref
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Units, night style, car mode and resident mode come from default shared preferences
        // here, while other settings come from the static SettingsPrefs.
        imperialUnits = sharedPref.getBoolean("imperialSys", false);
        nightMode = sharedPref.getBoolean("nightMap", true);
        carMode = sharedPref.getBoolean("carMode", false);
        residentMode = sharedPref.getBoolean("residentMode", true);
        // A stored map type of 1, or no stored type at all, leaves the default normal type.
        if (sharedPref.getInt("selectedMap", 1) != 1) {
            mapType = sharedPref.getInt("selectedMap", 1);
        }
        // Stop here without location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }


        // When the screen was opened to pick a point from the map, the recording controls are
        // hidden.
        if (getFromMap) {
            recordButton.setVisibility(View.INVISIBLE);
            saveTrackButton.setVisibility(View.INVISIBLE);
        }

        // Draws the button from the static recording flag, so it matches a recording that was
        // started earlier.
        updateRecordButton(NavigationFlags.recording);
    }

    //Register compass sensors
    private void registerSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Sensors are looked up only if a magnetometer exists. Without one, hasSensors becomes
        // false and heading comes from GPS bearing alone.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {

            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (magnetic != null) {
                // The same listener receives both sensors and uses each event's sensor type to
                // decide which filtered vector to update.
                sensorManager.registerListener(orientationListener, magnetic, SensorManager.SENSOR_DELAY_GAME);
                this.hasSensors = true;
                // Having a magnetic sensor sets TripStats.hasMagnetometer.
                TripStats.hasMagnetometer = true;
            } else {
                this.hasSensors = false;
                TripStats.hasMagnetometer = false;
            }


            if (accelerometer != null) {
                sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                Log.i("Compass MainActivity", "Registered for ORIENTATION Sensor");

            }
        } else {
            this.hasSensors = false;

        }
    }

    //Setting up search functions
    public void setupSearch() {
        // The application context is used later for the keyboard service and the toasts inside the
        // click callback.
        final Context context = getApplicationContext();
        final DelayAutoCompleteTextView searchField = findViewById(R.id.searchAutoComplete);

        searchField.setVisibility(View.VISIBLE);
        searchField.setThreshold(this.autoCompleteThreshold);
        searchField.setAdapter(new PlaceAdapter(this));
        // Picking a suggestion turns off rotation and auto-centre, so the camera stays on the
        // chosen place instead of jumping back to the user.
        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mapRotate = false;
                updateMapRotateButton();

                autoCenter = false;
                updateAutoCenterButton();

                // The item comes from PlaceAdapter. Its name becomes the field text and the marker
                // title, and its location becomes the marker position.
                final PlaceItem item = (PlaceItem) adapterView.getItemAtPosition(position);
                searchField.setText(item.name());
                autoCenter = false;
                 if (autoCenter) {
                     toggleAutoCenter(null);
                 }
                closeSearchField(null);
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard so it closes after a selection.
                imm.toggleSoftInput(0, 0);
                String text = item.name().toString();
                // An empty place name shows a warning toast instead of adding a marker.
                if (text == null || text.equals("")) {
                    CharSequence noText = getString(R.string.warning_no_channel1);
                    Toast toast = Toast.makeText(context, noText, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    if (googleMap != null) {
                        LatLng latLng = new LatLng(item.location.getLatitude(), item.location.getLongitude());


                        // create marker
                        MarkerOptions marker = new MarkerOptions().position(latLng).title(text);
                        googleMap.addMarker(marker);
                        // Animates to zoom 16 on the chosen place with tilt 0 and bearing 1.
                        CameraPosition cameraPosition = new CameraPosition(latLng, 16, 0, 1);
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                        googleMap.animateCamera(cameraUpdate);

                    }
                }
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });


    }

    //Binding views
    public void bindViews() {
        // Every button is routed to this activity's onClick, which dispatches by view id.
        mapRotateButton = findViewById(R.id.mapRotateButton);
        mapRotateButton.setOnClickListener(this);
        mapTypeButton = findViewById(R.id.mapTypeButton);
        mapTypeButton.setOnClickListener(this);
        autoCenterButton = findViewById(R.id.autocenterButton);
        autoCenterButton.setOnClickListener(this);
        closeSearchButton = findViewById(R.id.closeSearchButton);
        closeSearchButton.setOnClickListener(this);
        searchButton = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(this);
        recordButton = findViewById(R.id.recordButton);
        recordButton.setOnClickListener(this);
        distanceButton = findViewById(R.id.distanceButton);
        distanceButton.setOnClickListener(this);
        saveTrackButton = findViewById(R.id.saveTrackButton);
        saveTrackButton.setOnClickListener(this);
        saveNewPointButton = findViewById(R.id.saveNewPointButton);
        saveNewPointButton.setOnClickListener(this);
        compassButton = findViewById(R.id.compassButton);
        compassButton.setOnClickListener(this);
        compassIconButton = findViewById(R.id.compassIconButton);
        compassIconButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each handler is called with null because the handlers do not use their view argument.
        // Both compass buttons open the same compass toggle.
        if (view.getId() == R.id.mapRotateButton) {
            toggleMapRotate(null);
        } else if (view.getId() == R.id.mapTypeButton) {
            rotateMaps(null);
        } else if (view.getId() == R.id.autocenterButton) {
            toggleAutoCenter(null);
        } else if (view.getId() == R.id.closeSearchButton) {
            closeSearchField(null);
        } else if (view.getId() == R.id.searchButton) {
            toggleSearchField(null);
        } else if (view.getId() == R.id.recordButton) {
            toggleRecord(null);
        } else if (view.getId() == R.id.distanceButton) {
            toggleDistance(null);
        } else if (view.getId() == R.id.saveTrackButton) {
            saveTrack(null);
        } else if (view.getId() == R.id.saveNewPointButton) {
            saveNewPoint(null);
        } else if (view.getId() == R.id.compassButton) {
            toggleCompass(null);
        } else if (view.getId() == R.id.compassIconButton) {
            toggleCompass(null);
        }
    }

    //Search toggle
    public void toggleSearchField(View view) {
        // The search field and the search button swap visibility, so only one of them is shown at
        // a time.
        searchFieldLayout.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.GONE);
    }

    public void closeSearchField(View view) {
        searchFieldLayout.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
    }

    //Autocenter
    public void updateAutoCenterButton() {
        // Off shows the primary-dark colour. On shows the accent colour and recentres right away
        // instead of waiting for the next fix.
        if (autoCenter == false) {
            if (autoCenterButton != null) {
                try {
                    autoCenterButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                    tintButtonDrawables(autoCenterButton, ContextCompat.getColor(this, R.color.colorPrimaryDark));
                } catch (Exception e) {

                }
            }

        } else {
            if (autoCenterButton != null) {
                try {
                    autoCenterButton.setTextColor(accentColor);
                    tintButtonDrawables(autoCenterButton, accentColor);
                } catch (Exception e) {

                }
            }
            updateCamera();
        }
    }

    public void toggleAutoCenter(View view) {
        if (autoCenter == true) {
            autoCenter = false;

        } else {
            autoCenter = true;

        }
        // The new state is stored under "mapAutocenter" in SettingsPrefs.prefs. Failures are
        // ignored, so the toggle still takes effect for this session.
        try {
            SharedPreferences.Editor editor = SettingsPrefs.prefs.edit();
            editor.putBoolean("mapAutocenter", autoCenter);
            editor.apply();
        } catch (Exception e) {
        }
        updateAutoCenterButton();

    }

    //Rotate Map
    public void updateMapRotateButton() {
        if (mapRotate == false) {
            if (mapRotateButton != null) {
                mapRotateButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                tintButtonDrawables(mapRotateButton, ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
            // When rotation is turned off, the camera is turned back to a near-north bearing of
            // 0.01 degrees.
            setCameraBearing(0.01f);

        } else {
            if (mapRotateButton != null) {
                mapRotateButton.setTextColor(accentColor);
                tintButtonDrawables(mapRotateButton, accentColor);
            }
            // When rotation is on, the camera shows the heading, so the user marker is drawn at
            // bearing 0.
            if (navigatorOverlay != null) {
                navigatorOverlay.setUserBearing(0);
            }
        }

    }

    public void toggleMapRotate(View view) {
        if (mapRotate == true) {
            mapRotate = false;

        } else {
            mapRotate = true;

        }
        try {
            // Stored under "mapRotate", which onMapReady reads back through
            // SettingsPrefs.mapRotate the next time the screen opens.
            SharedPreferences.Editor editor = SettingsPrefs.prefs.edit();
            editor.putBoolean("mapRotate", mapRotate);
            editor.apply();
        } catch (Exception e) {
        }

        updateMapRotateButton();
    }

    //Record track
    private void updateRecordButton(boolean recordEnabled) {
        // Swaps the label and the left compound icon. The icon is set before tinting, because
        // tintButtonDrawables colours only the drawables already on the button.
        if (recordEnabled == true) {
            recordButton.setText(getString(R.string.btn_rec_on));
            Drawable top = getDrawable(R.drawable.ic_record_on);
            recordButton.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
            recordButton.setTextColor(accentColor);
            tintButtonDrawables(recordButton, accentColor);
        } else {
            recordButton.setText(getString(R.string.btn_rec_off));
            Drawable top = getDrawable(R.drawable.ic_record_off);
            recordButton.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
            recordButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            tintButtonDrawables(recordButton, ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    public void toggleRecord(View view) {
        // Recording state lives in the static NavigationFlags.recording, which onCreate reads
        // to draw this button.
        if (NavigationFlags.recording == true) {
            NavigationFlags.recording = false;

        } else {
            NavigationFlags.recording = true;

        }
        updateRecordButton(NavigationFlags.recording);
    }

    //Distance loop
    public void toggleDistance(View view) {
        // Cycles distance, then speed, then eta, and back to distance. Any other value is left
        // unchanged.
        if (displayMode.equals("distance")) {
            displayMode = "speed";
        } else if (displayMode.equals("speed")) {
            displayMode = "eta";
        } else if (displayMode.equals("eta")) {
            displayMode = "distance";
        }
        updateInfoText();
    }


    //Map types
    private void updateMapTypeLabel() {
        // The numbers follow the GoogleMap type constants: 1 normal, 2 satellite, 3 terrain, 4
        // hybrid. Any other value leaves the label as it was.
        if (mapType == 2) {
            mapTypeButton.setText("Satellite");
        } else if (mapType == 4) {
            mapTypeButton.setText("Hybrid");
        } else if (mapType == 1) {
            mapTypeButton.setText("Normal");
        } else if (mapType == 3) {
            mapTypeButton.setText("Terrain");
        }
    }

    public void rotateMaps(View view) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();


            // Cycle terrain -> satellite -> hybrid -> normal -> terrain
            int mapLevel = googleMap.getMapType();
            if (mapLevel == 3) {
                mapType = 2;
            } else if (mapLevel == 2) {
                mapType = 4;
            } else if (mapLevel == 4) {
                mapType = 1;
            } else if (mapLevel == 1) {
                mapType = 3;
            }

            // The map, the "selectedMap" preference and the label are updated together. If
            // anything in the block throws, including a missing map, only the toast is shown.
            googleMap.setMapType(mapType);
            editor.putInt("selectedMap", mapType);
            editor.apply();
            updateMapTypeLabel();
        } catch (Exception e) {
            CharSequence noText = "Unable to change map type, please check your internet connection!";
            Toast toast = Toast.makeText(this, noText, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    //Save point
    public void saveNewPoint(View view) {
        // The last fix is only a fallback. When the map exists, the centre of the visible region
        // replaces it, so the point saved is where the user has panned.
        LatLng centerLatLng = null;
        if (lastLocation != null) {
            centerLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }

        if (googleMap != null) {
            centerLatLng = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
        }

        // Passes the coordinates as strings to AddNewActivity with action "saveFromMap", then
        // closes this screen.
        if (centerLatLng != null) {
            Intent intent = new Intent(this, AddNewActivity.class);
            intent.putExtra("action", "saveFromMap");
            intent.putExtra("latitude", String.valueOf(centerLatLng.latitude));
            intent.putExtra("longitude", String.valueOf(centerLatLng.longitude));
            this.startActivity(intent);
            finish();
        } else {
            CharSequence noText = "Unable get location!";
            Toast toast = Toast.makeText(this, noText, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    //Save track
    public void saveTrack(View view) {
        // Posts a ConfirmEvent only when the shared Path holds points, then closes the map. An
        // empty or null path shows a toast instead.
        if (Path.path != null && Path.path.size() > 0) {
            EventBus.getDefault().post(new ConfirmEvent());
            finish();
        } else {
            CharSequence noText = "Track is empty!";
            Toast toast = Toast.makeText(this, noText, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    //Compass
    public void resetCompassMap() {
        // compassMap is assigned in onMapReady, which is the only place this is called from in
        // this class.
        compassMap.highlightMarkers();
    }

    public void toggleCompass(View view) {
        if (compassMap != null) {
            compassMap.toggleBigCompass();
        }
    }

    //Update map on location update
    public void onLocationUpdated(Location location) {
        // Null fixes are ignored. The first valid fix also becomes startLatLng.
        if (location == null) {
            return;
        }
        if (this.lastLocation == null) {
            lastLocation = location;
        }
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        lastLocation = location;


        if (startLatLng == null) {
            startLatLng = currentLatLng;
        }

        // The camera follows the fix before the overlays update. updateCamera checks autoCenter
        // again itself.
        if (googleMap != null) {
            updateCamera();
        }

        if (navigatorOverlay != null) {
            navigatorOverlay.updateLocation(location);
        }

        // Without a usable magnetometer, in car mode, or when the field reads above 74, heading
        // comes from the GPS bearing computed by TripStats.
        if (hasSensors == false || carMode == true || magneticFieldStrength > 74) {
            double b = TripStats.updateGpsBearing(location);
            updateAzimuth((float) b);
        }

        // With mode 2, NavigationCalculator.previousLocation replaces the destination
        // taken from the intent.
        if (NavigationCalculator.previousLocation != null && NavigationFlags.mode == 2) {
            destination = new LatLng(NavigationCalculator.previousLocation.getLatitude(), NavigationCalculator.previousLocation.getLongitude());
        }

        // Redraws the dashed segment from here to the destination. The destination is still null
        // in compass mode unless mode 2 supplied one.
        if (routeOverlay != null) {
            routeOverlay.drawSegment(currentLatLng, destination);
        }
        // Refreshes the button text for every fix, using the trip values in TripStats.
        updateInfoText();
    }

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Expects a Bundle extra named "Location" that holds a Location parcelable under the
            // same key.
            if ("SERVICE_LOCATION_UPDATED".equals(action)) {
                Bundle b = intent.getBundleExtra("Location");
                Location loc = b.getParcelable("Location");
                if (loc != null) {
                    onLocationUpdated(loc);
                }
            }
        }
    };

    //Changing info text
    public void updateInfoText() {
        // Metric text keeps up to two decimals through the "#.##" format. For example, a speed of
        // 3.456 shows "3.46 km/h", and a tripDistance of 1500 m shows "1.5 km".
        String speedText = decimalFormat.format(TripStats.speed) + " km/h";
        String distanceText = decimalFormat.format(TripStats.tripDistance / 1000.0) + " km";
        String etaText = TripStats.etaText;

        if (imperialUnits) {
            // Imperial values are converted from km and rounded to hundredths. For example, 12345
            // m is 12.345 km × 0.621371192 = 7.6708, which rounds to 7.67 mi.
            speedText = String.valueOf(Math.round(TripStats.speed * 0.621371192 * 100) / 100d) + " mi/h";
            distanceText = String.valueOf(Math.round(TripStats.tripDistance / 1000.0 * 0.621371192 * 100) / 100d) + " mi";
        }


        // Only the branch matching displayMode sets the text. The other two computed strings are
        // discarded.
        if (displayMode.equals("distance")) {
            distanceButton.setText(distanceText);
        }
        if (displayMode.equals("speed")) {
            distanceButton.setText(speedText);
        }
        if (displayMode.equals("eta")) {
            distanceButton.setText(etaText);
        }
    }


    //Map Startup
    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        if (googleMap != null) {
            // Draws the saved Track markers. The returned object is not kept, so it is presumably
            // tied to the map through its constructor.
            new RouteMarkers(googleMap, Track.track, screenScale, this);
            //Initialise our new overlay
            navigatorOverlay = new RouteTracker(googleMap, screenScale, this);
            routeOverlay = new DashedSegmentDrawer(googleMap);
            // Replays an already recorded Path onto the tracker, so an ongoing track appears when
            // the screen reopens.
            if (Path.path.size() > 0) {
                navigatorOverlay.setPathPoints(Path.path);
            }
            compassMap = findViewById(R.id.hands);
            // The built-in map compass is disabled because compassMap shows the heading instead.
            googleMap.getUiSettings().setCompassEnabled(false);

            //Set nightmode
            if (nightMode == true) {
                try {
                    // The night style is loaded from a raw resource. A missing resource leaves the
                    // default style.
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.daynight));
                } catch (Resources.NotFoundException e) {
                }
            }

            // In navigation mode the string extras are parsed into the destination, a destination
            // marker is painted, and the camera animates to it at zoom 17.
            if (action.equals("compass") == false) {
                destLatitude = Float.valueOf(destLatitudeText);
                destLongitude = Float.valueOf(destLongitudeText);
                this.destination = new LatLng(destLatitude, destLongitude);
                new MarkerPainter(googleMap, destination, screenScale);
                CameraPosition cameraPosition = new CameraPosition(destination, 17, 0, 1);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                googleMap.animateCamera(cameraUpdate);
                distanceButton.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.VISIBLE);
                saveTrackButton.setVisibility(View.VISIBLE);
                // While navigating, the save-point and search buttons are hidden. In compass mode,
                // the distance button is hidden and save-point is shown.
                saveNewPointButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
            } else {
                distanceButton.setVisibility(View.GONE);
                if (getFromMap == false) {
                    recordButton.setVisibility(View.VISIBLE);
                    saveTrackButton.setVisibility(View.VISIBLE);
                }
                saveNewPointButton.setVisibility(View.VISIBLE);

            }
            // Applies the type loaded from preferences in onCreate. The label is updated right
            // away because rotateMaps reads the type back from the map.
            googleMap.setMapType(mapType);
            updateMapTypeLabel();
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(false);


            // Search is set up only in compass mode and only with a network connection, since
            // place suggestions come from PlaceAdapter.
            if (action.equals("compass") == true) {
                this.resetCompassMap();
                if (isNetworkAvailable()) {
                    setupSearch();
                }
            }
            // Uses a fix already known before the map was ready, so the camera and overlays do not
            // wait for the next broadcast.
            if (LocationState.getInstance().getLocation() != null) {
                onLocationUpdated(LocationState.getInstance().getLocation());
            }
            // The centre-distance label exists only with mode 0, matching the
            // visibility set in onCreate.
            if (NavigationFlags.mode == 0) {
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        if (lastLocation != null) {
                            LatLng centerLatLng = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
                            Location centerLoc = new Location("gps");
                            centerLoc.setLatitude(centerLatLng.latitude);
                            centerLoc.setLongitude(centerLatLng.longitude);

                            // Distance in metres from the last fix to the centre of the visible
                            // map. It is shown only when it is over 10 m.
                            float distance = lastLocation.distanceTo(centerLoc);
                            if (distance > 10) {
                                distanceLabel.setVisibility(View.VISIBLE);
                                double distanceKm = distance / 1000.0;
                                // For example, 2537 m gives 2.537 km and shows "2.54km". This
                                // label checks SettingsPrefs.imperialSys, not the imperialUnits
                                // field.
                                String distanceText = String.valueOf(Math.round(distanceKm * 100) / 100d) + "km";
                                if (SettingsPrefs.imperialSys) {
                                    distanceText = String.valueOf(Math.round(distanceKm * 0.621371192 * 100) / 100d) + "mi";
                                }
                                distanceLabel.setText(getString(R.string.centerInfo) + ": " + distanceText);
                            } else {
                                distanceLabel.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }

        } else {
            Toast.makeText(this, "Map is not available!", Toast.LENGTH_SHORT).show();
            finish();
        }
        // Saved auto-centre and rotation are applied last, and the two update calls recolour the
        // buttons and set the camera to match.
        autoCenter = SettingsPrefs.mapAutocenter;
        mapRotate = SettingsPrefs.mapRotate;

        updateAutoCenterButton();
        updateMapRotateButton();
    }

    //Options Menu
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate. The stored "language" preference decides whether the base context
        // is wrapped with a locale.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(newBase);
        String language = sharedPreferences.getString("language", "auto");
        if (!language.equals("auto")) {
            // Any stored language other than "auto" wraps the context with that locale.
            super.attachBaseContext(LocaleHelper.wrapContext(newBase, language));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Called when the activity will start interacting with the user.
     * At this point our activity is the topmost, started activity.
     */
    protected void onResume() {
        super.onResume();

        // Without location permission, nothing is registered. onPause and onStop run the same
        // check, so they skip their unregister calls in the same case.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // With residentMode off, LocationService starts once.
            // NavigationFlags.serviceStarted is static, so later resumes do not start it
            // again.
            if (residentMode == false) {
                try {
                    if (NavigationFlags.serviceStarted == false) {
                        // The static flag means later resumes, including those from new instances
                        // of this screen, do not start the service again.
                        serviceIntent = new Intent(this, LocationService.class);
                        this.startService(serviceIntent);
                        NavigationFlags.serviceStarted = true;

                    }
                } catch (Exception e) {
                    Log.e("Exception", e.toString());
                }

            }
            // Registered on every resume and unregistered in onPause.
            LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("SERVICE_LOCATION_UPDATED"));
        } catch (Exception e) {
        }
        // compassMap is null until onMapReady, so the first resume may skip this.
        if (compassMap != null) {
            compassMap.updateVisibility();
        }

        //Register again compass sensors
        if (accelerometer != null) {
            try {
                sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            } catch (Exception e) {
            }
        }
        if (magnetic != null) {
            try {
                sensorManager.registerListener(orientationListener, magnetic, SensorManager.SENSOR_DELAY_GAME);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Called when another activity is taking focus.
     */
    protected void onPause() {
        super.onPause();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Saves the current zoom under "mapZoom" so the first camera move on the next opening
        // restores it through SettingsPrefs.mapZoom.
        try {
            if (googleMap != null) {
                SharedPreferences.Editor editor = SettingsPrefs.prefs.edit();
                editor.putFloat("mapZoom", googleMap.getCameraPosition().zoom);
                editor.apply();
            }
        } catch (Exception e) {
        }
        // Matches the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        //Unregister compass sensors
        if (accelerometer != null || magnetic != null) {
            try {
                sensorManager.unregisterListener(orientationListener);
            } catch (Exception e) {
            }
        }
    }

    //On activity restarts
    protected void onRestart() {
        super.onRestart();


    }

    protected void onStop() {
        super.onStop();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        //Unregister compass sensors
        if (accelerometer != null || magnetic != null) {
            try {
                sensorManager.unregisterListener(orientationListener);
            } catch (Exception e) {
            }
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Sensor and receiver cleanup is repeated on destroy, each call wrapped so it is ignored
        // if already done.
        if (accelerometer != null || magnetic != null) {
            try {
                sensorManager.unregisterListener(orientationListener);
            } catch (Exception e) {
            }
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        } catch (Exception e) {
        }


        // The cached drawing of each button is released. A single try covers all of them, so one
        // failure skips the rest.
        try {
            mapRotateButton.destroyDrawingCache();
            autoCenterButton.destroyDrawingCache();
            mapTypeButton.destroyDrawingCache();
            closeSearchButton.destroyDrawingCache();
            searchButton.destroyDrawingCache();
            compassButton.destroyDrawingCache();
            compassIconButton.destroyDrawingCache();
            recordButton.destroyDrawingCache();
            distanceButton.destroyDrawingCache();
            saveTrackButton.destroyDrawingCache();
            saveNewPointButton.destroyDrawingCache();
        } catch (Exception e) {

        }
    }

    //Checking network connection
    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // unavailable.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets an empty OK result and finishes. Returning false in every case leaves other
        // keys to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
        return false;
    }

    //Compass rotation
    private final SensorEventListener orientationListener = new SensorEventListener() {
        private float[] accelValues = new float[3];
        private float[] magnetValues = new float[3];
        private float azimuth = 0;
        // Low-pass weight: each reading keeps 96% of the old value and adds 4% of the new one. For
        // example, an old value of 0 and a reading of 50 give 2.0.
        final float alpha = 0.96f;
        // Buffers reused across events for the rotation and inclination matrices and the
        // orientation angles, so no arrays are allocated per event.
        float R[] = new float[9];
        float I[] = new float[9];
        boolean success = false;
        float orientation[] = new float[3];

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            // In car mode, or without sensors, events are dropped and heading comes from GPS in
            // onLocationUpdated.
            if (hasSensors == false || carMode == true) {
                return;
            }
            // Locks on the listener, so the filtered vectors and the computed heading are updated
            // one event at a time.
            synchronized (this) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    this.accelValues[0] = alpha * this.accelValues[0] + (1 - alpha) * event.values[0];
                    this.accelValues[1] = alpha * this.accelValues[1] + (1 - alpha) * event.values[1];
                    this.accelValues[2] = alpha * this.accelValues[2] + (1 - alpha) * event.values[2];
                }
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    this.magnetValues[0] = alpha * this.magnetValues[0] + (1 - alpha) * event.values[0];
                    this.magnetValues[1] = alpha * this.magnetValues[1] + (1 - alpha) * event.values[1];
                    this.magnetValues[2] = alpha * this.magnetValues[2] + (1 - alpha) * event.values[2];
                }
                // Both filtered vectors are needed. Until each has built up, getRotationMatrix may
                // return false and no heading is produced.
                success = SensorManager.getRotationMatrix(R, I, accelValues, magnetValues);
                if (success) {
                    SensorManager.getOrientation(R, orientation);
                    // getOrientation gives the azimuth in radians from -π to π. After converting
                    // to degrees, adding 360 and taking modulo 360 maps, for example, -30 to 330.
                    azimuth = (float) Math.toDegrees(orientation[0]); // orientation
                    azimuth = (azimuth + 360) % 360; //orientation

                    // Field strength is the vector length in microtesla. For example, readings of
                    // 30, 40 and 0 give 50.
                    magneticFieldStrength = Math.sqrt(
                            (double) (Math.abs(magnetValues[0]) * Math.abs(magnetValues[0]))
                                    + Math.abs(magnetValues[1]) * Math.abs(magnetValues[1])
                                    + Math.abs(magnetValues[2]) * Math.abs(magnetValues[2])
                    );
                    // A strong field of 75 or more is not used for the heading. The GPS bearing
                    // takes over in onLocationUpdated once the field is above 74.
                    if (magneticFieldStrength < 75) {
                        updateAzimuth(azimuth);
                    }
                }
            }
        }
    };

    /**
     * rawAzimuth keeps the uncorrected heading for updateCamera. The local azimuth gets the
     * TripStats.declination correction (truncated to int), and that corrected value drives the
     * compass text, the compass hands and the camera or marker bearing.
     */
    private void updateAzimuth(Float azimuth) {
        rawAzimuth = azimuth;
        // The declination is cut to an int before it is added. For example, 350 with declination
        // 15.7 becomes 365, and the wrap below turns it into 5.
        int declination = (int) TripStats.declination;

        if (SettingsPrefs.declinationCorrection && hasSensors && !SettingsPrefs.carMode && magneticFieldStrength < 75) {
            azimuth = azimuth + declination;
        }
        // For negative declination the heading can drop below zero. For example, 5 with
        // declination -9 gives -4, which wraps to 356.
        if (azimuth < 0) {
            azimuth = azimuth + 360;
        }
        if (azimuth > 360 && TripStats.declination > 0) {
            azimuth = azimuth - 360;
        }
        if (compassMap != null) {
            compassMap.setAzimuthText(azimuth);
        }
        if (googleMap != null) {
            // With rotation on, the camera and the compass hands turn and the marker stays at 0.
            // With rotation off, the map stays north-up and the marker shows the heading.
            if (mapRotate) {
                setCameraBearing(azimuth);

                if (compassMap != null) {
                    compassMap.rotateCompass(azimuth);
                }
                if (navigatorOverlay != null) {
                    navigatorOverlay.setUserBearing(0);
                }
            } else {
                if (compassMap != null) {
                    compassMap.rotateCompass(0);
                }
                if (navigatorOverlay != null) {
                    navigatorOverlay.setUserBearing(azimuth);
                }
            }
        }
    }

    /**
     * Keeps the camera's zoom and tilt, sets a new bearing, and rounds the target so repeated
     * bearing updates do not move the position by tiny amounts.
     */
    private void setCameraBearing(float bearing) {
        if (googleMap == null) {
            return;
        }
        CameraPosition cameraPosition = googleMap.getCameraPosition();
        // Decimal places depend on zoom: 5 at zoom 17 and above, 4 below 17, 3 below 13, and 1
        // below 8. For example, at zoom 15 a latitude of 48.8566134 becomes 48.8566.
        int prec = 5;
        if (cameraPosition.zoom < 17) {
            prec = 4;
        }
        if (cameraPosition.zoom < 13) {
            prec = 3;
        }
        if (cameraPosition.zoom < 8) {
            prec = 1;
        }

        LatLng pos = new LatLng(roundToPrecision(cameraPosition.target.latitude, prec), roundToPrecision(cameraPosition.target.longitude, prec));

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(CameraPosition.builder(cameraPosition).bearing(bearing).target(pos).build());
        googleMap.moveCamera(cameraUpdate);
    }

    private static double roundToPrecision(double d, int precision) {
        if (precision < 0) {
            throw new IllegalArgumentException();
        }

        // Starts from the double's decimal string, so HALF_UP rounds the digits as shown. For
        // example, 1.005 at scale 2 gives 1.01. A negative precision throws
        // IllegalArgumentException.
        BigDecimal bd = new BigDecimal(Double.toString(d));
        bd = bd.setScale(precision, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    private void tintButtonDrawables(Button button, int color) {
        // Applies the colour to every non-null compound drawable with SRC_IN, so each icon takes
        // the given colour wherever it is opaque.
        Drawable[] drawables = button.getCompoundDrawables();
        for (Drawable d : drawables) {
            if (d != null) {
                d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
    }


}
