// Stand-in for Google Maps' SupportMapFragment (play-services-maps), which can't be used in this build:
// the only served version is built on AndroidX and, under Robolectric, never calls getMapAsync back.
// This one is a support-library Fragment usable from a layout <fragment> tag. Its
// view is a plain coloured FrameLayout (no map tiles are drawn), which also holds the info window
// of a marker; getMapAsync hands its GoogleMap to the callback on the main looper once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xffe8e4d8);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverWhenReady();
    }

    /**
     * There is no main-thread check here; the library's getMapAsync throws IllegalStateException
     * when called off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (getView() != null) {
            deliverWhenReady();
        }
    }

    private void deliverWhenReady() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without a view (destroyed meanwhile) the callbacks wait for the next one.
                if (getView() == null) return;
                if (map == null) map = new GoogleMap(SupportMapFragment.this);
                List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
                pending.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
