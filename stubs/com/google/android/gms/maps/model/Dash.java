// Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
// servers and cannot run here. Only the members that the app calls; it keeps what it is given.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    /**
     * Private here; the real Dash exposes length as a public field.
     */
    private final float length;

    public Dash(float length) {
        this.length = length;
    }
}
