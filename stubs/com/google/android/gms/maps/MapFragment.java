// Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
// servers and cannot run here. Only the members that the app calls; it keeps what it is given.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns a plain tinted view; the real MapFragment draws the map here.
        View view = new View(getActivity());
        view.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xD0));
        return view;
    }

    /** Calls back on the main thread, as the real map does once it is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map == null) map = new GoogleMap();
            callback.onMapReady(map);
        });
    }
}
