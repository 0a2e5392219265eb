// Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
// servers and cannot run here. Only the members that the app calls; it keeps what it is given.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;
import java.util.Scanner;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) throws Resources.NotFoundException {
        try (InputStream in = context.getResources().openRawResource(resourceId); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new MapStyleOptions(scanner.useDelimiter("\\A").next());
        } catch (java.io.IOException e) {
            throw new Resources.NotFoundException(e.toString());
        }
    }
}
