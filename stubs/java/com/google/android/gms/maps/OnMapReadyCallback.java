// Stands in for Google Maps' OnMapReadyCallback: the map is drawn by Play services on a device, and the served versions are AndroidX-only.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
