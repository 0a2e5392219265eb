/*
 * Holds a process-wide list of track points parsed from a text string, optionally reversed, along
 * with a bearing value stored by other code and returned as is.
 */
package com.lanrivel.gpscompassnavigator.ui.navigator;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Track {
    public static List<Location> track = new ArrayList<>();
    public static double bearing;

    public static double bearingToNearestPointOnTrack()
    {
        return bearing;
    }

    public static void setNewTrack(String trackData, boolean reverse)
    {
        track.clear();
        try
        {
            // The -1 limit keeps a trailing empty item, and the loop stops before the last item.
            // So "1:2|3:4:5|" yields two points, the second with altitude 5. An item with fewer
            // than two terms still adds a point with default coordinates.
            List<String> items = Arrays.asList(trackData.split("\\|", -1));
            for (int i = 0; i < items.size() - 1; i++)
            {
                Location location = new Location("path_provider");
                List<String> terms = Arrays.asList(items.get(i).split(":"));
                if (terms.size() > 1)
                {
                    location.setLatitude(Double.valueOf(terms.get(0)));
                    location.setLongitude(Double.valueOf(terms.get(1)));
                    if (terms.size() == 3)
                        location.setAltitude(Double.valueOf(terms.get(2)));
                }
                track.add(location);
            }
            if (reverse)
                Collections.reverse(track);
        }
        catch (Exception e)
        {
            // A number that fails to parse stops the loop, keeping the points added so far and
            // skipping the reversal.
            Log.e("Exception", e.toString());
        }
    }
}
