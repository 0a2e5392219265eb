/*
 * Static strings shared between screens. Each starts as "0" until the first update, and
 * NavigatorActivity adds units to the speed and accuracy values when it shows them.
 */
package com.lanrivel.gpscompassnavigator.ui.navigator;

/**
 * Display texts of the trip figures, written by TripStats.updateStats in km or miles.
 */
public abstract class Labels {
    public static String accuracyText = "0", altitudeText = "0", maxAltitudeText = "0", minAltitudeText = "0",
            speedText = "0", maxSpeedText = "0", averageSpeedText = "0", pathDistanceText = "0", tripDistanceText = "0";
}
