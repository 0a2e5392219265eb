/*
 * Exercises the saved-tracks flow: recording a path and confirming it into TrackRepository, then
 * listing saved tracks with their length. It also covers filtering, following a track into the
 * navigator, and the row context menu. TrackRepository keeps every entry in allTracks and the
 * filtered ones in tracks. Tests therefore save entries first, then open TracksActivity and idle
 * the main looper so the list is filled before any row is read. Each entry pairs a bar-separated
 * info string of name, date and description with a length in metres. It also holds a points
 * string, which Track.setNewTrack turns back into locations.
 */
package com.lanrivel.gpscompassnavigator.ui.points;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrivel.gpscompassnavigator.AppTestCase;
import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.ui.navigator.NavigatorActivity;
import com.lanrivel.gpscompassnavigator.ui.navigator.Path;
import com.lanrivel.gpscompassnavigator.ui.navigator.Track;
import com.lanrivel.gpscompassnavigator.ui.navigator.TripStats;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.compass.SettingsPrefs;
import app.event.ConfirmEvent;
import app.navigation.NavigationFlags;
import storage.TrackRepository;

@RunWith(RobolectricTestRunner.class)
public class TracksTest extends AppTestCase {
    /**
     * Three points 0.01 degree apart, climbing from 30 to 40 m; every entry, the last included,
     * ends with a bar.
     */
    private static final String WALK = "52.52:13.405:30.0|52.53:13.405:35.0|52.54:13.405:40.0|";

