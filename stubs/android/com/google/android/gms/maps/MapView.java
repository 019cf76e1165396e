// Stand-in for Google Play services' MapView, not the real library.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * An empty FrameLayout holding one GoogleMap. getMapAsync hands the map to the callback on the main
 * thread once onCreate has run, posted as the real view does; callbacks asked for earlier wait for
 * onCreate, and none are delivered after onDestroy. The stand-in map holds no tiles, so start,
 * resume, pause, stop and low memory need no work.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private boolean created;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        for (OnMapReadyCallback callback : pending)
            deliver(callback);
        pending.clear();
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        pending.clear();
    }

    /**
     * Any thread may call this here; the real getMapAsync must be called on the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (created)
            deliver(callback);
        else
            pending.add(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed)
                    callback.onMapReady(map);
            }
        });
    }
}
