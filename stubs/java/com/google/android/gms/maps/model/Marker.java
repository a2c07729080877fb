// Stands in for Google Maps' Marker: the map is drawn by Play services on a device, and the served versions are AndroidX-only.
package com.google.android.gms.maps.model;

/**
 * A marker on a GoogleMap; the map that adds it supplies showInfoWindow.
 */
public abstract class Marker {
    private final LatLng position;
    private final String title;

    protected Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public abstract void showInfoWindow();
}
