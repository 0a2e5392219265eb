// Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
// servers and cannot run here. Only the members that the app calls; it keeps what it is given.
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng center;
    private double radius;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    /**
     * Only stores the value; the real circle redraws.
     */
    public void setCenter(LatLng center) { this.center = center; }

    public void setRadius(double radius) { this.radius = radius; }
}
