// Stand-in for akexorcist's Google Direction Library (model.Leg), which can't be had here: one leg of a
// route, as the points to draw it through.
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Leg {
    private final ArrayList<LatLng> directionPoint;

    public Leg(ArrayList<LatLng> directionPoint) {
        this.directionPoint = new ArrayList<>(directionPoint);
    }

    /**
     * Returns the stored points, while the library builds them from the leg's steps.
     */
    public ArrayList<LatLng> getDirectionPoint() {
        return directionPoint;
    }
}
