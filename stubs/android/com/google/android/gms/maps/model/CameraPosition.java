// Stand-in for Google Maps' CameraPosition (play-services-maps), which can't be used in this build:
// where the map looks. Not named by the app; GoogleMap.getCameraPosition (real API) gives it so a
// test can read what moveCamera set.
package com.google.android.gms.maps.model;

/**
 * Bearing and tilt are absent here; the library's CameraPosition also carries them.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
