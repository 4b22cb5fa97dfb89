// Stand-in for akexorcist's Google Direction Library (GoogleDirection), which can't be had here,
// and for the Directions web service it calls, which can't be reached. It answers
// one route going straight from origin to destination: one leg, whose points are the two ends. The
// answer comes on the main looper, with a raw body in the service's JSON shape built from those points.
package com.akexorcist.googledirection;

import android.os.Handler;
import android.os.Looper;

import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Route;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class GoogleDirection {
    private LatLng origin;
    private LatLng destination;

    private GoogleDirection() {
    }

    /** No service is called, so the key is not used. */
    public static GoogleDirection withServerKey(String serverKey) {
        return new GoogleDirection();
    }

    public GoogleDirection from(LatLng origin) {
        this.origin = origin;
        return this;
    }

    public GoogleDirection to(LatLng destination) {
        this.destination = destination;
        return this;
    }

    /** A straight line takes no ferry, toll, highway or indoor way, so there is nothing to avoid. */
    public GoogleDirection avoid(String avoid) {
        return this;
    }

    public void execute(final DirectionCallback callback) {
        final LatLng from = origin;
        final LatLng to = destination;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (from == null || to == null) {
                    callback.onDirectionFailure(new IllegalArgumentException("origin and destination are required"));
                    return;
                }
                ArrayList<LatLng> points = new ArrayList<>();
                points.add(from);
                points.add(to);
                Route route = new Route(Collections.singletonList(new Leg(points)));
                // The raw body carries only the status and each leg's two ends, while a real
                // Directions answer also gives steps, distances, durations and polylines.
                String rawBody = String.format(Locale.US,
                        "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"start_location\":{\"lat\":%s,\"lng\":%s},"
                                + "\"end_location\":{\"lat\":%s,\"lng\":%s}}]}]}",
                        from.latitude, from.longitude, to.latitude, to.longitude);
                callback.onDirectionSuccess(new Direction("OK", Collections.singletonList(route)), rawBody);
            }
        });
    }
}
