// Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
// servers and cannot run here. Only the members that the app calls; it keeps what it is given.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> shown;
    private final List<LatLng> points;
    private final int color;
    private float width, zIndex;
    private List<PatternItem> pattern;

    public Polyline(PolylineOptions options, List<Polyline> shown) {
        this.shown = shown;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
    }

    public void setWidth(float width) { this.width = width; }

    public void setZIndex(float zIndex) { this.zIndex = zIndex; }

    public void setPattern(List<PatternItem> pattern) { this.pattern = pattern; }

    public void remove() { shown.remove(this); }
}
