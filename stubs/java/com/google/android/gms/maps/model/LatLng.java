// Stands in for Google Maps' LatLng: the map is drawn by Play services on a device, and the served versions are AndroidX-only.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Stored unchanged, whereas the Maps library clamps latitude and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
