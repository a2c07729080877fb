// Stands in for Google Maps' CameraUpdate: the map is drawn by Play services on a device, and the served versions are AndroidX-only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Where GoogleMap.moveCamera puts the camera.
 */
public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
