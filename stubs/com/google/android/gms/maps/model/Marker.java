// Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
// servers and cannot run here. Only the members that the app calls; it keeps what it is given.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> shown;
    private LatLng position;
    private float rotation;
    private final String title;
    private final BitmapDescriptor icon;
    private final float zIndex;

    public Marker(MarkerOptions options, List<Marker> shown) {
        this.shown = shown;
        position = options.position;
        title = options.title;
        icon = options.icon;
        zIndex = options.zIndex;
    }

    public void setPosition(LatLng position) { this.position = position; }

    public void setRotation(float rotation) { this.rotation = rotation; }

    public void remove() { shown.remove(this); }
}
