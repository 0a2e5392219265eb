/*
 * Tells whether the app runs as an instant app and caches the answer per application context under
 * a class-wide lock. When BuildCompat.isAtLeastO holds it asks PackageManager.isInstantApp;
 * otherwise the answer is whether the instant apps runtime class can be loaded. An application
 * context other than the cached one forces a fresh check.
 */
package app.pkg;

import app.platform.BuildCompat;

import android.content.Context;

public abstract class InstantAppDetector
{
    private static Context cachedAppContext;

    private static Boolean cachedInstantApp;

    public static synchronized boolean isInstantApp(final Context context)
    {
        final Context applicationContext = context.getApplicationContext();

        if(cachedAppContext != null && cachedInstantApp != null && cachedAppContext == applicationContext)
            return cachedInstantApp;

        cachedInstantApp = null;

        if(BuildCompat.isAtLeastO())
        {
            cachedInstantApp = (applicationContext.getPackageManager().isInstantApp());
        }
        else
        {
            try
            {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedInstantApp = true;
            }
            catch(ClassNotFoundException e)
            {
                cachedInstantApp = false;
            }
        }

        cachedAppContext = applicationContext;

        return cachedInstantApp;
    }
}
