package com.lanrivel.gpscompassnavigator.ui.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.compass.LocationState;
import app.compass.LogHelper;
import app.compass.SettingsPrefs;
import app.navigation.NavigationFlags;

import com.lanrivel.gpscompassnavigator.AnalyticsApplication;
import com.lanrivel.gpscompassnavigator.LocationService;
import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.ui.AddNewActivity;
import com.lanrivel.gpscompassnavigator.ui.HelpActivity;
import com.lanrivel.gpscompassnavigator.ui.SettingsActivity;
import com.lanrivel.gpscompassnavigator.ui.navigator.NavigatorActivity;
import com.lanrivel.gpscompassnavigator.ui.navigator.Path;
import com.lanrivel.gpscompassnavigator.ui.navigator.Track;
import com.lanrivel.gpscompassnavigator.ui.navigator.TripStats;
import com.lanrivel.gpscompassnavigator.ui.points.ListActivity;
import com.lanrivel.gpscompassnavigator.ui.points.TracksActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import analytics.AnalyticsTracker;

public abstract class BaseDrawerActivity extends AppCompatActivity {
    protected static final String TAG = LogHelper.tagFor(BaseDrawerActivity.class);

    protected AnalyticsTracker tracker;
    /**
     * Copied from SettingsPrefs.language in onCreate; the locale actually applied to resources
     * comes from attachBaseContext.
     */
    private String language = "en";

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;

    /**
     * Tap action for the ongoing notification, created in onCreate before any notification is
     * built; null if creating it threw.
     */
    private PendingIntent contentIntent;

    /**
     * Both managers hold the same system sensor service; initSensors fills them, and the
     * orientation listener is registered on sensorManager.
     */
    public SensorManager sensorManager;
    public SensorManager pressureSensorManager;

    public Sensor pressureSensor;
    public Sensor accelerometer;
    public Sensor magnetometer;

    /**
     * Last fix read from LocationState in onResume and passed to onLocationUpdated when it is not
     * null.
     */
    public Location location;
    /**
     * Keeps checkLocationProviders from stacking location-settings dialogs; only the dialog's OK
     * button clears it again.
     */
    public boolean gpsDialogShown = false;
    /**
     * Set when the background-location dialog is shown, so a later permission result in the same
     * instance does not show it a second time.
     */
    public boolean permissionDialogShown = false;
    /**
     * False until the first onResume completes; onResume uses it to tell the first resume apart
     * from later ones.
     */
    public boolean resumedOnce = false;
    public boolean notificationPermissionGranted = false;
    /**
     * Set right after the location-settings dialog is shown; the next checkLocationProviders call
     * starts the service and clears it.
     */
    private boolean servicePendingStart = false;
    /**
     * The same id is used for notify and cancel, so each post replaces the earlier notification
     * instead of adding another.
     */
    public int notificationId = 101;
    /**
     * Non-null means this instance has posted the notification; onPause resets it to null after
     * cancelling.
     */
    public Notification notification = null;
    public NotificationManager notificationManager = null;
    public NotificationCompat.Builder notificationBuilder = null;
    public CheckBox magnetometerSkipBox;
    /**
     * Built once in onCreate; startLocationService and stopLocationService both use this intent
     * for LocationService.
     */
    private Intent serviceIntent;
    /**
     * Subclasses set this to make onResume post the ongoing notification.
     */
    public boolean showNotification = false;
    /**
     * Gates the orientation listener: while false, every sensor event is ignored.
     */
    public boolean hasMagnetometer = false;


