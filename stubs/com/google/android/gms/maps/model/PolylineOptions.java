// Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
// servers and cannot run here. Only the members that the app calls; it keeps what it is given.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width = 10, zIndex;
    int color = 0xff000000;
    boolean geodesic, visible = true;

    public PolylineOptions add(LatLng... points) { this.points.addAll(Arrays.asList(points)); return this; }

    public PolylineOptions width(float width) { this.width = width; return this; }

    public PolylineOptions color(int color) { this.color = color; return this; }

    public PolylineOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }

    public PolylineOptions visible(boolean visible) { this.visible = visible; return this; }

    public PolylineOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
}
