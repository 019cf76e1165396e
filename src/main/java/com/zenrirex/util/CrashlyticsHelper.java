/*
 * Forwards crash keys, breadcrumbs, non-fatal reports and screen events to Crashlytics and
 * Answers, guarded by one enabled flag. init starts Fabric if needed and raises the flag; every
 * other method returns quietly until then.
 */
package com.zenrirex.util;

import android.content.Context;

import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Date;

import io.fabric.sdk.android.Fabric;

/**
 * Static facade over Crashlytics and Answers. Nothing is forwarded before init; isEnabled turns
 * true once init has run. It must not log through RBLog, which calls back into it.
 */
public final class CrashlyticsHelper {

    /**
     * volatile so that a thread other than the one that ran init sees the flag once it is set.
     */
    private static volatile boolean enabled;

    private CrashlyticsHelper() {
    }

    /**
     * Starts Fabric with Crashlytics unless it already runs (MainActivity starts it first).
     */
    public static void init(Context context) {
        // Skipped when Fabric is already running, so init may be called more than once.
        if (!Fabric.isInitialized())
            Fabric.with(context, new Crashlytics());
        // Raised only after Fabric has started, so no call is forwarded before it.
        enabled = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** A null value is sent as it is. */
    public static void setString(String key, @Nullable String value) {
        // Before init the call is dropped; nothing is queued for later.
        if (enabled)
            Crashlytics.setString(key, value);
    }

    /** A breadcrumb, sent with the next report. */
    public static void log(String message) {
        if (enabled)
            Crashlytics.log(message);
    }

    /**
     * Reports a non-fatal. The message, when given, goes into the log just before it. The only
     * two-argument overload, so callers can pass a bare null message.
     */
    public static void report(@Nullable String message, Throwable throwable) {
        if (!enabled)
            return;
        // Logged before the exception, so the message is part of the log sent with it.
        if (message != null)
            Crashlytics.log(message);
        Crashlytics.logException(throwable);
    }

    /**
     * Records the fragment being shown, as RBActivity.onStart does for activities. The name is
     * screenViewName, or the fragment tag when that is null. A "ScreenView" event is sent only when
     * screenView is true.
     */
    public static void rbFragmentStart(String fragmentTag, @Nullable String screenViewName, boolean screenView, @Nullable String title) {
        if (!enabled)
            return;
        // Example: tag "home" with a null screenViewName gives the name "home".
        final String name = screenViewName != null ? screenViewName : fragmentTag;

        // These keys are overwritten on every start, so a report carries the last fragment shown.
        Crashlytics.setString("RBFragmentName", name);
        Crashlytics.setString("RBFragmentTitle", title);
        Crashlytics.setString("RBFragmentStartTime", RBDateTime.ISO_8601_FORMAT_UTC.format(new Date()));

        if (screenView) {
            CustomEvent event = new CustomEvent("ScreenView");

            event.putCustomAttribute("Name", name);
            // The title may be null and is passed on unchanged.
            event.putCustomAttribute("Title", title);

            Answers.getInstance().logCustom(event);
        }
    }
}