    private static TracksActivity tracks() {
        TracksActivity activity = start(TracksActivity.class, new Intent(RuntimeEnvironment.getApplication(), TracksActivity.class));
        // Runs the work the activity posted to the main looper, so the list fragment has its rows
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static TracksListFragment fragment(TracksActivity activity) {
        return (TracksListFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    private static String dateText(TracksActivity activity, int position) {
        // Builds a fresh row each time, with no recycled view, so fields from one row cannot carry
        // into the next.
        View row = fragment(activity).getAdapter().getView(position, null, new ListView(activity));
        return ((TextView) row.findViewById(R.id.track_date)).getText().toString();
    }

    @Test
    public void confirmSavesTheRecordedPathAsATrack() {
        startApp();
        NavigationFlags.recording = true;
        // Eight fixes about 111 m apart, fed in while recording is on, make up the path to be
        // saved.
        for (int i = 0; i < 8; i++) feedFix(fix(52.52 + i * 0.001, 13.405));
        // ConfirmEvent goes through the default EventBus. The repository is then reloaded, so the
        // asserts see what was stored and not only what is in memory.
        EventBus.getDefault().post(new ConfirmEvent());
        TrackRepository.load(RuntimeEnvironment.getApplication());
        assertEquals(1, TrackRepository.allTracks.size());
        TrackRepository.TrackEntry saved = TrackRepository.allTracks.get(0);
        assertTrue(saved.info.startsWith("Track|"));
        assertEquals(TripStats.pathDistance, saved.distance);
        assertTrue(saved.distance > 0);
        // Parsing the saved points must give back as many points as the path had, with the same
        // latitudes.
        Track.setNewTrack(saved.points, false);
        assertEquals(Path.path.size(), Track.track.size());
        assertEquals(Path.path.get(1).getLatitude(), Track.track.get(1).getLatitude(), 1e-9);
    }

    @Test
    public void listShowsTheLengthInKilometresOrMilesAndFilters() {
        TrackRepository.save(RuntimeEnvironment.getApplication(), "Morning|2026/01/01 08:00h", 12345, WALK);
        TrackRepository.save(RuntimeEnvironment.getApplication(), "Evening|2026/01/01 18:00h", 1000000, WALK);
        TracksActivity activity = tracks();
        // 12345 m shows as 12.34km after the date; the 1000000 entry is expected to show its date
        // with no length at all.
        assertEquals("2026/01/01 08:00h [ 12.34km ]", dateText(activity, 0));
        assertEquals("2026/01/01 18:00h", dateText(activity, 1));
        ((EditText) activity.findViewById(R.id.filter)).setText("EVEN");
        assertEquals(1, fragment(activity).getAdapter().getCount());
        assertTrue(TrackRepository.tracks.get(0).info.startsWith("Evening"));

        SettingsPrefs.prefs.edit().putBoolean("imperialSys", true).commit();
        // With imperialSys set, a newly opened list shows 12345 m as 7.67mi (12345 / 1609.34).
        assertEquals("2026/01/01 08:00h [ 7.67mi ]", dateText(tracks(), 0));
    }

    @Test
    public void aRecycledRowShowsOnlyTheFieldsOfItsTrack() {
        TrackRepository.save(RuntimeEnvironment.getApplication(), "Walk", 2200, WALK);
        TrackRepository.save(RuntimeEnvironment.getApplication(), "Ride|2026/01/02 08:00h|Lake", 1000000, WALK);
        TracksActivity activity = tracks();
        // Row 1 is built first, so it holds Ride's description, Lake; the same view is then reused
        // for row 0.
        View row = fragment(activity).getAdapter().getView(1, null, new ListView(activity));
        assertEquals("Lake", ((TextView) row.findViewById(R.id.track_desc)).getText().toString());
        fragment(activity).getAdapter().getView(0, row, new ListView(activity));
        // Walk's info has no date or description, so the date view starts with the length bracket
        // and the old description must be cleared. 2200 m shows as 2.2km, with no trailing zero.
        assertEquals(" [ 2.2km ]", ((TextView) row.findViewById(R.id.track_date)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.track_desc)).getText().toString());
    }

    @Test
    public void followingATrackOpensTheNavigatorAlongIt() {
        TrackRepository.save(RuntimeEnvironment.getApplication(), "Walk|2026/01/01 08:00h", 2200, WALK);
        TracksActivity activity = tracks();
        ((EditText) activity.findViewById(R.id.filter)).setText("walk");
        // A click on the first filtered row must start NavigatorActivity with mode 2, and starting
        // that intent loads the three walk points as the track.
        fragment(activity).getListView().performItemClick(null, 0, 0);
        Intent follow = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigatorActivity.class.getName(), follow.getComponent().getClassName());
        assertEquals(2, follow.getIntExtra("mode", 0));
        start(NavigatorActivity.class, follow);
        assertEquals(3, Track.track.size());
        assertEquals(52.54, Track.track.get(2).getLatitude(), 1e-9);
        assertEquals(2, NavigationFlags.mode);

        // Two more tracks are saved while the list is in the background. On restart the list is
        // expected to reload and keep the walk filter, matching Walk and Evening walk but not
        // Ride.
        TrackRepository.save(RuntimeEnvironment.getApplication(), "Evening walk|2026/01/01 18:00h", 900, WALK);
        TrackRepository.save(RuntimeEnvironment.getApplication(), "Ride|2026/01/02 08:00h", 9000, WALK);
        controller(activity).pause().stop().restart().resume();
        assertEquals("saved since, filtered", 2, fragment(activity).getAdapter().getCount());
    }

    @Test
    public void contextMenuFollowsReversedOrDeletes() {
        TrackRepository.save(RuntimeEnvironment.getApplication(), "Walk|2026/01/01 08:00h", 2200, WALK);
        TrackRepository.save(RuntimeEnvironment.getApplication(), "Ride|2026/01/02 08:00h", 9000, WALK);
        TracksActivity activity = tracks();
        // contextItem(1, 0) is expected to follow the track backwards. The track must start at the
        // walk's last point, 52.54, and end at its first altitude, 30 m, with mode 2 in the
        // intent.
        activity.onContextItemSelected(contextItem(1, 0));
        assertEquals(52.54, Track.track.get(0).getLatitude(), 1e-9);
        assertEquals(30.0, Track.track.get(2).getAltitude(), 1e-9);
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("mode", 0));

        // contextItem(2, 0) is expected to delete the first entry from both the list and storage,
        // leaving only Ride.
        activity.onContextItemSelected(contextItem(2, 0));
        assertEquals(1, fragment(activity).getAdapter().getCount());
        TrackRepository.load(activity);
        assertEquals(1, TrackRepository.allTracks.size());
        assertTrue(TrackRepository.allTracks.get(0).info.startsWith("Ride"));
    }

    @Test
    public void setNewTrackReadsPointsUpToTheLastSeparator() {
        // '1:2' gives longitude 2 and '3:4:5' gives altitude 5; the lone '6' is expected to give a
        // point at latitude 0, so every bar-closed entry makes a point.
        Track.setNewTrack("1:2|3:4:5|6|7:8:9|", false);
        assertEquals(4, Track.track.size());
        assertEquals(2.0, Track.track.get(0).getLongitude(), 0);
        assertEquals(5.0, Track.track.get(1).getAltitude(), 0);
        assertEquals(0.0, Track.track.get(2).getLatitude(), 0);
        // With true, the test expects only one point, at latitude 1, so nothing from the
        // unreadable x entry onward is kept.
        Track.setNewTrack("1:2|x:4|5:6|", true);
        assertEquals(1, Track.track.size());
        assertEquals(1.0, Track.track.get(0).getLatitude(), 0);
    }
}
