/*
 * Static helpers that wrap Location's distance and bearing methods, read the elevation above mean
 * sea level, and build an arrival-time string from a distance and a speed.
 */
package geo;

import android.location.Location;

import java.util.Locale;

/**
 * Distances, bearings, elevation and arrival times for fixes.
 */
public abstract class GeoUtils {

    /** Metres between two fixes. */
    public static float distance(Location from, Location to) {
        return from.distanceTo(to);
    }

    /** Whole metres between two fixes. */
    public static int distanceBetween(Location from, Location to) {
        return (int) from.distanceTo(to);
    }

    /** Initial bearing from one fix to another, in degrees within [0, 360). */
    public static double bearingBetween(Location from, Location to) {
        // bearingTo returns values from −180 to 180, so adding 360 and taking % 360 maps −90 to
        // 270 and leaves 45 as 45.
        return (from.bearingTo(to) + 360) % 360;
    }

    /** Whole metres above mean sea level, or 0 when the fix has none. */
    public static int getElevation(Location location) {
        // A fix without sea-level altitude gives 0, the same as a real reading of 0 m.
        return location.hasMslAltitude() ? (int) location.getMslAltitudeMeters() : 0;
    }

    /** Time to cover the distance at the speed, as "HH:mm:ssh"; "--:--:--h" without speed. */
    public static String formatEta(int metres, double speedKmh) {
        if (speedKmh <= 0) {
            return "--:--:--h";
        }
        // For example, 1500 m at 6 km/h takes 0.25 h, which is 900 s, shown as "00:15:00h". Hours
        // are not wrapped at 24.
        long seconds = Math.round(metres / 1000.0 / speedKmh * 3600);
        return String.format(Locale.US, "%02d:%02d:%02dh", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
