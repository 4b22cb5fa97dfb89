// Stand-in for Play services' FusedLocationProviderClient (play-services-location): the real one's
// task never completes under Robolectric. There is no fused provider here, so the last
// location is the framework LocationManager's last known fix: GPS, else network, else passive, else
// null. The task completes on the main looper; without location permission it fails with the
// SecurityException, so no success listener runs.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final Context context;

    FusedLocationProviderClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public Task<Location> getLastLocation() {
        final TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(lastKnownLocation());
                } catch (SecurityException e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        List<String> present = manager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (!present.contains(provider)) continue;
            // The first provider in this order with any fix wins, even an older one; the fused
            // provider instead returns its most recent location.
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) return location;
        }
        return null;
    }
}
