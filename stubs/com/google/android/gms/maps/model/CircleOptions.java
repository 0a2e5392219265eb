// Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
// servers and cannot run here. Only the members that the app calls; it keeps what it is given.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    float strokeWidth = 10, zIndex;
    int strokeColor = 0xff000000, fillColor;

    public CircleOptions center(LatLng center) { this.center = center; return this; }

    public CircleOptions radius(double radius) { this.radius = radius; return this; }

    public CircleOptions strokeWidth(float width) { strokeWidth = width; return this; }

    public CircleOptions strokeColor(int color) { strokeColor = color; return this; }

    public CircleOptions fillColor(int color) { fillColor = color; return this; }

    public CircleOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
}
