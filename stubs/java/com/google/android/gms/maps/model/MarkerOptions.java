// Stands in for Google Maps' MarkerOptions: the map is drawn by Play services on a device, and the served versions are AndroidX-only.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String text) {
        title = text;
        return this;
    }
}
