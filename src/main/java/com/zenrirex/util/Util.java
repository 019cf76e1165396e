/*
 * General helpers for null-safe comparison, counting, connectivity checks, dp conversion, text
 * parsing and joining, and emulator detection.
 */
package com.zenrirex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Locale;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public final class Util {

    private Util() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean safeEqual(@Nullable final Object a, @Nullable final Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean safeEqual(@Nullable final String a, @Nullable final String b, final boolean ignoreCase) {
        if (a == null || b == null) {
            // Both null gives true; one null gives false.
            return a == b;
        }
        // Example: "Abc" and "aBC" are equal only when ignoreCase is true.
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    /**
     * True when the active network is connected. Needs ACCESS_NETWORK_STATE.
     */
    public static boolean isConnected(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            // Without a connectivity service, the device counts as not connected.
            return false;
        }
        final NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which also counts as not
        // connected.
        return info != null && info.isConnected();
    }

    /**
     * Length of the array, 0 for null.
     */
    public static int count(@Nullable final Object[] array) {
        return array == null ? 0 : array.length;
    }

    /**
     * Size of the collection, 0 for null.
     */
    public static int count(@Nullable final Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    /**
     * Rounded to the nearest pixel. Example: 448dp at density 2 is 896px.
     */
    public static int convertDpToPixel(final float dp, final Context context) {
        // Example: 8dp at density 2.75 is 22px; Math.round rounds halves up, so 1dp at density 1.5
        // is 2px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * "true", "1", "Y" and "yes" in any case are true. Anything else, null included, is false.
     */
    public static boolean parseBool(@Nullable final String s) {
        // Only "1" must match exactly; "y", "YES" and "True" are true, while "0", "no" and the
        // empty string are false.
        return s != null && (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("yes"));
    }

    /**
     * Joins the parts with the separator between them, like NSArray's method of the same name:
     * ["3", "7", "12"] with "," gives "3,7,12". Null parts give null.
     */
    @Nullable
    public static String componentsJoinedByString(@Nullable final Collection<String> parts, final String separator) {
        if (parts == null) {
            return null;
        }
        // An empty collection gives an empty string.
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (final String part : parts) {
            if (!first) {
                sb.append(separator);
            }
            // A null part is appended as the text "null".
            sb.append(part);
            first = false;
        }
        return sb.toString();
    }

    /**
     * True on a Genymotion emulator.
     */
    public static boolean isGenymotion() {
        return containsGenymotion(Build.MANUFACTURER) || containsGenymotion(Build.PRODUCT);
    }

    private static boolean containsGenymotion(@Nullable final String s) {
        return s != null && s.toLowerCase(Locale.US).contains("genymotion");
    }
}
