// Stand-in for Crashlytics' Answers, not the real library.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Nothing is sent anywhere: each event logged is written to android.util.Log under the tag
 * "Answers" and kept in memory, where getEvents (not in the real library) hands back the latest
 * MAX_KEPT.
 */
public class Answers extends Kit {

    private static final String TAG = "Answers";
    private static final int MAX_KEPT = 200;
    private static Answers instance;

    private final List<CustomEvent> events = new ArrayList<>();

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:answers";
    }

    /** The real kit comes with Crashlytics, so this never returns null. */
    public static synchronized Answers getInstance() {
        if (instance == null)
            instance = new Answers();
        return instance;
    }

    public synchronized void logCustom(CustomEvent event) {
        if (events.size() == MAX_KEPT)
            events.remove(0);
        events.add(event);
        Log.i(TAG, "event " + event);
    }

    public synchronized List<CustomEvent> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
