package app.navigation;

import android.app.NotificationManager;

/**
 * notificationLevel 2 makes announceDirection keep a spoken turn from becoming a swing.
 */
public abstract class NavigationFlags
{
    public static boolean notificationsEnabled = false;
    public static NotificationManager notificationManager;
    public static int notificationLevel = 0;
    public static boolean vibrateEnabled;
}
