/*
 * Robolectric tests of NavigatorActivity, driven by fixes fed through AppTestCase, by intents that
 * pick a destination or track mode, and by direct calls into orientation, coordinate formatting,
 * compass drawing and navigation updates. Results are read from the screen's text views and from
 * static state shared across the app: TripStats, Path.path, NavigationFlags,
 * NavigationCalculator.previousLocation, SettingsPrefs and VoiceAlerts. Several tests set these
 * statics before acting, so each value must be in place before the fix or call that reads it.
 */
package com.lanrivel.gpscompassnavigator.ui.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import com.lanrivel.gpscompassnavigator.AppTestCase;
import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.ui.HelpActivity;
import com.lanrivel.gpscompassnavigator.ui.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.compass.SettingsPrefs;
import app.navigation.NavigationCalculator;
import app.navigation.NavigationFlags;
import app.navigation.VoiceAlerts;
import storage.TrackRepository;

@RunWith(RobolectricTestRunner.class)
public class NavigatorActivityTest extends AppTestCase {

    private static String text(NavigatorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Mode 1 with reset and a string destination. String.valueOf(52.53) yields "52.53", which the
     * map test expects back unchanged.
     */
    private static NavigatorActivity startTo(double latitude, double longitude) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigatorActivity.class)
                .putExtra("reset", true).putExtra("mode", 1)
                .putExtra("destLatitude", String.valueOf(latitude)).putExtra("destLongitude", String.valueOf(longitude));
        return start(NavigatorActivity.class, intent);
    }

    @Test
    public void launcherOpensTheCompassAndAFixShowsItsCoordinates() {
        // firstTime is set to true so the launcher opens HelpActivity and clears the flag.
        // startDate is nulled so its later value proves that the launcher started a trip.
        SettingsPrefs.prefs.edit().putBoolean("firstTime", true).commit();
        TripStats.startDate = null;
        NavigatorActivity activity = (NavigatorActivity) startApp();
        assertNotNull("the launcher starts a trip", TripStats.startDate);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SettingsPrefs.prefs.getBoolean("firstTime", true));
        feedFix(fix(52.52, 13.405));
        assertEquals(0, NavigationFlags.mode);
        // Each coordinate is shown to five decimals. In mode 0 there is no target, so the target
        // text stays empty.
        assertEquals("52.52000, 13.40500", text(activity, R.id.coordinatesText));
        assertEquals("Accuracy: 5 m", text(activity, R.id.accuracyText));
        assertEquals("", text(activity, R.id.targetText));
    }

    @Test
    public void pointModeShowsTheShrinkingDistanceAndStartsRecording() {
        NavigatorActivity activity = startTo(52.53, 13.405);
        assertEquals(1, NavigationFlags.mode);
        assertTrue(NavigationFlags.recording);
        feedFix(fix(52.52, 13.405));
        // Worked number: the target is 0.01° of latitude north, about 1.11 km at bearing 0. After
        // moving 0.005°, about 0.56 km remains, and the 556 m walked between the two fixes is
        // added to tripDistance.
        assertEquals("1.11 km  0°", text(activity, R.id.targetText));
        feedFix(fix(52.525, 13.405));
        assertEquals("0.56 km  0°", text(activity, R.id.targetText));
        assertEquals(556, TripStats.tripDistance);
    }

    @Test
    public void anotherScreenOrARotationKeepsTheFixesComingAndTheTripAsItWas() {
        // residentMode is switched off first, so this checks the case where the screen leaves the
        // foreground and comes back under that setting.
        SettingsPrefs.prefs.edit().putBoolean("residentMode", false).commit();
        NavigatorActivity activity = startTo(52.53, 13.405);
        for (int i = 0; i < 6; i++) feedFix(fix(52.52 + i * 0.001, 13.405));
        int points = Path.path.size();
        double last = Path.path.get(points - 1).getLatitude();
        // A full background and foreground cycle must neither add nor drop path points, and a fix
        // fed afterwards must still update the coordinates text.
        controller(activity).pause().stop().restart().resume();
        assertEquals(points, Path.path.size());
        assertEquals(last, Path.path.get(points - 1).getLatitude(), 0);
        feedFix(fix(52.527, 13.405));
        assertEquals("52.52700, 13.40500", text(activity, R.id.coordinatesText));

        points = Path.path.size();
        last = Path.path.get(points - 1).getLatitude();
        // startTimeText is set to a marker, so a recreate that restarted the trip would overwrite
        // it and fail the last check.
        TripStats.startTimeText = "08:00:00";
        controller(activity).recreate();
        assertEquals(points, Path.path.size());
        assertEquals(last, Path.path.get(points - 1).getLatitude(), 0);
        assertEquals("the trip goes on", "08:00:00", TripStats.startTimeText);
    }

    @Test
    public void arrivalIsShownAndOffersToSaveTheWalkAsATrack() {
        startTo(52.53, 13.405);
        // Eleven fixes step from 52.52 to 52.53 in 0.001° steps, so the last one lands on the
        // target and must set arrived.
        for (int i = 0; i <= 10; i++) feedFix(fix(52.52 + i * 0.001, 13.405));
        assertTrue(TripStats.arrived);
        assertEquals("Target reached", ShadowToast.getTextOfLatestToast());
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the positive click posted to the main thread before the track store
        // is reloaded.
        shadowOf(Looper.getMainLooper()).idle();
        TrackRepository.load(RuntimeEnvironment.getApplication());
        assertEquals(1, TrackRepository.allTracks.size());
    }

    @Test
    public void trackModeSnapsToTheFollowedTrack() {
        // The track string holds '|'-separated entries of colon-separated values whose first two
        // are latitude and longitude. Mode 2 follows this track.
        Track.setNewTrack("52.520:13.405:30|52.521:13.405:31|52.530:13.405:40|", false);
        NavigatorActivity activity = start(NavigatorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NavigatorActivity.class).putExtra("mode", 2));
        feedFix(fix(52.5201, 13.4051));
        // A fix just past the first point must snap previousLocation to the second track point at
        // 52.521.
        assertEquals(52.521, NavigationCalculator.previousLocation.getLatitude(), 1e-9);
        assertTrue(text(activity, R.id.targetText).startsWith("1.21 km"));
        // 52.52995 is 0.00005° short of the end, about 5.6 m, which shows as 0.01 km.
        feedFix(fix(52.52995, 13.405));
        assertTrue("5 m before the end", text(activity, R.id.targetText).startsWith("0.01 km"));
    }

    @Test
    public void headingTurnsTheCompassWithTheDeclinationWhenCorrected() {
        NavigatorActivity activity = startTo(52.53, 13.405);
        TripStats.declination = 4;
        // Worked number: a heading of 90 plus a declination of 4 shows 94°. With
        // declinationCorrection off, the raw 90° is shown.
        activity.onOrientationChanged(90, new float[3]);
        assertEquals("94°", text(activity, R.id.azimuthText));
        SettingsPrefs.declinationCorrection = false;
        activity.onOrientationChanged(90, new float[3]);
        assertEquals("90°", text(activity, R.id.azimuthText));
    }

    @Test
    public void aFixSetsTheDeclinationFromTheFieldOrTheManualSetting() {
        startTo(52.53, 13.405);
        feedFix(fix(52.52, 13.405));
        // The first fix derives the declination from location, expected near 5° within 2°. load is
        // called so the manual −7.5 reaches SettingsPrefs before the next fix, which must use it
        // exactly.
        assertEquals(5.0, TripStats.declination, 2.0);
        SettingsPrefs.prefs.edit().putBoolean("overrideDeclination", true).putString("manualDeclination", "-7.5").commit();
        SettingsPrefs.load(RuntimeEnvironment.getApplication());
        feedFix(fix(52.521, 13.405));
        assertEquals(-7.5, TripStats.declination, 0);
    }

    @Test
    public void recordingFillsThePathAndTheRecordButtonTogglesIt() {
        NavigatorActivity activity = (NavigatorActivity) startApp();
        activity.findViewById(R.id.recordButton).performClick();
        // Eight fixes 0.001° apart only need to yield at least 4 path points, since not every fix
        // has to be recorded.
        assertEquals("Rec on", text(activity, R.id.recordButton));
        for (int i = 0; i < 8; i++) feedFix(fix(52.52 + i * 0.001, 13.405));
        assertTrue(Path.path.size() >= 4);
        int recorded = Path.path.size();
        // After the button toggles recording off, a further fix must leave the path size
        // unchanged.
        activity.findViewById(R.id.recordButton).performClick();
        feedFix(fix(52.53, 13.405));
        assertFalse(NavigationFlags.recording);
        assertEquals(recorded, Path.path.size());
    }

    @Test
    public void coordinatesShowInDegreesMinutesSecondsOrUtm() {
        // Worked numbers: 0.52° × 60 = 31.2′, giving 31′ and 0.2 × 60 = 12.00″. A negative value
        // takes the second hemisphere letter. 45.9999999 rounds its seconds up to 60, which carry
        // into 46°00′00.00″.
        assertEquals("52°31'12.00\"N", NavigatorActivity.toDms(52.52, 'N', 'S'));
        assertEquals("13°24'18.00\"W", NavigatorActivity.toDms(-13.405, 'E', 'W'));
        assertEquals("46°00'00.00\"N", NavigatorActivity.toDms(45.9999999, 'N', 'S'));
        NavigatorActivity activity = (NavigatorActivity) startApp();
        SettingsPrefs.mgrsCoordinates = true;
        feedFix(fix(52.52, 13.405));
        // UTM zone 33 spans 12°E to 18°E, so 13.405°E at 52.52°N falls in 33N.
        assertEquals("UTM 33N 391779E 5820072N", text(activity, R.id.coordinatesText));
    }

    @Test
    public void reloadedCompassBitmapsAreScaledOnTheNextDraw() {
        CompassView compass = ((NavigatorActivity) startApp()).findViewById(R.id.compass);
        // centerX is half the canvas width: 300 gives 150. After the bitmaps are recycled and
        // reloaded, a 200 canvas must give 100, so the sizing is redone on that draw.
        compass.onDraw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        assertEquals(150, compass.centerX);
        compass.recycleBitmaps();
        compass.initBitmaps();
        compass.onDraw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertEquals(100, compass.centerX);
    }

    @Test
    public void theSunPathArcFollowsItsSetting() {
        NavigatorActivity activity = (NavigatorActivity) startApp();
        CompassView compass = activity.findViewById(R.id.compass);
        SettingsPrefs.showSunPath = true;
        feedFix(fix(52.52, 13.405));
        // showArc on the compass view must follow showSunPath as read at each fix.
        assertTrue(field(compass, "showArc"));
        SettingsPrefs.showSunPath = false;
        feedFix(fix(52.521, 13.405));
        assertFalse(field(compass, "showArc"));
    }

    @Test
    public void distancesAreSpokenInTenthsOfAKilometre() {
        NavigatorActivity activity = (NavigatorActivity) startApp();
        // ttsReady is forced on so speech reaches the shadowed engine. The first call at
        // pathDistance 900 and the second at 1100 cross the 1 km mark. With tripDistance 1580, the
        // last utterance must match the text below, where 1580 m appears rounded to tenths as 1.6.
        VoiceAlerts.ttsReady = true;
        Location here = fix(52.52, 13.405);
        TripStats.pathDistance = 900;
        NavigationCalculator.updateNavigation(here, null, new ArrayList<>(), 0, activity);
        TripStats.pathDistance = 1100;
        TripStats.tripDistance = 1580;
        NavigationCalculator.updateNavigation(here, null, new ArrayList<>(), 0, activity);
        // ttsReady is reset before asserting because it is static and would otherwise stay on for
        // later tests.
        VoiceAlerts.ttsReady = false;
        assertEquals("1 kilometre remaining 1.6 kilometres", shadowOf(VoiceAlerts.tts).getLastSpokenText());
    }

    @Test
    public void mapButtonOpensTheMapOnTheTarget() {
        NavigatorActivity activity = startTo(52.53, 13.405);
        activity.findViewById(R.id.mapButton).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Map.class.getName(), map.getComponent().getClassName());
        // The destination string from the starting intent is passed to the map unchanged. The
        // statistics button must then open StatisticsActivity.
        assertEquals("52.53", map.getStringExtra("destLatitude"));
        activity.findViewById(R.id.statisticsButton).performClick();
        assertEquals(StatisticsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
