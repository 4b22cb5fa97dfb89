// Stand-in for akexorcist's Google Direction Library (util.DirectionConverter), which can't be had
// here: turns a leg's points into a line of the given width (px) and colour for GoogleMap.addPolyline.
package com.akexorcist.googledirection.util;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public final class DirectionConverter {
    private DirectionConverter() {
    }

    public static PolylineOptions createPolyline(Context context, ArrayList<LatLng> locationList, int width, int color) {
        return new PolylineOptions().addAll(locationList).width(width).color(color);
    }
}
