/*
 * Shows a route on a Google map as a polyline through a list of Location objects, with red S and F
 * markers on its first and last points. The constructor stores the map, density and list, builds
 * the paints and draws once; a null or empty list makes it return before any of that. Each rebuild
 * removes the previous line and the tracked markers before adding new ones. drawMarker records
 * every marker it adds so that the next rebuild can remove it.
 */
package map.overlay;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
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
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class RouteMarkers {

    /**
     * Elements are cast to Location when drawn, so any other type fails at that point.
     */
    public List locations = new ArrayList();
    private GoogleMap map;
    private Polyline polyline;
    private List pathPoints;
    private PolylineOptions polylineOptions;
    private Paint strokePaint;
    private Paint redPaint;
    private Paint bluePaint;
    private Paint textPaint;
    private Paint greyPaint;
    private float density = 1;
    private boolean drawn = false;
    private ArrayList markers = new ArrayList();
    private Context context;

    public RouteMarkers(GoogleMap map, List locs, float density, Context context) {
        // On a null or empty list, the map, context and paints stay null, density stays 1 and
        // nothing is drawn.
        if (locs == null)
            return;
        if (locs.size() == 0)
            return;

        this.map = map;
        this.density = density;
        this.context = context;
        this.locations = locs;
        initPaints();
        refresh();
    }

    private void initPaints() {
        bluePaint = new Paint();
        bluePaint.setColor(Color.BLUE);

        greyPaint = new Paint();
        greyPaint.setColor(Color.LTGRAY);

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
    }

    private void rebuildPolyline() {
        if (polyline != null) {
            polyline.remove();
        }

        // Each marker from the previous build is removed before the line is rebuilt.
        if (markers.size() > 0) {
            for (int i = 0; i < markers.size(); i++) {
                ((Marker) markers.get(i)).remove();
            }
        }

        pathPoints = new ArrayList();

        // Width scales with density, 17 px at density 1 and 34 px at density 2; z-index 31 keeps
        // the line under the markers at 50.
        polylineOptions = new PolylineOptions()
                .width(Math.round(17 * density))
                .color(Color.parseColor("#00AEEF"))
                .geodesic(true)
                .visible(true)
                .zIndex(31f);

        for (int i = 0; i < locations.size(); i++) {
            Location loc = (Location) locations.get(i);
            LatLng pos = new LatLng(loc.getLatitude(), loc.getLongitude());
            pathPoints.add(pos);
            polylineOptions.add(pos);
        }

        polyline = map.addPolyline(polylineOptions);

        // A single point gets a line but no markers. Start and finish go on the first and last
        // points, and the literals "Start" and "Finish" make drawMarker print S and F.
        if (pathPoints.size() > 1) {

            drawMarker(this.map, (LatLng) pathPoints.get(0), 0, "Start");
            drawMarker(this.map, (LatLng) pathPoints.get(pathPoints.size() - 1), 0, "Finish");
        }
    }

    private void refresh() {

        // Repeats the constructor's null and empty checks before rebuilding.
        if (this.locations == null || this.locations.size() == 0)
            return;

        rebuildPolyline();
    }

    public void drawMarker(GoogleMap map, LatLng position, int index, String label) {

        if (map == null) return;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap((int) (200.0f * density), (int) (200.0f * density), conf);
        Canvas canvas = new Canvas(bmp);

        // Non-zero indexes draw a blue circle labelled with the number; index 0 draws a red one
        // with F or S.
        String text = String.valueOf(index);
        if (index == 0) {
            canvas.drawCircle((int) (100f * density), (int) (100f * density), (int) (40f * density), redPaint);
            text = label == "Finish" ? "F" : "S";
        } else {
            canvas.drawCircle((int) (100f * density), (int) (100f * density), (int) (40f * density), bluePaint);
        }
        canvas.drawCircle((int) (100f * density), (int) (100f * density), (int) (40f * density), strokePaint);

        // Centres the text vertically: ascent is negative, so the baseline drops below the
        // bitmap's middle by half the glyph height.
        canvas.drawText(text, canvas.getWidth() / 2, (int) ((canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2)), textPaint);

        MarkerOptions options = new MarkerOptions().position(position)
                .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                .anchor(0.5f, 0.5f)
                .zIndex(50f)
                .title(label);

        Marker m = map.addMarker(options);
        markers.add(m);
    }
}
