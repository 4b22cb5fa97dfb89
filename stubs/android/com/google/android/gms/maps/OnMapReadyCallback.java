// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps), which can't be used in this build:
// told by SupportMapFragment.getMapAsync when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
