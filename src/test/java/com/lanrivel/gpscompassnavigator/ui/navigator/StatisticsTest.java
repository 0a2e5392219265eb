/*
 * Drives the trip statistics screen and the TripStats figures under Robolectric. Each test fills
 * the static Path.path, Track.track, TripStats and NavigationFlags state, starts an activity, and
 * then reads its text views and chart lines. The walk() helper records four fixes through
 * TripStats.updateStats, so every screen test starts from the same 3.34 km climb. Because all of
 * this state is static, each test sets what it needs first. The recreation test wipes that state
 * by hand, so only the saved Bundle can bring it back. The last two tests call
 * TripStats.updateStats and GeoUtils.formatEta directly and check the rounding and pace the screen
 * shows.
 */
package com.lanrivel.gpscompassnavigator.ui.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanrivel.gpscompassnavigator.AppTestCase;
import com.lanrivel.gpscompassnavigator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import app.compass.SettingsPrefs;
import app.navigation.NavigationFlags;
import geo.GeoUtils;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.view.LineChartView;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends AppTestCase {

    /**
     * Every fix sits on the same meridian, so legs between these points run due north and their
     * length depends only on the latitude step: 0.01 degree is about 1112 m.
     */
    private static Location point(double latitude, float speed, double altitude, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(13.405);
        location.setSpeed(speed);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        return location;
    }

    /** A walk of three 1.1 km legs at 5 m/s, up from 30 m to 60 m. */
    private static void walk() {
        // The trip start is set ten minutes (600000 ms) back, so the elapsed-time figures have a
        // nonzero time to divide by.
        TripStats.startDate = new Date(System.currentTimeMillis() - 600_000);
        for (int i = 0; i < 4; i++) {
            // Latitudes 52.52 to 52.55 and altitudes 30, 40, 50 and 60 m give three legs of about
            // 1112 m, 3336 m in all. Each fix goes into Path.path before updateStats sees it,
            // because the pace test below shows pathDistance following what Path.path holds.
            Path.path.add(point(52.52 + i * 0.01, 5, 30 + i * 10, 5));
            TripStats.updateStats(Path.path.get(i));
        }
    }

    private static StatisticsActivity statistics() {
        return start(StatisticsActivity.class, new Intent(RuntimeEnvironment.getApplication(), StatisticsActivity.class));
    }

    private static String text(StatisticsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the plotted lines of one chart view; the asserts below index into these lists by
     * line and by value.
     */
    private static List<Line> lines(StatisticsActivity activity, int chart) {
        return ((LineChartView) activity.findViewById(chart)).getLineChartData().getLines();
    }

    @Test
    public void showsTheRecordedTripInKilometres() {
        walk();
        StatisticsActivity activity = statistics();
        // 3336 m shows as 3.34km; with no track followed, trip_distance reads N/A.
        assertEquals("3.34km", text(activity, R.id.path_distance));
        assertEquals("N/A", text(activity, R.id.trip_distance));
        // 5 m/s is 18 km/h; altitude shows the last fix, 60 m, and the maximum and minimum come
        // from the four fixes.
        assertEquals("18.0km/h", text(activity, R.id.speed));
        assertEquals("60m", text(activity, R.id.altitude));
        assertEquals("60m", text(activity, R.id.max_altitude));
        assertEquals("30m", text(activity, R.id.min_altitude));
        List<Line> speed = lines(activity, R.id.speed_chart);
        // Four fixes give three chart values: the first is expected at 18 km/h and the third at
        // the full 3.34 km, so each value sits at the distance reached at the end of a leg.
        assertEquals(3, speed.get(0).getValues().size());
        assertEquals(18f, speed.get(0).getValues().get(0).getY(), 1e-3);
        assertEquals(3.34f, speed.get(0).getValues().get(2).getX(), 0.01);
        assertEquals(60f, lines(activity, R.id.altitude_chart).get(0).getValues().get(2).getY(), 0);

        // A fifth fix goes straight into Path.path and skips updateStats. After one second of
        // looper time the open screen must show a fourth chart value, so the chart is expected to
        // refresh on its own from the path.
        Path.path.add(point(52.56, 5, 70, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, lines(activity, R.id.speed_chart).get(0).getValues().size());

        // After a pause and resume, the window must still carry FLAG_KEEP_SCREEN_ON.
        controller(activity).pause().resume();
        assertTrue("screen kept on", (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void showsMilesFeetAndTheFollowedTrack() {
        // The flag is committed first and load is called next, so SettingsPrefs has imperial units
        // before the screen starts.
        SettingsPrefs.prefs.edit().putBoolean("imperialSys", true).commit();
        SettingsPrefs.load(RuntimeEnvironment.getApplication());
        // Track points are written as latitude:longitude:altitude entries, each closed by a bar.
        Track.setNewTrack("52.52:13.405:30|52.53:13.405:35|52.54:13.405:40|", false);
        // Mode 2 is the value the tracks list passes when a track is followed; a tripDistance of
        // 1609 m shows as 1.0mi.
        NavigationFlags.mode = 2;
        TripStats.tripDistance = 1609;
        walk();
        StatisticsActivity activity = statistics();
        // Imperial conversions: 3336 m / 1609.34 = 2.07 mi, 18 km/h = 11.18 mi/h shown as 11.2,
        // and 60 m = 196.85 ft shown as 197ft.
        assertEquals("2.07mi", text(activity, R.id.path_distance));
        assertEquals("1.0mi", text(activity, R.id.trip_distance));
        assertEquals("11.2mi/h", text(activity, R.id.speed));
        assertEquals("197ft", text(activity, R.id.altitude));
        assertEquals(11.18f, lines(activity, R.id.speed_chart).get(0).getValues().get(0).getY(), 0.01);
        assertEquals(2.07f, lines(activity, R.id.speed_chart).get(0).getValues().get(2).getX(), 0.01);
        List<Line> altitude = lines(activity, R.id.altitude_chart);
        assertEquals(2, altitude.size());
        assertEquals(131.23f, altitude.get(0).getValues().get(1).getY(), 0.01);
        assertEquals(1.38f, altitude.get(0).getValues().get(1).getX(), 0.01);
        assertEquals(196.85f, altitude.get(1).getValues().get(2).getY(), 0.01);
        assertEquals(2.07f, altitude.get(1).getValues().get(2).getX(), 0.01);
    }

    @Test
    public void resetStartsANewTripAndBackCloses() {
        walk();
        StatisticsActivity activity = statistics();
        // Reset is expected to empty Path.path and zero the stored maximum and ETA text, not just
        // clear the labels.
        activity.findViewById(R.id.reset_button).performClick();
        assertEquals(0, Path.path.size());
        assertEquals(0, TripStats.maxAltitude);
        assertEquals("N/A", TripStats.etaText);
        // The back key is handed to onKeyDown directly and must finish the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedNavigatorRestoresThePathTrackAndFigures() {
        walk();
        Track.setNewTrack("52.52:13.405:30|52.53:13.405:35|", false);
        TripStats.tripDistance = 1234;
        TripStats.declination = 4.5;
        NavigationFlags.recording = true;
        // setup runs create, start and resume, so the first navigator sees the walk, the track and
        // the flags before its state is saved.
        ActivityController<NavigatorActivity> first = Robolectric.buildActivity(NavigatorActivity.class).setup();
        Bundle saved = new Bundle();
        first.saveInstanceState(saved).pause().stop().destroy();

        // The figures walk() computed are kept aside, then every static the navigator restores is
        // cleared. The asserts below can pass only if the second activity reads these values back
        // from the Bundle.
        int pathDistance = TripStats.pathDistance;
        double maxSpeed = TripStats.maxSpeed;
        Path.path = new java.util.ArrayList<>();
        Track.track = new java.util.ArrayList<>();
        TripStats.tripDistance = 0;
        TripStats.pathDistance = 0;
        TripStats.maxSpeed = 0;
        TripStats.declination = 0;
        NavigationFlags.recording = false;
        // setup(saved) hands the Bundle to the new activity's creation and state restore.
        Robolectric.buildActivity(NavigatorActivity.class).setup(saved).pause().stop().destroy();

        assertEquals(4, Path.path.size());
        // Point 1 of the walk is at 52.53 and 40 m, so both latitude and altitude must survive the
        // round trip.
        assertEquals(52.53, Path.path.get(1).getLatitude(), 1e-9);
        assertEquals(40, Path.path.get(1).getAltitude(), 1e-9);
        assertEquals(2, Track.track.size());
        assertEquals(1234, TripStats.tripDistance);
        assertEquals(pathDistance, TripStats.pathDistance);
        assertEquals(maxSpeed, TripStats.maxSpeed, 0);
        assertEquals(4.5, TripStats.declination, 0);
        assertTrue(NavigationFlags.recording);
        // Even with a track restored, a trip that is recording must not be marked arrived.
        assertFalse("not arrived while recording", TripStats.arrived);
    }

    @Test
    public void updateStatsKeepsExtremesOfGoodFixesAndThePace() {
        // These fixes go to updateStats without being added to Path.path, so pathDistance stays
        // untouched until the two points added below.
        TripStats.startDate = new Date(System.currentTimeMillis() - 600_000);
        // 2.54 m/s is 9.144 km/h, kept as a maximum speed of 9.1.
        TripStats.updateStats(point(52.52, 2.54f, 120, 5));
        // The 300 m fix with 50 m accuracy must leave the altitude maximum at 120. The -20 m fix
        // with 5 m accuracy must leave the current altitude at 0.
        TripStats.updateStats(point(52.52, 1, 300, 50));
        TripStats.updateStats(point(52.52, 1, -20, 5));
        assertEquals(120, TripStats.maxAltitude);
        assertEquals(0, TripStats.altitude);
        assertEquals(9.1, TripStats.maxSpeed, 0);
        // Only now does Path.path hold two points 0.01 degree apart, which give a pathDistance of
        // 1112 m.
        Path.path.add(point(52.52, 1, 0, 5));
        Path.path.add(point(52.53, 1, 0, 5));
        TripStats.updateStats(point(52.53, 1, 0, 5));
        assertEquals(1112, TripStats.pathDistance);
        // 1112 m in 600 s is 6.67 km/h, shown as 6.7. 60 / 6.7 = 8.955 min, which is 8 min 57 s
        // per km, so the pace comes from the rounded speed. The raw 539.6 s per km would give
        // 08:59 instead.
        assertEquals(6.7, TripStats.averageSpeed, 0);
        assertEquals("08:57", TripStats.pacePerKmText);
    }

    @Test
    public void etaIsTheDistanceOverTheSpeed() {
        // Distance is in metres and speed in km/h: 9 km at 6 km/h is 1.5 h, and 100 m at 10 km/h
        // is 36 s. A zero speed gives dashes instead of a time.
        assertEquals("01:30:00h", GeoUtils.formatEta(9000, 6));
        assertEquals("00:00:36h", GeoUtils.formatEta(100, 10));
        assertEquals("--:--:--h", GeoUtils.formatEta(9000, 0));
    }
}
