/*
 * Shows the user's live position and recorded track on a Google map. An arrow marker and an
 * accuracy circle follow every location fix, and while NavigationFlags.recording is set, each fix
 * appends the new points of the shared Path.path to a green polyline. Each time the running
 * distance passes a whole kilometre, or a whole mile under imperial settings, a numbered blue
 * marker is placed. The polyline options are created once and only grow, so each redraw removes
 * the old polyline and adds a new one holding every point so far. setPathPoints seeds the track
 * and sets lastPathSize, which later fixes use to skip points already drawn.
 */
package map.overlay;

import app.compass.SettingsPrefs;
import app.navigation.NavigationFlags;
import geo.GeoUtils;

import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.ui.navigator.Path;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;

import androidx.core.content.ContextCompat;

import java.util.List;

public class RouteTracker {

    private GoogleMap map;
    private Polyline polyline;
    private Circle accuracyCircle;
    private Marker userMarker;
    private PolylineOptions polylineOptions;
    private boolean followEnabled = false;
    public int currentIndex = 0;
    /**
     * How many Path.path entries the polyline already holds; an unchanged size makes
     * updateRouteOverlay do nothing.
     */
    private int lastPathSize = 0;
    private Context context;

    /* distance markers */
    private double accumulatedDistance = 0;
    /**
     * Number of distance markers placed so far; after incrementing, it is the number printed on
     * the next one.
     */
    private int distanceMarkerCount = 0;
    private Paint strokePaint;
    private Paint redPaint;
    private Paint bluePaint;
    private Paint textPaint;
    private float density;


    public RouteTracker(GoogleMap map, float density, Context context) {
        this.context = context;
        this.density = density;
        this.map = map;
        bluePaint = new Paint();
        bluePaint.setColor(Color.BLUE);

        redPaint = new Paint();
        redPaint.setColor(Color.RED);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize((int) (40.0f * density));
        textPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth((int) (4.0f * density));
        strokePaint.setStyle(Paint.Style.STROKE);

        createOverlays();
        createPolylineOptions();

    }

