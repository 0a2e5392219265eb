package map.overlay;

import app.navigation.NavigationFlags;

import com.google.android.gms.maps.model.Dash;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;

public class DashedSegmentDrawer {
    private static final PatternItem dotPattern = new Dot();

    private final static PatternItem dashPattern = new Dash(10);
    /**
     * One static list, dash then dot, is shared by every drawer.
     */
    private static final List patternList = Arrays.asList(dashPattern, dotPattern);
    private Polyline polyline = null;

    GoogleMap map;

    public DashedSegmentDrawer(final GoogleMap map) {
        this.map = map;
    }

    public void drawSegment(final LatLng from, final LatLng to) {

        // A null endpoint returns before the earlier polyline is touched, so that polyline stays
        // as it was.
        if (from == null || to == null) return;

        try {
            // remove() on the previous polyline runs before the mode and map checks, so it is reached
            // even when no new segment gets drawn.
            if (polyline != null) polyline.remove();

            if (NavigationFlags.mode == 0) return;
            if (this.map == null) return;

            PolylineOptions polylineOptions = new PolylineOptions()
                    .add(from, to)
                    .width(7f)
                    .color(Color.parseColor("#9999FF"))
                    .geodesic(true);

            polyline = this.map.addPolyline(polylineOptions);
            polyline.setZIndex(100f);

            // Only mode 2 adds the dash-dot pattern. Other non-zero modes draw a plain line.
            if (NavigationFlags.mode == 2) {
                polyline.setWidth(10f);
                polyline.setPattern(patternList);
            }
        } catch (Exception e) {
        }
    }
}
