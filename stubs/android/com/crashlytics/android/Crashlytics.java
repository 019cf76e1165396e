// Stand-in for Crashlytics, not the real library.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Nothing is sent anywhere: the custom keys, log lines and non-fatal exceptions it is given are
 * written to android.util.Log under the tag "Crashlytics" and kept in memory, where getKeys,
 * getLogLines and getNonFatals (not in the real library) hand them back. Like the real log, only
 * the latest lines are kept (MAX_KEPT), and so for non-fatals.
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static final int MAX_KEPT = 200;
    private static final Map<String, String> keys = new LinkedHashMap<>();
    private static final List<String> logLines = new ArrayList<>();
    private static final List<Throwable> nonFatals = new ArrayList<>();

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    public static synchronized void setString(String key, String value) {
        // Keys are neither capped nor shortened here, unlike the real library, which keeps at most
        // 64 keys and limits each pair to about 1 KB.
        keys.put(key, value);
        Log.i(TAG, "key " + key + " = " + value);
    }

    public static synchronized void log(String message) {
        if (logLines.size() == MAX_KEPT)
            logLines.remove(0);
        logLines.add(message);
        Log.d(TAG, "log " + message);
    }

    /** A null throwable is ignored, as in the real library. */
    public static synchronized void logException(Throwable throwable) {
        if (throwable == null)
            return;
        if (nonFatals.size() == MAX_KEPT)
            nonFatals.remove(0);
        nonFatals.add(throwable);
        Log.w(TAG, "non-fatal", throwable);
    }

    public static synchronized Map<String, String> getKeys() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(keys));
    }

    public static synchronized List<String> getLogLines() {
        return Collections.unmodifiableList(new ArrayList<>(logLines));
    }

    public static synchronized List<Throwable> getNonFatals() {
        return Collections.unmodifiableList(new ArrayList<>(nonFatals));
    }
}
