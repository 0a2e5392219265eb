/*
 * Base for the Robolectric tests. It resets the app's static trip state before each test and
 * tracks every screen it starts, so it can close them afterwards. It also offers helpers to follow
 * screen launches, feed GPS fixes, fake context menu items and read private fields. A test
 * typically calls startApp or start, then fix to build a timed location, and then feedFix to
 * deliver it through the location manager.
 */
package com.lanrivel.gpscompassnavigator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.lanrivel.gpscompassnavigator.ui.navigator.SplashActivity;
import com.lanrivel.gpscompassnavigator.ui.navigator.TripStats;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.compass.LocationState;
import app.compass.SettingsPrefs;
import app.navigation.NavigationCalculator;
import app.navigation.NavigationFlags;

/**
 * Starts screens as the app does and feeds them fixes. The app keeps its trip in static fields,
 * which outlive a test: each test starts from a new trip and closes the screens it opened.
 */
public abstract class AppTestCase {
    /**
     * Granted before each test so that screens and the service take the path where location is
     * allowed.
     */
    public static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION};
    /** 2026-01-01, for the magnetic model and the sun. */
    private static final long NOW = 1767225600000L;
    /**
     * Static so that closeScreens can reach every controller that start created during the current
     * test.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void newTrip() {
        NavigationFlags.mode = 0;
        NavigationFlags.recording = false;
        NavigationFlags.serviceStarted = false;
        TripStats.reset();
        NavigationCalculator.reset();
        // Clearing the shared last location keeps a fix from an earlier test from reaching a new
        // screen.
        LocationState.getInstance().setLocation(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        SettingsPrefs.load(RuntimeEnvironment.getApplication());
        // Marking the first run as done and the no-magnetometer notice as skipped keeps those
        // dialogs from covering the screen under test.
        SettingsPrefs.prefs.edit().putBoolean("firstTime", false).putString("skipMessageNoMagnetometer", "checked").commit();
    }

    @After
    public void closeScreens() {
        // Runs each screen through pause, stop and destroy, the order Android uses when closing a
        // screen.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        started.clear();
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The controller of a screen that start opened, to send it to the back or to rotate it. */
    public static ActivityController<?> controller(Activity screen) {
        for (ActivityController<?> controller : started) if (controller.get() == screen) return controller;
        throw new IllegalArgumentException(screen.toString());
    }

    /** Starts the launcher activity and follows it to the screen it opens. */
    public static Activity startApp() {
        // The splash is built directly, not through start, so closeScreens never closes it.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return startNext(splash);
    }

    /** Starts the screen that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from) {
        // getNextStartedActivity also removes the intent from the queue, so a second call sees the
        // launch after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return start((Class<T>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the service that a screen started, if any, and feeds the fix through the GPS. */
    public static void feedFix(Location fix) {
        Application application = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(application).getNextStartedService();
        // Only the first queued service start is run here, and the service is built fresh on each
        // call that finds one.
        if (service != null) Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        shadowOf((LocationManager) application.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix, and whatever it posts, before the
        // caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A menu item of the context menu opened on the given row. */
    public static RoboMenuItem contextItem(int itemId, int position) {
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Only the position is filled in, so the handler under test can read the row from
                // getMenuInfo; the view is left null and the id zero.
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    /** The field of that name, for what a screen keeps to itself. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        // Walks up the class chain so that fields declared in a superclass are found; the first
        // class declaring the name wins.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A GPS fix five seconds after the last one (the service asks for one each two seconds). */
    public static Location fix(double latitude, double longitude) {
        // Advancing the clock first puts each fix's elapsed time at least five seconds past the
        // previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        // Wall time is the fixed NOW plus the emulated uptime, so both clocks in the fix advance
        // together.
        fix.setTime(NOW + SystemClock.elapsedRealtime());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }
}
