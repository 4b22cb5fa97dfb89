// Stand-in for Play services' LocationServices (play-services-location): the real fused location
// client's task never completes under Robolectric, so the app's location code would
// never run. This one hands out a FusedLocationProviderClient backed by the framework LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    /** Takes an Activity as well, since an Activity is a Context. */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
