// Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
// servers and cannot run here. Only the members that the app calls; it keeps what it is given.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled = true, zoomControlsEnabled, mapToolbarEnabled = true;

    /**
     * Flags are only stored; the real UiSettings shows or hides the matching controls.
     */
    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }
}
