package com.lanrivel.gpscompassnavigator;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.compass.LocationState;

/* App natively uses GPS to get your current location (coordinates), but you can use also other location source like Wi-Fi Wireless Networks or Mobile Phone Towers.*/

public class LocationService extends Service
{

    /**
     * Holds the last fix accepted by isBetterLocation. New fixes are compared against it.
     */
    public Location lastLocation = null;
    /**
     * Passed to requestLocationUpdates as the minimum interval, which that API reads in
     * milliseconds.
     */
    int minTimeMillis = 2000;
    /**
     * Keeps repeated onStartCommand calls from registering listeners and starting the foreground
     * notification again.
     */
    boolean started = false;
    public int notificationId = 101;

    public NotificationCompat.Builder notificationBuilder = null;
    /**
     * Creates a low-importance channel with no lights, vibration or badge before building the
     * notification. Creating a channel that already exists again has no effect on Android.
     */
    private Notification buildNotification(){

        CharSequence name = "GPS Compass Navigator";

        String CHANNEL_ID = "gps_compass_nav";

        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.enableLights(false);
        mChannel.enableVibration(false);
        mChannel.setShowBadge(false);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(mChannel);



        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_location_black_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.gpscn2))
            .setContentTitle("GPS Compass Navigator")
            .setContentText(getString(R.string.notification_text))
            .setChannelId(CHANNEL_ID)
            .setOnlyAlertOnce(true);

        return notificationBuilder.build();
    }

    private class GpsListener implements LocationListener
    {

        @Override
        public void onLocationChanged(Location location)
        {
            // An accepted fix is broadcast, stored as lastLocation and pushed into LocationState.
            // A rejected fix is dropped.
            if (location != null)
            {
                if (isBetterLocation(location, lastLocation))
                {
                    Bundle bundleExtra = new Bundle();
                    bundleExtra.putParcelable("Location", location);
                    // The same broadcastIntent is reused, so each send replaces the previous
                    // "Location" extra.
                    broadcastIntent.putExtra("Location", bundleExtra);

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    lastLocation = location;

                    LocationState.getInstance().setLocation(location);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {


        }

        @Override
        public void onProviderEnabled(String provider)
        {


        }


        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {


        }
    }


    /**
     * Null-tolerant equality: two nulls count as equal.
     */
    private boolean stringsEqual(String a, String b)
    {
        if (a == null)
            return (b == null);
        else
            return a.equals(b);
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that Android has just reported to us
     * @param currentBestLocation The current best Location fix, to which we want to compare the new
     *                            one
     * @return Whether the new location fix should be used or not
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        if (currentBestLocation == null)
        {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Example: fix times of 25,000 ms and 12,000 ms give a delta of 13,000 ms, which is
        // significantly newer.
        boolean isSignificantlyNewer = timeDelta > 10 * 1000; // 10 seconds
        boolean isSignificantlyOlder = timeDelta < -10 * 1000; // -10 seconds
        boolean isNewer = timeDelta > 0;
        // Location will always be used if it is at least 10 seconds newer than the last one

        if (isSignificantlyNewer)
        {
            return true;
            // If the last location is more than 10 seconds old and the new location is older, it
            // will never be used
        }
        else if (isSignificantlyOlder)
        {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy() );
        boolean isLessAccurate = accuracyDelta >0;
        boolean isMoreAccurate = accuracyDelta <0;
        // A newer fix from the same provider is still accepted when it is up to 200 m less
        // accurate.
        boolean isSignificantlyLessAccurate =  accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = stringsEqual(location.getProvider(),
            currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate)
        {
            return true;
        }
        else if (isNewer && !isLessAccurate)
        {
            return true;
        }
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
        {
            return true;
        }

        return false;
    }

    Intent broadcastIntent;
    @Override
    public IBinder onBind(Intent intent)
    {
        // Used only as a started service. Binding returns no interface.
        return null;
    }

    public LocationManager locationManager;
    public GpsListener locationListener;

    @Override
    public void onCreate()
    {

        super.onCreate();

        // Created once, so every broadcast carries the action that receivers listen for.
        broadcastIntent = new Intent("SERVICE_LOCATION_UPDATED");

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.v("STOP_SERVICE", "DONE");
        // When neither location permission is held, this returns early. In that case started, the
        // listener registration and the foreground state are left unchanged.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        started = false;
        try{
            locationManager.removeUpdates(locationListener);
            stopForeground(true);
        }
        catch (Exception e)
        {
            Log.e("Exception", e.toString());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // The preference is stored as a string. A non-numeric value makes parseInt throw out of
        // onStartCommand.
        String minTimeText = PreferenceManager.getDefaultSharedPreferences(this).getString("minTimeSeconds", "2000");
        minTimeMillis = Integer.parseInt(minTimeText);


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Without permission, no updates are requested. START_STICKY still asks the system to
            // restart the service if it is killed.
            return START_STICKY;
        }


            if(!started) {
                try{
                    // From API 33 on, the location foreground service type is passed explicitly.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                        startForeground(notificationId, buildNotification());
                    else
                        startForeground(notificationId, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);

                }
                catch (Exception e)
                {
                    Log.e("Exception", e.toString());
                }
                // Set even when startForeground failed, so later start commands do not retry it.
                started = true;
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                locationListener = new GpsListener();

                try
                {
                    // Network and GPS feed the same listener, and isBetterLocation decides between
                    // their fixes. Each provider is registered in its own try, so an unavailable
                    // provider does not block the other.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMillis, 0, locationListener);

                }
                catch (Exception e)
                {
                    Log.e("Exception", e.toString());
                }
                try{
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis, 0, locationListener);

                }
                catch (Exception e)
                {
                    Log.e("Exception", e.toString());
                }
            }

            // Re-deliver the last accepted location. It is cleared first, as isBetterLocation would
            // judge it no better than itself.
            if(lastLocation!=null && locationListener != null) {
                Location last = lastLocation;
                lastLocation = null;
                locationListener.onLocationChanged(last);
            }

            try{
                // This broadcast skips isBetterLocation and leaves lastLocation unchanged.
                Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (l != null)
                {
                    Bundle bundleExtra = new Bundle();
                    bundleExtra.putParcelable("Location", l);
                    broadcastIntent.putExtra("Location", bundleExtra);

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                }
            }
            catch (Exception e)
            {
                Log.e("Exception", e.toString());
            }



        return START_STICKY;
    }
}
