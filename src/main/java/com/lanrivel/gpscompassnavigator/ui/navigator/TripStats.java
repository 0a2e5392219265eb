/*
 * Keeps one trip's statistics in static fields shared across the app and turns them into display
 * strings. reset() starts a trip by clearing Track.track and Path.path and setting startDate.
 * updateStats(Location) then refreshes elapsed time while timerRunning is set, altitude extremes,
 * speed, the distance summed along Path.path, average speed, ETA and pace, and finally the Labels
 * texts in metric or imperial units. updateBearing and updateGpsBearing each derive a course from
 * how far a fix has moved from their own anchor fix. Elapsed time only updates once reset() has
 * set startDate.
 */
package com.lanrivel.gpscompassnavigator.ui.navigator;

import app.compass.SettingsPrefs;
import geo.GeoUtils;

import android.location.Location;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public abstract class TripStats {
    public static int minPathDistance = 7;
    /**
     * When true, the path-based fallback in updateBearing and updateGpsBearing never runs, so only
     * anchored bearings are produced.
     */
    public static boolean hasMagnetometer = true;
    /**
     * Gates updateElapsedTime inside updateStats; startTimer and stopTimer flip it, and reset()
     * leaves it as it is.
     */
    public static boolean timerRunning = true;
    /**
     * Set only by reset(). Until then it is null, so updateElapsedTime logs an exception instead
     * of updating.
     */
    public static Date startDate;
    public static String startTimeText = "--:--:--h";
    public static String elapsedText = "--:--:--h";
    public static String etaText = "--:--:--h";
    public static String pacePerKmText = "--:--:--h";
    /**
     * Whole metres, clamped to 0 or more. A 0 in maxAltitude or minAltitude counts as not yet set,
     * so the first accurate fix seeds both.
     */
    public static int altitude, maxAltitude, minAltitude;
    /**
     * km/h, each rounded to one decimal.
     */
    public static double speed, maxSpeed, averageSpeed;
    public static long elapsedMillis;
    public static int initialDistance, pathDistance, tripDistance, accuracy;
    public static double declination;
    public static boolean arrived;
    /**
     * Last anchored bearings in degrees, as returned by Location.bearingTo; -1 means none has been
     * taken since reset().
     */
    private static double bearing = -1, gpsBearing = -1;
    /**
     * Fix that distance is measured from; it moves to the current fix each time an anchored
     * bearing is taken.
     */
    private static Location bearingAnchor;
    /**
     * Set once an anchored bearing exists; after that the fallback waits 10 s from
     * lastBearingNanos.
     */
    private static boolean bearingLocked;
    private static long lastBearingNanos;
    /**
     * Same roles for updateGpsBearing, kept apart so neither method moves the other's anchor or
     * timing.
     */
    private static Location gpsBearingAnchor;
    private static boolean gpsBearingLocked;
    private static long gpsLastBearingNanos;

    /**
     * Order matters: elapsed time and pathDistance are set before computeAverageSpeed reads them,
     * and averageSpeed is set before ETA and pace use it. Labels are written last, from the fields
     * just set.
     */
    public static void updateStats(Location location) {
        if (TripStats.timerRunning) { // updates timer fields if timer rinning
            TripStats.updateElapsedTime();
        }

        TripStats.accuracy = (int) location.getAccuracy();

        TripStats.altitude = GeoUtils.getElevation(location);
        // fall back to the raw GPS altitude when no elevation is available
        if (TripStats.altitude == 0) {
            TripStats.altitude = (int) location.getAltitude(); //values in m by default
        }

        if (TripStats.altitude < 0) {
            TripStats.altitude = 0;
        }

        // Only fixes with accuracy under 24 m move the altitude extremes; speed and distance take
        // every fix.
        if (TripStats.accuracy < 24) {
            if (TripStats.maxAltitude == 0) { //if no max alt yet, set to current
                TripStats.maxAltitude = TripStats.altitude;
            }
            if (TripStats.altitude > TripStats.maxAltitude) {
                TripStats.maxAltitude = TripStats.altitude;
            }

            if (TripStats.minAltitude == 0) { //if no min alt yet, set to current
                TripStats.minAltitude = TripStats.altitude;
            }
            if (TripStats.altitude < TripStats.minAltitude) {
                TripStats.minAltitude = TripStats.altitude;
            }
        }

        // Location.getSpeed is in m/s, and ×3.6 gives km/h; the next line rounds to tenths: 2.51
        // m/s → 9.036 → 9.0.
        TripStats.speed = location.getSpeed() * 3.6D;
        TripStats.speed = Math.round(10.0D * TripStats.speed) / 10.0D;

        //pathDistance NOT THE BEELINE BUT ALL DISTANCES-> used for pacePerKm and Average Speed
        double pathMetres = 0;
        // Summed over the whole path on every call, in whole metres only at the end. An empty or
        // single-point path gives 0.
        int size = Path.path.size();
        if (size > 0) {
            for (int i = 1; i < size; ++i) {
                pathMetres += GeoUtils.distance(Path.path.get(i - 1), Path.path.get(i));
            }
        }
        // Truncated to whole metres: 1234.9 → 1234.
        TripStats.pathDistance = (int) pathMetres;

        if (TripStats.speed > TripStats.maxSpeed) {
            TripStats.maxSpeed = TripStats.speed;
        }

        TripStats.averageSpeed = computeAverageSpeed(Path.path);

        // Replaced on every call, even while averageSpeed is still 0.
        TripStats.etaText = GeoUtils.formatEta(TripStats.tripDistance, TripStats.averageSpeed); //Estimated time of Arrival

        // Recomputed only for a positive average, so otherwise the previous pace text stays.
        // Example: 9.0 km/h → 400 s per km → 6 min 40 s → "06:40".
        if (TripStats.averageSpeed > 0.0D) {
            long secondsPerKm = Math.round(3600.0D / TripStats.averageSpeed);
            // secondsPerKm / 60L is integer division, so minutes is already whole.
            long minutes = Math.round(Math.floor(secondsPerKm / 60L));
            long seconds = Math.round(Math.floor(secondsPerKm - 60L * minutes));

            String minutesText = String.valueOf(minutes);
            // Pads only below 10; 125 minutes stays "125".
            if (minutes < 10L) {
                minutesText = "0" + minutesText;
            }

            String secondsText = String.valueOf(seconds);
            if (seconds < 10L) {
                secondsText = "0" + secondsText;
            }

            TripStats.pacePerKmText = minutesText + ":" + secondsText;
        }

        // Metric: distances in metres shown as km with two decimals, e.g. 1234 → 1.23.
        if (!SettingsPrefs.imperialSys) {
            Labels.accuracyText = String.valueOf(TripStats.accuracy);
            Labels.altitudeText = String.valueOf(TripStats.altitude);
            Labels.maxAltitudeText = String.valueOf(TripStats.maxAltitude);
            Labels.minAltitudeText = String.valueOf(TripStats.minAltitude);
            Labels.speedText = String.valueOf(TripStats.speed);
            Labels.maxSpeedText = String.valueOf(TripStats.maxSpeed);
            Labels.averageSpeedText = String.valueOf(TripStats.averageSpeed);
            Labels.pathDistanceText = String.valueOf(Math.round(TripStats.pathDistance / 1000.0D * 100.0D) / 100.0D);
            Labels.tripDistanceText = String.valueOf(Math.round(TripStats.tripDistance / 1000.0D * 100.0D) / 100.0D);
        } else {
            // Imperial: accuracy stays in metres, altitudes become whole feet (100 m → 328),
            // speeds mph to one decimal (10.0 km/h → 6.2) and distances miles to two decimals
            // (1234 m → 0.77).
            Labels.accuracyText = String.valueOf(TripStats.accuracy);
            Labels.altitudeText = String.valueOf((int) Math.round(3.2808399D * TripStats.altitude));
            Labels.maxAltitudeText = String.valueOf((int) Math.round(3.2808399D * TripStats.maxAltitude));
            Labels.minAltitudeText = String.valueOf((int) Math.round(3.2808399D * TripStats.minAltitude));
            Labels.speedText = String.valueOf(Math.round(0.621371192D * TripStats.speed * 10.0D) / 10.0D);
            Labels.maxSpeedText = String.valueOf(Math.round(0.621371192D * TripStats.maxSpeed * 10.0D) / 10.0D);
            Labels.averageSpeedText = String.valueOf(Math.round(0.621371192D * TripStats.averageSpeed * 10.0D) / 10.0D);
            Labels.pathDistanceText = String.valueOf(Math.round(TripStats.pathDistance / 1000.0D * 0.621371192D * 100.0D) / 100.0D);
            Labels.tripDistanceText = String.valueOf(Math.round(TripStats.tripDistance / 1000.0D * 0.621371192D * 100.0D) / 100.0D);
        }
    }

    /**
     * Reads the pathDistance and elapsedMillis fields, not the list passed in: 1500 m over
     * 600000 ms -> 2.5 m/s -> 9.0 km/h. Returns 0 when either field is 0.
     */
    private static double computeAverageSpeed(List path) {
        if (TripStats.pathDistance != 0 && TripStats.elapsedMillis != 0L) {
            double average = Math.round(TripStats.pathDistance / (TripStats.elapsedMillis / 1000.0D) * 3.6D * 10.0D);
            average /= 10.0D;
            return average;
        } else {
            return 0.0D;
        }
    }

    /**
     * Returns the stored bearing (initially -1) for a null fix, a provider other than "gps", a
     * speed under 1.5 km/h or a fix older than the anchor. The first usable fix becomes the anchor
     * at distance 0, so it yields no anchored bearing.
     */
    public static double updateBearing(Location location) {
        double r = bearing;
        if (location == null || !location.getProvider().equals("gps") || location.getSpeed() * 3.6 < 1.5) {
            return bearing;
        }
        if (bearingAnchor == null) bearingAnchor = location;
        if (location.getElapsedRealtimeNanos() < bearingAnchor.getElapsedRealtimeNanos()) {
            return bearing;
        }
        float d = location.distanceTo(bearingAnchor);
        // Threshold as a multiple of accuracy: with 10 m accuracy at 5 km/h it is 2.2, so the fix
        // must be over 22 m from the anchor; with 20 m accuracy it is 1.5, so over 30 m.
        double th = (location.getAccuracy() > 12f || location.getSpeed() * 3.6 > 30.0) ? 1.5 : 2.2;
        if (d > th * location.getAccuracy()) {
            bearingLocked = true;
            r = bearingAnchor.bearingTo(location);
            bearing = r;
            bearingAnchor = location;
            lastBearingNanos = location.getElapsedRealtimeNanos();
        } else if ((!bearingLocked || (location.getElapsedRealtimeNanos() - lastBearingNanos) / 1000000L > 10000L)
                && (location.getSpeed() * 3.6 > 2.0) && !hasMagnetometer) {
            // Reached when the move is too short. It needs no anchored bearing yet or one over 10
            // s old, more than 2 km/h and no magnetometer. Stamping the time here makes a locked
            // state wait another 10 s.
            lastBearingNanos = location.getElapsedRealtimeNanos();
            // Fallback while the anchor hasn't moved far enough, only without a magnetometer.
            // It aims from the path point four back, or the second-to-last for 2–4 points. This
            // value is returned but not stored, so the next call starts from the last anchored
            // bearing again.
            if (Path.path.size() > 4) r = Path.path.get(Path.path.size() - 4).bearingTo(location);
            // With 0 or 1 path points neither branch applies, and r keeps the stored bearing.
            if (Path.path.size() <= 4 && Path.path.size() > 1) r = Path.path.get(Path.path.size() - 2).bearingTo(location);
        }
        return r;
    }

    /**
     * Same steps as updateBearing but with its own anchor, lock and timestamp; hasMagnetometer and
     * Path.path are its only shared inputs.
     */
    public static double updateGpsBearing(Location location) {
        double r = gpsBearing;
        if (location == null || !location.getProvider().equals("gps") || location.getSpeed() * 3.6 < 1.5) {
            return gpsBearing;
        }
        if (gpsBearingAnchor == null) gpsBearingAnchor = location;
        if (location.getElapsedRealtimeNanos() < gpsBearingAnchor.getElapsedRealtimeNanos()) {
            return gpsBearing;
        }
        float d = location.distanceTo(gpsBearingAnchor);
        double th = (location.getAccuracy() > 12f || location.getSpeed() * 3.6 > 30.0) ? 1.5 : 2.2;
        if (d > th * location.getAccuracy()) {
            gpsBearingLocked = true;
            r = gpsBearingAnchor.bearingTo(location);
            gpsBearing = r;
            gpsBearingAnchor = location;
            gpsLastBearingNanos = location.getElapsedRealtimeNanos();
        } else if ((!gpsBearingLocked || (location.getElapsedRealtimeNanos() - gpsLastBearingNanos) / 1000000L > 10000L)
                && (location.getSpeed() * 3.6 > 2.0) && !hasMagnetometer) {
            gpsLastBearingNanos = location.getElapsedRealtimeNanos();
            // As in updateBearing, this path-based value is returned but not stored in gpsBearing.
            if (Path.path.size() > 4) r = Path.path.get(Path.path.size() - 4).bearingTo(location);
            if (Path.path.size() <= 4 && Path.path.size() > 1) r = Path.path.get(Path.path.size() - 2).bearingTo(location);
        }
        return r;
    }

    /**
     * Starts a new trip: clears the track and path, and takes now as the start time.
     * hasMagnetometer, timerRunning and the last-bearing timestamps keep their values.
     */
    public static void reset() {
        startTimeText = "--:--:--h";
        elapsedText = "--:--:--h";
        // Reset placeholders differ from the field initialisers: ETA reads "N/A" and pace "--:--".
        etaText = "N/A";
        pacePerKmText = "--:--";

        TripStats.arrived = false;
        Track.track.clear();
        Path.path.clear();
        // startDate is assigned inside the format call. The start time uses the default time zone,
        // while the elapsed text uses UTC.
        TripStats.startTimeText = new SimpleDateFormat("HH:mm:ss").format(TripStats.startDate = new Date());
        TripStats.altitude = 0;
        TripStats.maxAltitude = 0;
        TripStats.minAltitude = 0;
        TripStats.speed = 0;
        TripStats.maxSpeed = 0;
        TripStats.averageSpeed = 0;
        TripStats.elapsedMillis = 0;
        TripStats.initialDistance = 0;
        TripStats.pathDistance = 0;
        TripStats.tripDistance = 0;
        TripStats.declination = 0;
        TripStats.minPathDistance = 7;
        // Back to -1 with no anchors, so the next usable fix re-anchors, and the fallback is not
        // held by the 10 s wait.
        bearing = -1;
        gpsBearing = -1;
        bearingAnchor = null;
        bearingLocked = false;
        gpsBearingAnchor = null;
        gpsBearingLocked = false;
    }

    /**
     * Formats the duration as a UTC clock time: 3725000 ms → "01:02:05", and HH wraps after 24 h.
     * Any exception, such as startDate still null, is logged and the fields keep their values.
     */
    public static void updateElapsedTime() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            Date now = new Date();
            TripStats.elapsedMillis = now.getTime() - TripStats.startDate.getTime();
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            TripStats.elapsedText = format.format(TripStats.elapsedMillis);
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    /**
     * Only flips the flag. startDate stays, so after a stop and restart the elapsed time still
     * counts the paused span.
     */
    public static void startTimer() {
        TripStats.timerRunning = true;
    }

    public static void stopTimer() {
        TripStats.timerRunning = false;
    }


}
