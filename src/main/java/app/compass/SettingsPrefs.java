/*
 * Loads user settings from the app's default SharedPreferences into public static fields that any
 * code can read directly. load must run before the fields are used. Until then booleans read
 * false, strings and prefs are null and mapZoom is zero, whatever the defaults inside load say.
 * Each key absent from storage takes the default given in its get call, so a fresh install gets
 * values such as declinationCorrection true, theme "BlueTheme" and mapZoom 16.
 */
package app.compass;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class SettingsPrefs {

    public static boolean declinationCorrection, imperialSys, carMode, dmsCoordinates, soundFx, speakOn, speakDirection, speakDistance, overrideDeclination, mgrsCoordinates, showSunAndMoon, bigAzimuth, residentMode, mapAutocenter, mapRotate, geocoding, disableMagneticAlert, showSunPath, bigCompassEnabled, autoRecord, firstTime, showBackgroundLocationAlert;
    public static String language, manualDeclination, theme, skipLanguage;
    public static float mapZoom;
    /**
     * Kept after load, giving other code the same default preferences instance to read or edit.
     */
    public static SharedPreferences prefs;

    /**
     * Calling it again re-reads every key and overwrites all fields, replacing any in-memory
     * changes not written to prefs.
     */
    public static void load(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        declinationCorrection = prefs.getBoolean("declinationCorrection", true);
        imperialSys = prefs.getBoolean("imperialSys", false);
        carMode = prefs.getBoolean("carMode", false);
        dmsCoordinates = prefs.getBoolean("dmsCoordinates", false);
        soundFx = prefs.getBoolean("soundFx", true);
        speakOn = prefs.getBoolean("speakOn", true);
        speakDirection = prefs.getBoolean("speakDirection", true);
        speakDistance = prefs.getBoolean("speakDistance", true);
        overrideDeclination = prefs.getBoolean("overrideDeclination", false);
        mgrsCoordinates = prefs.getBoolean("mgrsCoordinates", false);
        showSunAndMoon = prefs.getBoolean("showSunAndMoon", true);
        bigAzimuth = prefs.getBoolean("bigAzimuth", false);
        residentMode = prefs.getBoolean("residentMode", true);
        geocoding = prefs.getBoolean("geocoding", true);
        disableMagneticAlert = prefs.getBoolean("disableMagneticAlert", false);
        autoRecord= prefs.getBoolean("autoRecord", true);
        mapAutocenter = prefs.getBoolean("mapAutocenter", true);
        mapRotate = prefs.getBoolean("mapRotate", false);
        // Falls back to 16 only when the key is missing; a value stored under this key with a
        // non-float type makes getFloat throw ClassCastException.
        mapZoom = prefs.getFloat("mapZoom", 16);
        language = prefs.getString("language", "auto");
        // Empty string marks that no manual declination has been stored.
        manualDeclination = prefs.getString("manualDeclination", "");
        skipLanguage = prefs.getString("skipLanguage", "NOT checked");
        theme= prefs.getString("theme", "BlueTheme");
        showSunPath = prefs.getBoolean("showSunPath", false);
        bigCompassEnabled = prefs.getBoolean("bigCompassEnabled", false);
        firstTime = prefs.getBoolean("firstTime", true);
        showBackgroundLocationAlert = prefs.getBoolean("showBackgroundLocationAlert", true);
    }

}
