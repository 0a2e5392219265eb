// Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
// servers and cannot run here. Only the members that the app calls; it keeps what it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    /** With no screen to measure, the visible region is the camera target itself. */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(map.getCameraPosition().target, map.getCameraPosition().target));
    }
}
