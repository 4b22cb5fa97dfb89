// Stand-in for Google Maps' BitmapDescriptor (play-services-maps), which can't be used in this build:
// the image a marker is drawn with, given as a bitmap or as a drawable resource id.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