    // Создание канала и уведомления сервиса
    private Notification buildNotification() {
        // The channel is created on every build; creating a channel with an ID that already exists
        // updates it rather than adding a second channel.
        String CHANNEL_ID = "gps_compass_nav";
        String CHANNEL_NAME = "GPS Compass Navigator";
        String CHANNEL_DESC = getString(R.string.about_text);
        // Low importance posts without sound, and lights, vibration and the launcher badge are
        // switched off as well.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setShowBadge(false);
        // This local manager shadows the field of the same name; postNotification assigns the
        // field separately.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        // Ongoing keeps the user from swiping it away, onlyAlertOnce keeps re-posts under the same
        // id silent, and a tap opens NavigatorActivity through contentIntent.
        return notificationBuilder
                .setOngoing(true)
                .setSmallIcon(R.drawable.v_2_smallicon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(CHANNEL_NAME)
                .setContentText(CHANNEL_DESC)
                .setContentIntent(contentIntent)
                .setChannelId(CHANNEL_ID)
                .setOnlyAlertOnce(true)
                .build();
    }

    // Показ уведомления сервиса
    private void postNotification() {
        // The notification is built and posted only while this field is null. onPause clears it
        // when it cancels the notification, so the next resume posts it again.
        if(notification == null){
            notification = buildNotification();
            try{
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);
                // Publishing the manager statically lets exitApp cancel all notifications even
                // from a screen that never posted one.
                NavigationFlags.notificationManager = notificationManager;
            }catch (Exception e){
                Log.e("Exception",e.toString());
            }
        }
    }

