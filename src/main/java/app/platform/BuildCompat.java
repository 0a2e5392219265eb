/*
 * Static checks of the running Android SDK level against Oreo (API 26) and KitKat (API 19), for
 * choosing version-dependent code paths.
 */
package app.platform;

import android.os.Build;

public abstract class BuildCompat
{
    public static boolean isAtLeastO()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastKitKat()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
