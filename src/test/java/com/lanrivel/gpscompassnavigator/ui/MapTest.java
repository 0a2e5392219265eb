/*
 * Tests the map screen as the navigator opens it: camera following, the toggles and their stored
 * settings, map types, recording and saving tracks, place search, the compass overlay, the drawn
 * overlays, and the result the screen returns. The map's markers, polylines, circles and style are
 * read from their private fields through AppTestCase.field. Fixes arrive through feedFix, the same
 * route every other test uses.
 */
package com.lanrivel.gpscompassnavigator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.lanrivel.gpscompassnavigator.AppTestCase;
import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.geoautocomplete.DelayAutoCompleteTextView;
import com.lanrivel.gpscompassnavigator.ui.map.CompassMap;
import com.lanrivel.gpscompassnavigator.ui.navigator.NavigatorActivity;
import com.lanrivel.gpscompassnavigator.ui.navigator.Path;
import com.lanrivel.gpscompassnavigator.ui.navigator.Track;
import com.lanrivel.gpscompassnavigator.ui.navigator.TripStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.compass.SettingsPrefs;
import app.navigation.NavigationFlags;
import places.PlaceAdapter;
import storage.TrackRepository;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestCase {

    /** The map screen as the navigator's Map button opens it, once the map is ready. */
    private static Map openMap(Intent navigatorIntent) {
        // A null intent starts the app the way the launcher does. Otherwise the navigator is
        // started with the given intent, for a chosen mode or destination.
        NavigatorActivity navigator = navigatorIntent == null ? (NavigatorActivity) startApp() : start(NavigatorActivity.class, navigatorIntent);
        navigator.findViewById(R.id.mapButton).performClick();
        Map map = startNext(navigator);
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    private static Intent toPoint(double latitude, double longitude) {
        // Asks the navigator for a fresh trip towards the given point; the coordinates are passed
        // as strings.
        return new Intent(RuntimeEnvironment.getApplication(), NavigatorActivity.class).putExtra("reset", true).putExtra("mode", 1)
                .putExtra("destLatitude", String.valueOf(latitude)).putExtra("destLongitude", String.valueOf(longitude));
    }

    private static GoogleMap googleMap(Map map) {
        return field(map, "googleMap");
    }

    private static List<Marker> markers(GoogleMap map) {
        return field(map, "markers");
    }

    private static List<LatLng> points(Polyline line) {
        return field(line, "points");
    }

    private static Location moving(double latitude, double longitude) {
        Location fix = fix(latitude, longitude);
        fix.setSpeed(2);
        return fix;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Marker marker(GoogleMap map, String title) {
        // Markers are matched by title. The kilometre markers carry an empty title, which is how
        // the tests find them.
        for (Marker marker : markers(map)) if (title.equals(field(marker, "title"))) return marker;
        return null;
    }

    @Test
    public void cameraFollowsTheFixesAtTheStoredZoom() {
        // A stored zoom of 12 must be used for the camera on the first fix.
        SettingsPrefs.prefs.edit().putFloat("mapZoom", 12).commit();
        Map map = openMap(null);
        feedFix(fix(52.52, 13.405));
        CameraPosition camera = googleMap(map).getCameraPosition();
        assertEquals(52.52, camera.target.latitude, 1e-9);
        assertEquals(12, camera.zoom, 0);
        // The map's built-in compass must stay off.
        assertFalse((Boolean) field(googleMap(map).getUiSettings(), "compassEnabled"));
        googleMap(map).moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(camera.target, 15, 0, 0)));
        // Pausing through the instrumentation writes the zoom the user left, 15, back into
        // mapZoom.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);
        assertEquals(15, SettingsPrefs.prefs.getFloat("mapZoom", 0), 0);
    }

    @Test
    public void autoCentreAndRotationTogglesAreStored() {
        Map map = openMap(null);
        feedFix(fix(52.52, 13.405));
        map.findViewById(R.id.autocenterButton).performClick();
        assertFalse(SettingsPrefs.prefs.getBoolean("mapAutocenter", true));
        // With auto-centre off, a second fix 0.01° further north must leave the camera where it
        // was.
        feedFix(fix(52.53, 13.405));
        assertEquals(52.52, googleMap(map).getCameraPosition().target.latitude, 1e-9);
        map.findViewById(R.id.mapRotateButton).performClick();
        assertTrue(SettingsPrefs.prefs.getBoolean("mapRotate", false));
    }

    @Test
    public void turningRotationOffSnapsTheTargetToTheZoomsPrecision() {
        Map map = openMap(null);
        // At zoom 16, switching rotation on and off rounds the target to four decimals (52.5212345
        // to 52.5212, 13.4056789 to 13.4057) and leaves a bearing of 0.01 rather than 0.
        googleMap(map).moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(52.5212345, 13.4056789), 16, 0, 0)));
        map.findViewById(R.id.mapRotateButton).performClick();
        map.findViewById(R.id.mapRotateButton).performClick();
        CameraPosition camera = googleMap(map).getCameraPosition();
        assertEquals(52.5212, camera.target.latitude, 0);
        assertEquals(13.4057, camera.target.longitude, 0);
        assertEquals(0.01, camera.bearing, 1e-6);
        // At zoom 7 the same point rounds to one decimal, 52.5.
        googleMap(map).moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(52.5212345, 13.4056789), 7, 0, 0)));
        map.findViewById(R.id.mapRotateButton).performClick();
        map.findViewById(R.id.mapRotateButton).performClick();
        assertEquals(52.5, googleMap(map).getCameraPosition().target.latitude, 0);
    }

    @Test
    public void mapTypeCyclesAndIsKeptWithTheNightStyle() {
        Map map = openMap(null);
        GoogleMap googleMap = googleMap(map);
        // A style is set on the map when it opens; its JSON is checked for containing geometry.
        assertTrue(((String) field(field(googleMap, "style"), "json")).contains("geometry"));
        String[] labels = {"Terrain", "Satellite", "Hybrid", "Normal"};
        // The GoogleMap type constants in step with the button labels: terrain 3, satellite 2,
        // hybrid 4, normal 1.
        int[] types = {3, 2, 4, 1};
        for (int i = 0; i < 4; i++) {
            map.findViewById(R.id.mapTypeButton).performClick();
            assertEquals(labels[i], text(map, R.id.mapTypeButton));
            assertEquals(types[i], googleMap.getMapType());
        }
        // A fifth click wraps back to terrain. That choice is stored as selectedMap, and a newly
        // opened map starts with it.
        map.findViewById(R.id.mapTypeButton).performClick();
        assertEquals(3, SettingsPrefs.prefs.getInt("selectedMap", 1));
        assertEquals(3, googleMap(openMap(null)).getMapType());
    }

    @Test
    public void recordTogglesRecordingAndInfoCyclesDistanceSpeedEta() {
        Map map = openMap(toPoint(52.53, 13.405));
        // A new trip towards a point starts with recording on, so the first click turns it off.
        assertTrue(NavigationFlags.recording);
        map.findViewById(R.id.recordButton).performClick();
        assertFalse(NavigationFlags.recording);
        assertEquals("Rec off", text(map, R.id.recordButton));
        Location fix = fix(52.52, 13.405);
        fix.setSpeed(5);
        feedFix(fix);
        // The 0.01° of latitude between fix and target is about 1.11 km, and 5 m/s is 18 km/h; the
        // third state shows dashes here.
        assertEquals("1.11 km", text(map, R.id.distanceButton));
        map.findViewById(R.id.distanceButton).performClick();
        assertEquals("18 km/h", text(map, R.id.distanceButton));
        map.findViewById(R.id.distanceButton).performClick();
        assertEquals("--:--:--h", text(map, R.id.distanceButton));
        map.findViewById(R.id.distanceButton).performClick();
        // A fourth click cycles back to distance.
        assertEquals("1.11 km", text(map, R.id.distanceButton));
    }

    @Test
    public void pickerFromAddNewHandsTheMapCentreBack() {
        AddNewActivity addNewPoint = start(AddNewActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddNewActivity.class));
        // Opened from AddNewActivity, the map is a point picker: recording is hidden and a
        // save-point button is shown.
        addNewPoint.findViewById(R.id.map).performClick();
        Map map = startNext(addNewPoint);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.INVISIBLE, map.findViewById(R.id.recordButton).getVisibility());
        assertEquals(android.view.View.VISIBLE, map.findViewById(R.id.saveNewPointButton).getVisibility());
        googleMap(map).moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(48.85837, 2.29448), 16, 0, 0)));
        // Saving hands the camera centre back to AddNewActivity as text extras with action
        // saveFromMap, and the picker closes.
        map.findViewById(R.id.saveNewPointButton).performClick();
        Intent addNew = shadowOf(map).getNextStartedActivity();
        assertEquals(AddNewActivity.class.getName(), addNew.getComponent().getClassName());
        assertEquals("saveFromMap", addNew.getStringExtra("action"));
        assertEquals("48.85837", addNew.getStringExtra("latitude"));
        assertTrue(map.isFinishing());
    }

    @Test
    public void saveTrackSavesTheRecordingOrSaysItIsEmpty() {
        Map map = openMap(null);
        // With nothing recorded, saving only shows a toast and keeps the map open.
        map.findViewById(R.id.saveTrackButton).performClick();
        assertEquals("Track is empty!", ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());
        map.findViewById(R.id.recordButton).performClick();
        // Eight fixes about 111 m apart make a recording worth saving. Saving it closes the map
        // and writes one row to the tracks table.
        for (int i = 0; i < 8; i++) feedFix(fix(52.52 + i * 0.001, 13.405));
        map.findViewById(R.id.saveTrackButton).performClick();
        assertTrue(map.isFinishing());
        TrackRepository.load(map);
        assertEquals(1, TrackRepository.allTracks.size());
    }

    @Test
    public void searchOffersPlacesByNameAndPickingOneMovesTheCamera() throws Exception {
        Address tower = new Address(Locale.US);
        tower.setFeatureName("Eiffel Tower");
        tower.setLatitude(48.85837);
        tower.setLongitude(2.29448);
        Address unnamed = new Address(Locale.US);
        unnamed.setLatitude(48.0);
        unnamed.setLongitude(2.0);
        Map map = openMap(null);
        map.findViewById(R.id.searchButton).performClick();
        DelayAutoCompleteTextView search = map.findViewById(R.id.searchAutoComplete);
        PlaceAdapter adapter = (PlaceAdapter) search.getAdapter();
        // The adapter's Geocoder is private, so reflection reaches it to give its shadow the two
        // addresses to return.
        java.lang.reflect.Field geocoder = PlaceAdapter.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(adapter)).setFromLocation(Arrays.asList(tower, unnamed));
        adapter.getFilter().filter("Eiffel");
        shadowOf(Looper.getMainLooper()).idle();
        // Both addresses are offered, named or not, and the tower keeps its feature name.
        assertEquals(2, adapter.getCount());
        assertEquals("Eiffel Tower", adapter.getItem(0).name());

        // A bare ListView holding the same adapter stands in for the dropdown passed to the click
        // listener.
        ListView suggestions = new ListView(map);
        suggestions.setAdapter(adapter);
        search.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        // Picking a named place drops a marker with its name and centres the camera on it at zoom
        // 16.
        assertNotNull(marker(googleMap(map), "Eiffel Tower"));
        assertEquals(48.85837, googleMap(map).getCameraPosition().target.latitude, 1e-9);
        assertEquals(16, googleMap(map).getCameraPosition().zoom, 0);
        // Picking the unnamed address shows a toast instead.
        search.getOnItemClickListener().onItemClick(suggestions, null, 1, 1);
        assertEquals("This place has no name", ShadowToast.getTextOfLatestToast());

        // With geocoding turned off, the same search must offer nothing.
        SettingsPrefs.geocoding = false;
        adapter.getFilter().filter("Eiffel");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void compassOverTheMapTurnsShowsTheAzimuthAndGrows() {
        Map map = openMap(null);
        CompassMap compass = map.findViewById(R.id.hands);
        feedFix(moving(52.52, 13.405));
        // Two moving fixes 0.002° apart eastwards give a heading of 90°. With the map fixed
        // north-up, the compass stays at 0 and the user marker turns to 90.
        feedFix(moving(52.52, 13.407));
        assertEquals("90°", field(compass, "azimuthText"));
        assertEquals(0, (float) field(compass, "compassRotation"), 0);
        Marker user = markers(googleMap(map)).get(0);
        assertEquals(90, (float) field(user, "rotation"), 1);
        // Once the map rotates, the turning moves to the compass (90) and the marker drops back to
        // 0.
        map.findViewById(R.id.mapRotateButton).performClick();
        feedFix(moving(52.52, 13.409));
        assertEquals(90, (float) field(compass, "compassRotation"), 1);
        assertEquals(0, (float) field(user, "rotation"), 0);

        int small = compass.getLayoutParams().width;
        // The compass button doubles the overlay's width and keeps that in bigCompassEnabled, so a
        // reopened map starts big.
        map.findViewById(R.id.compassButton).performClick();
        assertTrue(SettingsPrefs.prefs.getBoolean("bigCompassEnabled", false));
        assertEquals(2 * small, compass.getLayoutParams().width);
        CompassMap reopened = openMap(null).findViewById(R.id.hands);
        assertEquals(2 * small, reopened.getLayoutParams().width);
    }

    @Test
    public void overlaysShowTheUserThePathAndTheTarget() {
        Map map = openMap(toPoint(52.53, 13.405));
        GoogleMap googleMap = googleMap(map);
        assertNotNull(marker(googleMap, "Finish"));
        Location fix = fix(52.50, 13.405);
        // The accuracy circle's radius is the fix's accuracy, 12 m.
        fix.setAccuracy(12);
        feedFix(fix);
        Marker user = markers(googleMap).get(0);
        assertEquals(52.50, ((LatLng) field(user, "position")).latitude, 1e-9);
        assertEquals(12, (double) field(((List<?>) field(googleMap, "circles")).get(0), "radius"), 0);
        for (int i = 1; i <= 8; i++) feedFix(fix(52.50 + i * 0.002, 13.405));
        Polyline path = null, toTarget = null;
        for (Polyline line : (List<Polyline>) field(googleMap, "polylines")) {
            // The two lines are told apart by their colours. The path line must hold every point
            // in Path.path, and the second point of the target line is the destination.
            if ((int) field(line, "color") == 0xFF00FF00) path = line;
            if ((int) field(line, "color") == 0xFF9999FF) toTarget = line;
        }
        assertEquals(Path.path.size(), points(path).size());
        assertEquals(52.53, points(toTarget).get(1).latitude, 1e-5);
        // The fixes walk 0.016° north, about 1.8 km, so at least one kilometre marker exists.
        assertNotNull("a marker at the first whole km", marker(googleMap, ""));

        // A reopened map redraws the whole path from Path.path and places one kilometre marker per
        // whole km of TripStats.pathDistance, using integer division.
        GoogleMap reopened = googleMap(openMap(new Intent(RuntimeEnvironment.getApplication(), NavigatorActivity.class)));
        feedFix(fix(52.516, 13.405));
        for (Polyline line : (List<Polyline>) field(reopened, "polylines")) if ((int) field(line, "color") == 0xFF00FF00) path = line;
        assertEquals(Path.path.size(), points(path).size());
        int kmMarkers = 0;
        for (Marker marker : markers(reopened)) if ("".equals(field(marker, "title"))) kmMarkers++;
        assertEquals(TripStats.pathDistance / 1000, kmMarkers);
    }

    @Test
    public void pathLineTakesEveryNewPointAndKilometresCountTheirFractions() {
        // Points are put into Path.path before the map opens, so the first drawing must already
        // cover them.
        for (int i = 0; i < 93; i++) Path.path.add(fix(52.52 + i * 0.000098, 13.405));
        Map map = openMap(new Intent(RuntimeEnvironment.getApplication(), NavigatorActivity.class));
        assertNotNull("92 steps of 10.9 m pass 1 km", marker(googleMap(map), ""));

        NavigationFlags.recording = true;
        // Points added while recording, between two fixes, must all reach the line on the next
        // fix.
        for (int i = 1; i <= 3; i++) Path.path.add(fix(52.53 + i * 0.001, 13.405));
        feedFix(fix(52.534, 13.405));
        Polyline path = null;
        for (Polyline line : (List<Polyline>) field(googleMap(map), "polylines")) if ((int) field(line, "color") == 0xFF00FF00) path = line;
        assertEquals(Path.path.size(), points(path).size());
    }

    @Test
    public void aPausedMapTakesNoFixesUntilItResumes() {
        Map map = openMap(null);
        // Pause, resume, pause checks that a second pause also leaves the map taking no fixes; the
        // marker stays at latitude 0.
        controller(map).pause().resume().pause();
        feedFix(fix(52.52, 13.405));
        Marker user = markers(googleMap(map)).get(0);
        assertEquals(0, ((LatLng) field(user, "position")).latitude, 0);
        // After resuming, the next fix moves the marker.
        controller(map).resume();
        feedFix(fix(52.53, 13.405));
        assertEquals(52.53, ((LatLng) field(user, "position")).latitude, 1e-9);
    }

    @Test
    public void followedTrackIsDrawnWithStartAndFinish() {
        // Three points in Track's lat:lon:alt| text; mode 2 opens the navigator following that
        // track.
        Track.setNewTrack("52.52:13.405:30|52.53:13.405:35|52.54:13.405:40|", false);
        Map map = openMap(new Intent(RuntimeEnvironment.getApplication(), NavigatorActivity.class).putExtra("mode", 2));
        GoogleMap googleMap = googleMap(map);
        assertNotNull(marker(googleMap, "Start"));
        assertEquals(52.54, ((LatLng) field(marker(googleMap, "Finish"), "position")).latitude, 1e-9);
        boolean drawn = false;
        // A polyline holding exactly the three track points must be among the lines.
        for (Polyline line : (List<Polyline>) field(googleMap, "polylines")) drawn |= points(line).size() == 3;
        assertTrue(drawn);
    }

    @Test
    public void centreInfoShowsTheDistanceToTheMapCentreInCompassMode() {
        Map map = openMap(null);
        feedFix(fix(52.52, 13.405));
        // Moving the camera 0.0135° north of the fix puts the centre about 1.5 km away, shown with
        // one decimal.
        googleMap(map).moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(52.5335, 13.405), 16, 0, 0)));
        assertEquals("To map centre: 1.5km", text(map, R.id.centerInfo));
    }

    @Test
    public void backClosesTheMapWithOk() {
        Map map = openMap(null);
        // Back is sent through onKeyDown, and the map must finish with RESULT_OK.
        map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertTrue(map.isFinishing());
    }
}