    /**
     * Starts the screen for a drawer menu id. REORDER_TO_FRONT brings an existing instance of that
     * activity forward instead of stacking a new one, so this activity stays beneath it, except in
     * the navigator case, which finishes this activity, and exit, which ends the app. Unknown ids
     * do nothing.
     */
    private void openDrawerDestination(int id) {
        switch (id) {
            case R.id.nav_addnew:
                startActivity(new Intent(this, AddNewActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                collectGarbage();
                return;

            case R.id.nav_navigation:
                Intent navigationIntent = new Intent(this, NavigatorActivity.class);
                navigationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                navigationIntent.putExtra("reset", true);
                navigationIntent.putExtra("mode", 0);
                startActivity(navigationIntent);
                collectGarbage();
                // Enabled is set before finishing so this activity's onDestroy sees it and leaves
                // the service and notification running; onDestroy then resets it to false.
                LocationState.getInstance().setEnabled(true);
                finishAfterTransition();
                return;

            case R.id.nav_records:
                startActivity(new Intent(this, ListActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                collectGarbage();
                return;

            case R.id.nav_tracks:
                startActivity(new Intent(this, TracksActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                collectGarbage();
                return;

            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                collectGarbage();
                return;

            case R.id.nav_help:
                startActivity(new Intent(this, HelpActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                collectGarbage();
                return;

            case R.id.nav_exit:
                exitApp();
                return;

            default:
                return;
        }
    }

    /**
     * Picking the item of the screen already shown only closes the drawer, so the same activity is
     * not started again.
     */
    private void onDrawerItemSelected(int id) {
        if (id == getCurrentNavigationItemId()) {
            closeDrawer();
            return;
        }

        openDrawerDestination(id);
    }

    /**
     * Builds the notification tap action that reopens NavigatorActivity. From API 31 a
     * PendingIntent must declare its mutability, so FLAG_IMMUTABLE is used there; older versions
     * use FLAG_UPDATE_CURRENT, updating an existing intent with request code 0. Any exception is
     * logged and null returned, which leaves the notification without a tap action.
     */
    private PendingIntent createNavigatorPendingIntent() {
        try {
            Intent navigatorIntent = new Intent(this, NavigatorActivity.class);
            navigatorIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            if (Build.VERSION.SDK_INT >= 31) {
                return PendingIntent.getActivity(
                        getApplicationContext(),
                        0,
                        navigatorIntent,
                        PendingIntent.FLAG_IMMUTABLE
                );
            }

            return PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    navigatorIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        } catch (Exception exception) {
            Log.e("Exception", exception.toString());
            return null;
        }
    }

    /**
     * The drawer is closed before dispatching, and returning true marks the item as handled so the
     * view shows it as selected.
     */
    private void setupNavigationView(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            drawerLayout.closeDrawers();
            onDrawerItemSelected(menuItem.getItemId());
            return true;
        });
    }

    /**
     * Runs from onPostCreate. A layout without drawer_layout leaves drawerLayout null, which turns
     * closeDrawer and hideKeyboardAndOpenDrawer into no-ops; without navigation_view no item
     * listener is attached.
     */
    private void setupNavigationDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout == null) {
            return;
        }

        NavigationView navigationView = findViewById(R.id.navigation_view);
        if (navigationView != null) {
            setupNavigationView(navigationView);
            // configureNavigationItems runs after the listener is attached, handing the subclass
            // the view so it can adjust its items.
            configureNavigationItems(navigationView);
        }

        LogHelper.logDebug(TAG, "navigation drawer setup finished");
    }

    /**
     * Hook for subclasses, empty here. The orientation listener calls it with an azimuth in
     * degrees from 0 up to 360 and its own smoothed magnetometer array, the same instance it keeps
     * filtering, so writing into that array changes later readings.
     */
    protected void onOrientationChanged(double azimuth, float[] magnetometerValues) {
    }

    /**
     * Shows the compass accuracy toast when the reported accuracy is unreliable or low and returns
     * the accuracy as received, so overrides can reuse it; medium and high accuracy show nothing.
     */
    protected int handleAccuracyChanged(int accuracy) {
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE ||
                accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            for (int i = 0; i < 2; ++i) {
                Toast.makeText(this, getString(R.string.compass_accuracy_toast), Toast.LENGTH_LONG).show();
            }
        }
        return accuracy;
    }

    /**
     * Hook for subclasses, empty here; called by the location receiver for each broadcast fix and
     * by onResume with the cached LocationState fix.
     */
    public void onLocationUpdated(Location receivedLocation) {
    }

    /**
     * A provider whose query throws counts as off. The pending start is handled before the dialog
     * check, so a start requested by an earlier call runs now. Example: with all permissions and
     * both providers off, onCreate's call shows the dialog and sets the pending flag;
     * onPostCreate's call clears it after a start that the shared service flag turns into a no-op,
     * and shows no second dialog because gpsDialogShown is still true.
     */
    public void checkLocationProviders() {
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try{
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch (Exception e){
            Log.e("Exception",e.toString());
        }
        
        try{
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch (Exception e){
            Log.e("Exception",e.toString());
        }
        
        if (servicePendingStart) {
            startLocationService();
            servicePendingStart = false;
        }
        
        // Only when both providers are off; the dialog appears at most once until its OK button
        // clears gpsDialogShown.
        if (!gpsEnabled && !networkEnabled && !gpsDialogShown) {
                gpsDialogShown = true;
                showLocationSettingsDialog(this);
                servicePendingStart = true;
        }
    }

    public void startLocationService(){
        try{
            // NavigationFlags.serviceStarted is static and shared by all screens. It records
            // that the service was started, so start and stop happen once across activities. If
            // startForegroundService throws, the flag stays false and the error is only logged.
            if (!NavigationFlags.serviceStarted) {
                startForegroundService(serviceIntent);
                NavigationFlags.serviceStarted = true;
            }
            return;
        }catch (Exception e){Log.e("Exception",e.toString());}
    }

    /**
     * Clears the shared flag after stopping, so the next startLocationService call from any screen
     * starts the service again.
     */
    public void stopLocationService(){
        try{
            if (NavigationFlags.serviceStarted) {
                stopService(serviceIntent);
                NavigationFlags.serviceStarted = false;
            }
            return;
        }catch (Exception e){Log.e("Exception",e.toString());}
    }

    /**
     * True when there is an active network that is connected or connecting; false when there is no
     * active network at all.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = networkInfo != null && networkInfo.isConnectedOrConnecting();
        return isAvailable;
    }

    /**
     * Requests a collection twice; the runtime is free to ignore both requests.
     */
    public void collectGarbage(){
        System.gc();
        Runtime.getRuntime().gc();
    }
    /**
     * Handles SERVICE_LOCATION_UPDATED local broadcasts. The fix is read from a Bundle extra named
     * Location that holds the Location under the same key; fixes that unpack to null are dropped,
     * the rest go to onLocationUpdated.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SERVICE_LOCATION_UPDATED".equals(intent.getAction())) {
                    Bundle locationExtra = intent.getBundleExtra("Location");
                    Location receivedLocation = locationExtra.getParcelable("Location");
                    if(receivedLocation!=null){
                        onLocationUpdated(receivedLocation);
                    }
            }
        }
    };

    /**
     * LocalBroadcastManager.getInstance returns one instance per process, so unregistering through
     * the application context reaches the receiver registered through this activity. The flag
     * turns repeated calls into no-ops.
     */
    public void unregisterLocationReceiver(){
        try{
            if(receiverRegistered){
                LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(locationReceiver);
                receiverRegistered=false;
            }
        }catch (Exception e){Log.e("Exception",e.toString());}
    }

    /**
     * Tracks this instance's registration so register and unregister each take effect only once in
     * a row.
     */
    private boolean receiverRegistered = false;

    /**
     * Called from onCreate and from later resumes; the flag prevents a second registration of the
     * same receiver.
     */
    public void registerLocationReceiver(){
        try{
            if(!receiverRegistered){
                LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,new IntentFilter("SERVICE_LOCATION_UPDATED"));
                receiverRegistered = true;
            }
        }catch (Exception e){Log.e("Exception",e.toString());}
    }

    /**
     * Applies the saved language before any resource is loaded: auto keeps the system locale, any
     * other value wraps the base context through LocaleHelper.wrapContext. Default shared
     * preferences are read directly here, since attachBaseContext runs before onCreate loads
     * SettingsPrefs.
     */
    @Override
    protected void attachBaseContext(Context base) {
        String language = PreferenceManager.getDefaultSharedPreferences(base).getString("language", "auto");
        if (language.equals("auto")) {
            super.attachBaseContext(base);
        } else {
            super.attachBaseContext(LocaleHelper.wrapContext(base, language));
        }
    }

    /**
     * Offers to open the system location settings. OK opens them and clears gpsDialogShown so a
     * later check can ask again; Cancel goes to the home screen and shuts the app down. The back
     * key, on release, finishes this activity, and returning false leaves the key to the dialog's
     * own handling. Any exception while building or showing the dialog is discarded, so nothing
     * appears.
     */
    public void showLocationSettingsDialog(Activity activity) {     
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getString(R.string.gps_settings_message) + " "+getString(R.string.quit_app_text))
                    .setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            dialog.dismiss();
                            gpsDialogShown = false;
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();

                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            finish();
                            // The catch only logs, so the shutdown still goes on to stop the
                            // service, cancel the notification and end the process.
                            try{
                                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(locationReceiver);
                                LocationState.getInstance().setReady(false);
                            }catch (IllegalArgumentException e){
                                Log.e("Exception",e.toString());
                            }
                            stopLocationService();
                            if (notificationManager!=null && notification!=null) {
                                notificationManager.cancel(notificationId);
                            }
                            System.exit(0);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                finish();
                            }
                            return false;
                        }
                    });
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }catch (Exception e){}
    }

    /**
     * Shuts the app down: receiver and service first so no more fixes arrive, then the
     * notifications, then finishAffinity closes this activity and those below it in the task with
     * the same affinity, and System.exit ends the process. The static NavigationFlags manager is
     * tried even when this instance never posted; if it was never set, the exception is ignored.
     */
    public void exitApp(){
        unregisterLocationReceiver();
        stopLocationService();
        if (notificationManager!=null && notification!=null) {
            try{
                notificationManager.cancel(notificationId);
                notificationManager.cancelAll();
            }catch (Exception e){}
        }
        try{
            NavigationFlags.notificationManager.cancelAll();
        }catch (Exception e){}
        collectGarbage();
        finishAffinity();
        System.exit(0);
    }

    /**
     * Explains the background-location request before asking for it. The dialog cannot be
     * cancelled, so only OK closes it. The context is cast to Activity, so callers must pass one.
     */
    public void showBackgroundLocationDialog(Context context) {
        permissionDialogShown=true;
        // The drawer layout is passed only so the inflated view gets layout parameters;
        // attachToRoot is false, so the view is not added to it.
        View viewBackgroundDialog = LayoutInflater.from(this).inflate(
                R.layout.layout_background_dialog,
                findViewById(R.id.drawer_layout),
                false
        );
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setPositiveButton(R.string.ok_text, (dialog, id) -> {
                    dialog.cancel();
                    // Request code 1 sends this result through the location branch of
                    // onRequestPermissionsResult, where a grant resets the shared service flag and
                    // starts the service again.
                    ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},1);
                } );
        builder.setView(viewBackgroundDialog);
        Dialog dialog = builder.create();
        try{
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xDD111111));
        }catch (Exception e){Log.e("Exception",e.toString());}
        dialog.show();
    }

    /**
     * Called once during drawer setup, after the item listener is set, so the subclass can adjust
     * the menu for its screen.
     */
    protected abstract void configureNavigationItems(NavigationView navigationView);

    /**
     * Menu id of the screen this activity represents; selecting it in the drawer only closes the
     * drawer.
     */
    protected abstract int getCurrentNavigationItemId();

    protected void closeDrawer() {
        if (drawerLayout == null) {
            return;
        }

        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Hides the soft keyboard of the focused view before opening the drawer from the start edge;
     * with no focused view only the drawer opens, and without a drawer layout nothing happens.
     */
    protected void hideKeyboardAndOpenDrawer() {
        if (drawerLayout == null) {
            return;
        }

        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    focusedView.getWindowToken(),
                    0
            );
        }

        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Finds the toolbar once and installs it as the support action bar; later calls reuse it.
     * Without a toolbar view the result is whatever action bar the theme provides, which may be
     * null.
     */
    protected ActionBar getToolbarActionBar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return getSupportActionBar();
    }

    /**
     * Looks up the sensors the orientation listener uses. This class's lifecycle methods don't
     * call it, so the sensor fields stay null until a subclass does, and onResume registers only
     * sensors that are set. The accelerometer is fetched only when a magnetometer exists, so on a
     * device without one no listener is registered at all.
     */
    protected void initSensors() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        pressureSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        pressureSensor = pressureSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        boolean hasMag = (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
        if (hasMag) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (magnetometer != null) {
                hasMagnetometer = true;
                // TripStats keeps a static copy, which onSaveInstanceState and
                // onRestoreInstanceState carry across recreation.
                TripStats.hasMagnetometer = true;
                return;
            } else {
                hasMagnetometer = false;
                TripStats.hasMagnetometer = false;
                return;
            }
        } else {
            try {
                hasMagnetometer=false;
                TripStats.hasMagnetometer = false;
                AlertDialog.Builder messageDialog = new AlertDialog.Builder(this);
                View messageDialogView = LayoutInflater.from(this).inflate(
                        R.layout.layout_skip_message,
                        findViewById(R.id.drawer_layout),
                        false
                );
                // The warning is suppressed once the skip box has been ticked; the stored value is
                // either checked or NOT checked, and a missing value counts as NOT checked.
                String skipMessageNoMagnetometer = PreferenceManager.getDefaultSharedPreferences(this).getString("skipMessageNoMagnetometer", "NOT checked");
                magnetometerSkipBox = messageDialogView.findViewById(R.id.reportPointSkipMessageAfterClosing);
                messageDialog.setView(messageDialogView);
                messageDialog.setTitle(getString(R.string.warning_text));
                messageDialog.setMessage(getString(R.string.no_magnetometer_message));
                // Only OK stores the checkbox state; closing the dialog any other way writes
                // nothing, so the warning can return next time.
                messageDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String checkboxMagnetometerValue;
                        if (magnetometerSkipBox.isChecked()) {
                            checkboxMagnetometerValue = "checked";
                        } else {
                            checkboxMagnetometerValue = "NOT checked";
                        }

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BaseDrawerActivity.this).edit();

                        editor.putString("skipMessageNoMagnetometer", checkboxMagnetometerValue);
                        editor.apply();
                    }
                });
                if (!skipMessageNoMagnetometer.equals("checked"))
                    messageDialog.show();
            } catch (Exception exc) {
                // Any failure while building or showing the dialog ends in this debug message, and
                // both magnetometer flags stay false.
                Log.d("Warning", "Your device don't have magnetometer!");
            }
        }
    }

    /**
     * Settings are loaded and the theme applied before super.onCreate, because setTheme has to
     * precede window creation and view inflation to take effect; an unknown theme name keeps the
     * manifest theme.
     */
    protected void onCreate(Bundle savedInstanceState) {
        SettingsPrefs.load(this);
        switch (SettingsPrefs.theme) {
            case "VioletTheme":
                setTheme(R.style.VioletTheme);
                break;
            case "GreenTheme":
                setTheme(R.style.GreenTheme);
                break;
            case "BlueTheme":
                setTheme(R.style.BlueTheme);
                break;
            case "RedTheme":
                setTheme(R.style.RedTheme);
                break;
            case "YellowTheme":
                setTheme(R.style.YellowTheme);
                break;
            default:
                break;
        }
        super.onCreate(savedInstanceState);
        contentIntent = createNavigatorPendingIntent();
        serviceIntent = new Intent(this, LocationService.class);
        LocationState.getInstance().setUseMiles(SettingsPrefs.imperialSys);
        // Registered before the service can start, so its first broadcasts already have a
        // receiver.
        registerLocationReceiver();
        // If any of the three location permissions is missing, they are requested under code 1 and
        // the service start waits for onRequestPermissionsResult; FOREGROUND_SERVICE_LOCATION is
        // requested only from API 34. With all granted, providers are checked and the service
        // starts at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Запрашиваем разрешение
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityCompat.requestPermissions(
                        this, new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.FOREGROUND_SERVICE_LOCATION},
                        1
                );
            }else{
                ActivityCompat.requestPermissions(
                        this, new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION, },
                        1
                );
            }
        }else{
            checkLocationProviders();
            startLocationService();
        }
        // The tracker comes from the application object, so the application class must be
        // AnalyticsApplication.
        tracker = ((AnalyticsApplication) getApplication()).getTracker();
        language = SettingsPrefs.language;

    }

    /**
     * Unregisters the receiver and sensors. The service and notification are stopped only when
     * LocationState is not enabled and this instance posted a notification; switching to the
     * navigator sets enabled first, so that path leaves them running. Enabled is then reset to
     * false for whichever screen is destroyed next.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLocationReceiver();
        if (accelerometer != null || magnetometer != null) {
            try{
                sensorManager.unregisterListener(orientationListener);
            }catch (Exception e){}
        }
        if (!LocationState.getInstance().isEnabled()) {
            if (notificationManager!=null && notification!=null) {
                try{
                    stopLocationService();
                    notificationManager.cancel(notificationId);
                    notificationManager.cancelAll();
                }catch (Exception e){}
            }
        }
        LocationState.getInstance().setEnabled(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Returns early only when none of fine, coarse and background location is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (accelerometer != null || magnetometer != null) {
           try{
               sensorManager.unregisterListener(orientationListener);
           }catch (Exception e){}
        }
        // Outside resident mode the screen stops receiving fixes, stops the service and cancels
        // the notification; nulling notification lets postNotification build and post it again on
        // the next resume. In resident mode all of this keeps running in the background.
        if(!SettingsPrefs.residentMode){
            unregisterLocationReceiver();
            stopLocationService();
            if (notificationManager!=null && notification!=null) {
                notificationManager.cancel(notificationId);
                notification = null;
            }
        }
    }

    /**
     * Runs after the subclass's onCreate has finished, so its layout, including the drawer, exists
     * for findViewById. The location start is repeated when permissions are granted; the shared
     * service flag and gpsDialogShown keep it from starting twice or showing a second dialog.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupNavigationDrawer();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) &&
                        ((ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            checkLocationProviders();
            startLocationService();
        }
    }

    /**
     * Request code 1 is the location request from onCreate or the background dialog, code 2 the
     * notification request made below. Only the first result is checked, which for the onCreate
     * request is fine location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                notificationPermissionGranted = true;
            }
        }
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Разрешение получено
                NavigationFlags.serviceStarted = false;
                // The shared flag was cleared just before, which forces startForegroundService to
                // run even if another screen marked the service as started.
                startLocationService();
                if (checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                //Запрос на фоновую геолокацию
                    if(!permissionDialogShown){
                        showBackgroundLocationDialog(this);
                    }
                }

                // Проверка разрешения на уведомлений
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 posting notifications needs a runtime permission; its result
                    // returns under code 2 and only sets notificationPermissionGranted.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
                    }
                }
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Path and track come back from the app_prefs JSON written by onSaveInstanceState, with an
        // empty list when nothing was stored; the other trip values come from the bundle.
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        String jsonPath = prefs.getString("path", "[]");
        String jsonTrack = prefs.getString("track", "[]");
        Path.path = new Gson().fromJson(jsonPath, new TypeToken<ArrayList<Location>>(){}.getType());
        Track.track = new Gson().fromJson(jsonTrack, new TypeToken<ArrayList<Location>>(){}.getType());

        // Keys must match onSaveInstanceState exactly: traveled holds pathDistance and remaining
        // holds tripDistance.
        TripStats.maxAltitude = savedInstanceState.getInt("maxAltitude");
        TripStats.minAltitude = savedInstanceState.getInt("minAltitude");
        TripStats.maxSpeed = savedInstanceState.getDouble("maxSpeed");
        TripStats.pathDistance = savedInstanceState.getInt("traveled");
        TripStats.tripDistance = savedInstanceState.getInt("remaining");
        TripStats.initialDistance = savedInstanceState.getInt("initialDistance");
        // Null when no start date was saved.
        TripStats.startDate = (java.util.Date) savedInstanceState.getSerializable("startDate");
        TripStats.arrived = savedInstanceState.getBoolean("arrived");
        TripStats.declination = savedInstanceState.getDouble("declination");
        TripStats.minPathDistance = savedInstanceState.getInt("minPathDistance");
        TripStats.hasMagnetometer = savedInstanceState.getBoolean("hasMagnetometer");
        NavigationFlags.recording = savedInstanceState.getBoolean("recording");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading settings picks up changes made on other screens, such as resident mode, before
        // they are used below.
        SettingsPrefs.load(this);
        onWindowFocusChanged(true);
        // Without fine or coarse location nothing below runs: no sensors, no service, no cached
        // fix, no notification, and resumedOnce stays false.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (accelerometer != null) {
            try{
                // Both sensors feed the same listener, which tells them apart by sensor type.
                sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            }catch (Exception e){}
        }
        if (magnetometer != null) {
            try{
                sensorManager.registerListener(orientationListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
            }catch (Exception e){}
        }
        // The first resume follows onCreate and onPostCreate, which already start the service.
        // Later resumes register the receiver again and restart the service after onPause stopped
        // them, except in resident mode, where they were never stopped.
        if(resumedOnce){
            if (!SettingsPrefs.residentMode) {
                registerLocationReceiver();
                startLocationService();
            }
        }
        checkLocationProviders();
        // The last known fix is pushed to the screen right away instead of waiting for the next
        // broadcast.
        location = LocationState.getInstance().getLocation();
        if(location!=null){
            onLocationUpdated(location);
        }
        resumedOnce = true;
        if (showNotification){
            postNotification();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Path and track go to app_prefs as JSON rather than into the bundle; apply writes them
        // asynchronously, and onRestoreInstanceState reads them back.
        SharedPreferences.Editor editor = getSharedPreferences("app_prefs", MODE_PRIVATE).edit();
        editor.putString("path", new Gson().toJson(Path.path));
        editor.putString("track", new Gson().toJson(Track.track));
        editor.apply();

        savedInstanceState.putInt("maxAltitude", TripStats.maxAltitude);
        savedInstanceState.putInt("minAltitude", TripStats.minAltitude);
        savedInstanceState.putDouble("maxSpeed", TripStats.maxSpeed);
        savedInstanceState.putInt("traveled", TripStats.pathDistance);
        savedInstanceState.putInt("remaining", TripStats.tripDistance);
        savedInstanceState.putInt("initialDistance", TripStats.initialDistance);
        savedInstanceState.putSerializable("startDate", TripStats.startDate);
        savedInstanceState.putBoolean("arrived", TripStats.arrived);
        savedInstanceState.putDouble("declination", TripStats.declination);
        savedInstanceState.putInt("minPathDistance", TripStats.minPathDistance);
        savedInstanceState.putBoolean("hasMagnetometer", TripStats.hasMagnetometer);
        savedInstanceState.putBoolean("recording", NavigationFlags.recording);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Same early return as onPause, then the sensors are unregistered so they stay off while
        // the screen is not visible.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (accelerometer != null || magnetometer != null) {
            try{
                sensorManager.unregisterListener(orientationListener);
            }catch (Exception e){}
        }
    }

    /**
     * Turns accelerometer and magnetometer events into a compass azimuth. Each axis is low-pass
     * filtered as new = old × 0.96 + raw × 0.04. Example: starting from 0, a steady raw reading of
     * 9.81 gives 0.39 after one event and about 3.3 after ten, since 9.81 × (1 − 0.96^10) ≈ 3.3.
     */
    private SensorEventListener orientationListener = new SensorEventListener() {
        private float[] accelerometerValues = new float[3];
        private float[] magnetometerValues = new float[3];
        // lastAzimuth lets the hook fire only when the computed value changes.
        private double currentAzimuth = 0;
        private double lastAzimuth = 0;
        private static final float SENSOR_SMOOTHING_FACTOR = 0.96f; // Коэф. сглаживания датчиков
        private float[] rotationMatrix = new float[9];
        private float[] inclinationMatrix = new float[9];
        private boolean hasRotationMatrix = false;
        private float[] orientationAngles = new float[3];

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            handleAccuracyChanged(accuracy);
        }

        @Override
        public void onSensorChanged(SensorEvent changedValues) {
            // Locks on the listener itself, so the filter state is updated by one event at a time.
            synchronized (this) {
                // Nothing is computed without a magnetometer or while car mode is on.
                if(hasMagnetometer){
                    if(!SettingsPrefs.carMode){
                        // Отслеживание различных типов датчиков
                        if (changedValues.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                            accelerometerValues[0] = accelerometerValues[0] * SENSOR_SMOOTHING_FACTOR + changedValues.values[0] * (1f - SENSOR_SMOOTHING_FACTOR);
                            accelerometerValues[1] = accelerometerValues[1] * SENSOR_SMOOTHING_FACTOR + changedValues.values[1] * (1f - SENSOR_SMOOTHING_FACTOR);
                            accelerometerValues[2] = accelerometerValues[2] * SENSOR_SMOOTHING_FACTOR + changedValues.values[2] * (1f - SENSOR_SMOOTHING_FACTOR);
                        }
                        if (changedValues.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                            magnetometerValues[0] = magnetometerValues[0] * SENSOR_SMOOTHING_FACTOR + changedValues.values[0] * (1f - SENSOR_SMOOTHING_FACTOR);
                            magnetometerValues[1] = magnetometerValues[1] * SENSOR_SMOOTHING_FACTOR + changedValues.values[1] * (1f - SENSOR_SMOOTHING_FACTOR);
                            magnetometerValues[2] = magnetometerValues[2] * SENSOR_SMOOTHING_FACTOR + changedValues.values[2] * (1f - SENSOR_SMOOTHING_FACTOR);
                        }

                        // определяем матрицу поворота
                        hasRotationMatrix = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magnetometerValues);
                        // Both filtered vectors start at zero, so getRotationMatrix can return
                        // false for the first events, and no azimuth is reported until it
                        // succeeds.
                        if (hasRotationMatrix == true) {
                            SensorManager.getOrientation(rotationMatrix, orientationAngles);
                            // getOrientation gives the azimuth in radians from −π to π, so −180°
                            // to 180° after conversion; adding 360 and taking the remainder maps
                            // it to 0 up to 360, e.g. −90° becomes 270° and 45° stays 45°.
                            currentAzimuth = Math.toDegrees(orientationAngles[0]);
                            currentAzimuth = (currentAzimuth + 360) % 360;
                            // Any change, however small, triggers the hook; an identical result is
                            // skipped.
                            if (lastAzimuth != currentAzimuth) {
                                onOrientationChanged(currentAzimuth, magnetometerValues);
                                lastAzimuth = currentAzimuth;
                            }
                        }
                    }
                }
            }
        }
    };
}
