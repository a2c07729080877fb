// Stands in for Google Maps' SupportMapFragment: the map is drawn by Play services on a device, and the served versions are AndroidX-only.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support fragment that shows a plain map-coloured view and holds one GoogleMap.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap googleMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A blank view in the map's background colour stands in for the map; no tiles, markers or
        // info windows are ever drawn on it.
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFE5E3DF);
        return view;
    }

    /** Hands the map to the callback on the main thread, as Play services does once the map is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (googleMap == null) {
                    googleMap = new GoogleMap(getContext().getApplicationContext());
                }
                callback.onMapReady(googleMap);
            }
        });
    }
}
