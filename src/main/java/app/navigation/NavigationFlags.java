package app.navigation;

import android.app.NotificationManager;

/**
 * mode is 0 for the compass, 1 on the way to a point and 2 along a track, where announceDirection
 * keeps a spoken turn from becoming a swing.
 */
public abstract class NavigationFlags
{
    public static boolean serviceStarted = false;
    public static NotificationManager notificationManager;
    public static int mode = 0;
    public static boolean recording;
}
