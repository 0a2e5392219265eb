/*
 * Keeps a process-wide list of location fixes as the travelled path. fillPath drops inaccurate
 * near-still fixes and the first few accepted ones, smooths the last stored point toward each new
 * fix, and appends fixes that are far enough from it. It thins the list when it grows large.
 */
package com.lanrivel.gpscompassnavigator.ui.navigator;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import geo.GeoUtils;

public class Path {
    public static List<Location> path = new ArrayList<>();

    /////////////////variables
    private static int warmUpCountDown = 3;

    //for moving path
    public static void fillPath(Location location) {
        // A fix is rejected when its accuracy is worse than 70 and its speed is under 1.5 km/h;
        // for example, 0.3 m/s is 1.08 km/h.
        if (location != null)
            if ((location.getAccuracy() > 70) && ((location.getSpeed() * 3.6) < 1.5))
                return;
        if (location != null)
            try {
                // This counter is private and is never reset here, so only the first three fixes
                // that pass the filter in the process are dropped.
                if (warmUpCountDown > 0) {
                    warmUpCountDown--;
                    return;
                }
                // With at least three points, the last one becomes 0.3 × previous + 0.4 × last +
                // 0.3 × new: for latitudes 10, 11 and 14 it moves to 11.6.
                if (path.size() > 2) {
                    Location l2 = path.get(path.size() - 1);
                    l2.setLatitude(
                            path.get(path.size() - 2).getLatitude() * 0.3 +
                                    path.get(path.size() - 1).getLatitude() * 0.4 +
                                    location.getLatitude() * 0.3);
                    l2.setLongitude(
                            path.get(path.size() - 2).getLongitude() * 0.3 +
                                    path.get(path.size() - 1).getLongitude() * 0.4 +
                                    location.getLongitude() * 0.3);
                    path.set(path.size() - 1, l2);
                }
                int minDistanceNeed = 100;
                // An empty list takes the fix as its first point. The distance check below then
                // measures it against itself, so it isn't added twice while the minimum is zero or
                // more.
                if (path.size() == 0)
                    path.add(location);
                // GPS fixes use TripStats.minPathDistance as the minimum spacing. Other providers use
                // 100.
                if (location.getProvider().equals("gps"))
                    minDistanceNeed = TripStats.minPathDistance;
                if (GeoUtils.distance(path.get(path.size() - 1), location) > minDistanceNeed) {
                    // At 6000 points, the minimum spacing doubles and every point at an even index
                    // is removed, from the end so the indices stay put, before adding. Any exception drops the fix silently.
                    if (path.size() < 6000)
                        path.add(location);
                    else {
                        TripStats.minPathDistance *= 2;
                        for (int i = path.size() - 1; i >= 0; i--)
                            if (i % 2 == 0)
                                path.remove(i);
                        path.add(location);
                    }
                }
            } catch (Exception e) {
            }
    }
}
