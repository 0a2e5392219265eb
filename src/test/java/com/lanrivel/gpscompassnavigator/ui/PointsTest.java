/*
 * Robolectric tests that drive AddNewActivity through its fields and save button, then check what
 * lands in LocationStore and how ListActivity's PointListFragment shows, filters, navigates to and
 * deletes saved points. The helpers start the add screen with an extra-carrying intent, type text,
 * click save and return the ListActivity that the save starts. Results are read from the static
 * LocationStore.points and allPoints lists and from SettingsPrefs.prefs, so a value written by one
 * step is seen by every screen opened after it.
 */
package com.lanrivel.gpscompassnavigator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrivel.gpscompassnavigator.AppTestCase;
import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.ui.navigator.NavigatorActivity;
import com.lanrivel.gpscompassnavigator.ui.points.ListActivity;
import com.lanrivel.gpscompassnavigator.ui.points.PointListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.compass.SettingsPrefs;
import storage.LocationStore;

@RunWith(RobolectricTestRunner.class)
public class PointsTest extends AppTestCase {

    /**
     * setClass replaces only the component, so any extras the caller put on the intent (action,
     * latitude, longitude in the map-picker test) still reach AddNewActivity.
     */
    private static AddNewActivity addNew(Intent intent) {
        return start(AddNewActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), AddNewActivity.class));
    }

    /**
     * Sets the text directly without key events, so validation sees exactly the given string,
     * including an empty one.
     */
    private static void type(AddNewActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The name is typed after any coordinates the caller already entered. startNext expects the
     * save to have started ListActivity, so this helper fits only inputs that pass validation.
     */
    private static ListActivity savePoint(AddNewActivity activity, String name) {
        type(activity, R.id.locationName, name);
        activity.findViewById(R.id.save).performClick();
        return startNext(activity);
    }

    /**
     * Idling the main looper first runs any fragment transaction queued during creation, so the
     * fragment can be found by R.id.content.
     */
    private static PointListFragment fragment(ListActivity list) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PointListFragment) list.getFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void savesThePointOfTheCurrentFixAndListsIt() {
        AddNewActivity activity = addNew(new Intent());
        // 52.5200049 is expected to show as "52.52": at five decimals it is 52.52000, and the
        // field is asserted without the trailing zeros.
        feedFix(fix(52.5200049, 13.405));
        assertEquals("52.52", ((EditText) activity.findViewById(R.id.latitude)).getText().toString());
        assertEquals("Accuracy: 5m)", ((TextView) activity.findViewById(R.id.acuracy)).getText().toString());
        ListActivity list = savePoint(activity, "Gate");
        assertEquals(1, LocationStore.points.size());
        // info holds the name followed by '|' and further fields, so only the prefix is checked.
        assertTrue(LocationStore.points.get(0).info.startsWith("Gate|"));
        assertEquals("52.52", LocationStore.points.get(0).latitude);
        // The row is built straight from the adapter with a throwaway ListView parent, which
        // avoids any layout pass. The date cell is only required to end in "h".
        View row = fragment(list).getAdapter().getView(0, null, new ListView(list));
        assertEquals("Gate", ((TextView) row.findViewById(R.id.point_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.point_date)).getText().toString().endsWith("h"));
    }

    @Test
    public void aPoorFixShowsTheWarning() {
        AddNewActivity activity = addNew(new Intent());
        Location poor = fix(52.52, 13.405);
        // Raising the accuracy radius to 45 m must make the warning view visible.
        poor.setAccuracy(45);
        feedFix(poor);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.warning).getVisibility());
    }

    @Test
    public void savesTypedCoordinatesProjectedByAzimuthAndDistance() {
        AddNewActivity activity = addNew(new Intent());
        // The edit button switches to typed coordinates. No fix is fed here, so the saved point
        // depends only on the four typed fields.
        activity.findViewById(R.id.edit).performClick();
        type(activity, R.id.latitude, "52.52");
        type(activity, R.id.longitude, "13.405");
        type(activity, R.id.azimuth, "90");
        // With imperialSys off the distance is in kilometres, so "1" means a target 1000 m due
        // east (azimuth 90).
        type(activity, R.id.distance, "1");
        savePoint(activity, "East");
        Location saved = new Location("");
        saved.setLatitude(Double.parseDouble(LocationStore.points.get(0).latitude));
        saved.setLongitude(Double.parseDouble(LocationStore.points.get(0).longitude));
        Location origin = new Location("");
        origin.setLatitude(52.52);
        origin.setLongitude(13.405);
        // Android's own distanceTo and bearingTo check the projection, with 5 m and 0.5°
        // tolerances for the gap between the two distance models.
        assertEquals(1000, origin.distanceTo(saved), 5);
        assertEquals(90, origin.bearingTo(saved), 0.5);
    }

    @Test
    public void milesAreTurnedIntoKilometresBeforeTheProjectionDueNorth() {
        // commit writes synchronously, so the activity created next already reads imperialSys as
        // true.
        SettingsPrefs.prefs.edit().putBoolean("imperialSys", true).commit();
        AddNewActivity activity = addNew(new Intent());
        activity.findViewById(R.id.edit).performClick();
        type(activity, R.id.latitude, "0");
        type(activity, R.id.longitude, "10");
        type(activity, R.id.azimuth, "0");
        type(activity, R.id.distance, "1");
        savePoint(activity, "North");
        // Worked number: 1 mile is 1.609344 km, and moving due north on a 6371 km sphere changes
        // latitude by d/R radians, so 1.609344 / 6371 × 180 / π ≈ 0.014473° from a start of 0.
        assertEquals(1.609344 / 6371 * 180 / Math.PI, Double.parseDouble(LocationStore.points.get(0).latitude), 1e-6);
    }

    @Test
    public void refusesEachInvalidInputAndStoresNothing() {
        // Each row is name, latitude, longitude, azimuth, distance and the expected toast. Each
        // row breaks one rule and leaves the rest valid, so the toast shows which check refused
        // it. The messages are matched character for character.
        String[][] cases = {
                {"", "52.52", "13.405", "0", "0", "Location name cannot be empty!"},
                {"A", "", "13.405", "0", "0", "Latitude ot longitude cannot be empty!"},
                {"A", "52.52", "13.405", "361", "0", "Azimuth value should be between 0 and 360 degrees!"},
                {"A", "52.52", "13.405", "0", "-1", "Distance cannot be negative number!"},
                {"A", "north", "13.405", "0", "0", "Latitude is not a number!"},
                {"A", "52.52", "east", "0", "0", "Longitude is not a number!"}};
        for (String[] input : cases) {
            AddNewActivity activity = addNew(new Intent());
            activity.findViewById(R.id.edit).performClick();
            type(activity, R.id.latitude, input[1]);
            type(activity, R.id.longitude, input[2]);
            type(activity, R.id.azimuth, input[3]);
            type(activity, R.id.distance, input[4]);
            type(activity, R.id.locationName, input[0]);
            // Save is clicked directly rather than through savePoint, because a refused save
            // starts no next activity.
            activity.findViewById(R.id.save).performClick();
            assertEquals(input[5], ShadowToast.getTextOfLatestToast());
        }
        // Reloading from storage proves that nothing was persisted, not merely that the in-memory
        // list stayed empty.
        LocationStore.load(RuntimeEnvironment.getApplication());
        assertEquals(0, LocationStore.allPoints.size());
    }

    @Test
    public void mapPickerReturnsTheMapCentreToSave() {
        AddNewActivity activity = addNew(new Intent());
        feedFix(fix(52.52, 13.405));
        activity.findViewById(R.id.map).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("compass", picker.getStringExtra("action"));
        assertTrue(picker.getBooleanExtra("getFromMap", false));
        // This intent stands in for the picker's reply: the coordinates arrive as strings under
        // action saveFromMap. A fix is fed afterwards, and the fields must still hold the map
        // centre.
        AddNewActivity fromMap = addNew(new Intent().putExtra("action", "saveFromMap")
                .putExtra("latitude", "48.8583701").putExtra("longitude", "2.2944813"));
        feedFix(fix(52.52, 13.405));
        // 48.8583701 is shown at five decimals as 48.85837. The longitude 2.2944813 is likewise
        // saved as 2.29448.
        assertEquals("48.85837", ((EditText) fromMap.findViewById(R.id.latitude)).getText().toString());
        savePoint(fromMap, "Tower");
        assertEquals("2.29448", LocationStore.points.get(0).longitude);
    }

    @Test
    public void quotesInTheNameAreKept() {
        AddNewActivity activity = addNew(new Intent());
        // escapeSql doubles a single quote and returns quote-free text unchanged. The saved info
        // below still carries one quote, so the doubling does not reach the stored name.
        assertEquals("it''s", activity.escapeSql("it's"));
        assertEquals("plain", activity.escapeSql("plain"));
        feedFix(fix(52.52, 13.405));
        savePoint(activity, "Joe's hut");
        assertTrue(LocationStore.points.get(0).info.startsWith("Joe's hut|"));
    }

    @Test
    public void computeDestinationWrapsAtTheDateLine() {
        AddNewActivity activity = addNew(new Intent());
        Location origin = new Location("");
        origin.setLatitude(10);
        origin.setLongitude(179.99);
        // Worked number: 111.195 km / 6371 km ≈ 0.017453 rad ≈ 1.0000°, and at 10° latitude this
        // is divided by cos 10° ≈ 0.98481, giving ≈ 1.01543° of longitude. Then 179.99 + 1.01543 =
        // 181.00543, which wraps to −178.99457.
        Location east = activity.computeDestination(origin, 90, 111.195f);
        assertEquals(-178.9946, east.getLongitude(), 1e-3);
    }

    @Test
    public void listFiltersNavigatesAndDeletes() {
        // All three points are saved at the same fix. The filter "gate" must match Gate and
        // Gatehouse regardless of case, leaving 2 rows.
        for (String name : new String[]{"Gate", "Lake", "Gatehouse"}) {
            AddNewActivity activity = addNew(new Intent());
            feedFix(fix(52.52, 13.405));
            savePoint(activity, name);
        }
        ListActivity list = start(ListActivity.class, new Intent(RuntimeEnvironment.getApplication(), ListActivity.class));
        PointListFragment fragment = fragment(list);
        ((EditText) list.findViewById(R.id.filter)).setText("gate");
        assertEquals(2, fragment.getAdapter().getCount());

        ListView listView = fragment.getListView();
        // Position 1 refers to the filtered list. The started intent must open NavigatorActivity
        // in mode 1, with reset set and the point's latitude passed as a string.
        listView.performItemClick(null, 1, 0);
        Intent navigate = shadowOf(list).getNextStartedActivity();
        assertEquals(NavigatorActivity.class.getName(), navigate.getComponent().getClassName());
        assertEquals(1, navigate.getIntExtra("mode", 0));
        assertTrue(navigate.getBooleanExtra("reset", false));
        assertEquals("52.52", navigate.getStringExtra("destLatitude"));

        // The info of points entry 0 is captured before the delete. The checks below require that
        // exact entry to be gone from storage after reload, while the other two of the three saved
        // points remain.
        String deleted = LocationStore.points.get(0).info;
        list.onContextItemSelected(contextItem(1, 0));
        assertEquals(1, fragment.getAdapter().getCount());
        LocationStore.load(list);
        assertEquals(2, LocationStore.allPoints.size());
        assertTrue(LocationStore.allPoints.stream().noneMatch(p -> p.info.equals(deleted)));
    }
}
