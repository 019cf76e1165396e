/*
 * Holds a clamping helper for doubles.
 */
package com.zenrirex.util;

/**
 * Static math helpers only; the private constructor keeps it from being instantiated.
 */
public final class MathUtil {

    private MathUtil() {
    }

    /**
     * Limits value to the range min..max. Example: clamp(95, -90, 90) is 90.
     */
    public static double clamp(final double value, final double min, final double max) {
        // If min exceeds max, the result is min, so clamp(5, 10, 0) is 10. A NaN value stays NaN.
        return Math.max(min, Math.min(max, value));
    }
}
