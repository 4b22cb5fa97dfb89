// Stand-in for Google Maps' Polyline (play-services-maps), which can't be used in this build: a line
// drawn by GoogleMap.addPolyline. The app calls remove(); getPoints/getWidth/getColor (real API, not
// called by the app) let a test read the route that was drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Points, width and colour are fixed here; the library's Polyline also has setters for them.
 */
public class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    /** A line on no map has nothing to leave; the GoogleMap that adds a line overrides this. */
    public void remove() {
    }
}