    private BitmapDescriptor loadIconDescriptor(Context context, int resId) {
        // Scales the drawable to a tenth of its intrinsic size times density: a 500 px icon at
        // density 2 becomes 100 px.
        double ratio = 0.1 * density;
        Drawable d = ContextCompat.getDrawable(context, resId);
        d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * ratio), (int) (d.getIntrinsicHeight() * ratio));
        Bitmap bitmap = Bitmap.createBitmap(
                (int) (d.getIntrinsicWidth() * ratio),
                (int) (d.getIntrinsicHeight() * ratio),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private void updateDistanceMarkers(int i, LatLng pos) {

        // Point 0 has no segment before it, so it adds no distance.
        if (i > 0) {
            // update distance info
            double distance = GeoUtils.distance(Path.path.get(i - 1), Path.path.get(i));

            if (!SettingsPrefs.imperialSys) {
                // A marker is placed when the whole-kilometre count rises: 950 accumulated plus a
                // 100 segment goes from 0 to 1 and draws marker 1 at pos. A segment that crosses
                // two boundaries still draws only one marker.
                if ((int) (accumulatedDistance / 1000d) < (int) ((accumulatedDistance + distance) / 1000d)) {
                    drawMarker(this.map, pos, ++distanceMarkerCount, "");
                }
            } else {
                // metres to miles
                if ((int) (accumulatedDistance * 0.621371192 / 1000d) < (int) ((accumulatedDistance + distance) * 0.621371192 / 1000d)) {
                    drawMarker(this.map, pos, ++distanceMarkerCount, "");
                }
            }

            // The total grows after the check, so the comparison uses the distance before this
            // segment.
            accumulatedDistance += distance;
        }

    }

    private void updateRouteOverlay() {

        List<Location> path;

        if ((path = Path.path) == null || path.size() == lastPathSize) return;

        // The old line is replaced by one built from all accumulated points. With lastPathSize 10
        // and 12 points, the loop below adds points 10 and 11; after a shrink to 6, it adds only
        // point 5.
        if (polyline != null) polyline.remove();

        // Every point added since the last redraw is appended; after the path was thinned, only
        // the newest one.
        for (int i = Math.min(lastPathSize, path.size() - 1); i < path.size(); i++) {
            Location loc = path.get(i);
            LatLng pos = new LatLng(loc.getLatitude(), loc.getLongitude());
            polylineOptions.add(pos);
            updateDistanceMarkers(i, pos);
        }
        lastPathSize = Path.path.size();

        polyline = this.map.addPolyline(polylineOptions);
    }

    private void createOverlays() {

        // Placed at 0,0 until the first fix; z-index 570 keeps the arrow above the accuracy circle
        // at 400 and above the route and markers at 50.
        userMarker = this.map.addMarker(new MarkerOptions()
                .position(new LatLng(0, 0))
                .anchor(.5f, .5f)
                .zIndex(570f)
                .icon(loadIconDescriptor(this.context, R.drawable.ic_arrow_small_up_50)));

        // Radius 0 until updateLocation sets it from the fix.
        accuracyCircle = this.map.addCircle(new CircleOptions()
                .center(new LatLng(0, 0))
                .radius(0)
                .strokeWidth(2f)
                .strokeColor(0xFF999999)
                .zIndex(400)
                .fillColor(0x110000FF));
    }

    private void createPolylineOptions() {
        polylineOptions = new PolylineOptions()
                .width(Math.round(17 * density))
                .color(Color.GREEN)
                .geodesic(true)
                .visible(true)
                .zIndex(50f);
    }

    private void moveUserMarker(final LatLng pos) {
        if (userMarker != null) userMarker.setPosition(pos);
    }

    public void drawMarker(GoogleMap map, LatLng position, int index, String label) {

        if (map == null) return;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap((int) (200.0f * density), (int) (200.0f * density), conf);
        Canvas canvas = new Canvas(bmp);

        String text = String.valueOf(index);
        if (index == 0) {
            canvas.drawCircle((int) (100f * density), (int) (100f * density), (int) (40f * density), redPaint);
            // setPathPoints passes "S", so its start marker shows S; distance markers pass an
            // empty label and a positive index, so they show their number on blue.
            text = label == "Finish" ? "F" : "S";
        } else {
            canvas.drawCircle((int) (100f * density), (int) (100f * density), (int) (40f * density), bluePaint);
        }
        canvas.drawCircle((int) (100f * density), (int) (100f * density), (int) (40f * density), strokePaint);

        canvas.drawText(text, canvas.getWidth() / 2, (int) ((canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2)), textPaint);

        MarkerOptions options = new MarkerOptions().position(position)
                .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                .anchor(0.5f, 0.5f)
                .zIndex(50f)
                .title(label);

        map.addMarker(options);
    }

    public void disableFollow() {
        followEnabled = false;
    }

    public void enableFollow() {
        followEnabled = true;
    }

    public void updateLocation(final Location location) {

        if (location == null) return;

        // Follow mode is reset from NavigationFlags.recording on every fix, so calls to
        // enableFollow and disableFollow last only until the next location.
        if (NavigationFlags.recording) enableFollow();
        else disableFollow();

        LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        moveUserMarker(currentLatLng);

        if (accuracyCircle != null) {
            // Location accuracy and circle radius are both in metres.
            accuracyCircle.setRadius(location.getAccuracy());
            accuracyCircle.setCenter(currentLatLng);
        }

        if (followEnabled) {
            updateRouteOverlay();
        }
    }

    public void setUserBearing(double bearing) {
        // Marker rotation is in degrees, clockwise around the centre anchor.
        if (userMarker != null) userMarker.setRotation((float) bearing);
    }

    /**
     * Every element must be a Location, or the cast fails. Distance totals and the marker counter
     * carry on from earlier calls. Later fixes append only points added after these.
     */
    public void setPathPoints(final List pathPoints) {

        // The new polyline below draws any earlier points still in polylineOptions plus these.
        if (this.polyline != null) this.polyline.remove();

        for (int i = 0; i < pathPoints.size(); i++) {
            LatLng pos = new LatLng(((Location) pathPoints.get(i)).getLatitude(), ((Location) pathPoints.get(i)).getLongitude());
            polylineOptions.add(pos);

            updateDistanceMarkers(i, pos);

            // The start marker is drawn only for the first point, and only when mode
            // is 0.
            if (NavigationFlags.mode != 0 || i != 0) continue;
            drawMarker(this.map, pos, 0, "S");
        }

        this.polyline = this.map.addPolyline(polylineOptions);
        // Seeding 5 points and then finding 7 in Path.path makes the next recording fix add points
        // 5 and 6.
        lastPathSize = pathPoints.size();

    }
}
