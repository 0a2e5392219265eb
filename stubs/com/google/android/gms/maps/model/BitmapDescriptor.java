// Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
// servers and cannot run here. Only the members that the app calls; it keeps what it is given.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
