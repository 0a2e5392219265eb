/*
 * Application class that, before any other setup, switches the base context to the language saved
 * in preferences, installs MultiDex, and lazily builds one shared analytics tracker from the
 * global tracker configuration.
 */
package com.lanrivel.gpscompassnavigator;

import androidx.multidex.MultiDex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanrivel.gpscompassnavigator.ui.base.LocaleHelper;

import analytics.AnalyticsClient;
import analytics.AnalyticsTracker;

public class AnalyticsApplication extends Application {

    private AnalyticsTracker tracker;

    /**
     * Synchronized so that concurrent first calls create only one tracker; later calls return the
     * cached instance.
     */
    synchronized public AnalyticsTracker getTracker() {
        if (tracker == null) {
            AnalyticsClient analytics = AnalyticsClient.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);


        }
        return tracker;
    }

    @Override
    protected void attachBaseContext(final Context base) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(base);

        final String language = pref.getString("language", "auto");

        // The default "auto" keeps the system locale; any other stored code wraps the base context
        // through LocaleHelper.
        if (!language.equals("auto"))
            super.attachBaseContext(LocaleHelper.wrapContext(base, language));
        else
            super.attachBaseContext(base);

        // Failures are only printed, so startup continues.
        try {
            MultiDex.install(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

}
