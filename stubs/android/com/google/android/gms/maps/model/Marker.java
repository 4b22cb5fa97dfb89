// Stand-in for Google Maps' Marker (play-services-maps), which can't be used in this build: a marker
// placed by GoogleMap.addMarker. showInfoWindow is not called by the app; it is how a test (standing
// for the user's tap on the marker) opens the info window, whose click reaches the map's
// OnInfoWindowClickListener.
package com.google.android.gms.maps.model;

/**
 * Position, title and snippet can't change here, unlike the library's Marker with its setters.
 */
public class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** A marker on no map has no window to show; the GoogleMap that adds a marker overrides this. */
    public void showInfoWindow() {
    }
}
