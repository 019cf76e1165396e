package com.zenrirex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /** Menu items carry open_in_safari as a string (FragmentMain, FragmentMenu). */
    @Test
    public void parseBoolAcceptsTrue1YAndYesInAnyCaseOnly() {
        assertTrue(Util.parseBool("true"));
        assertTrue(Util.parseBool("TRUE"));
        assertTrue(Util.parseBool("1"));
        assertTrue(Util.parseBool("Y"));
        assertTrue(Util.parseBool("y"));
        assertTrue(Util.parseBool("Yes"));

        assertFalse(Util.parseBool(null));
        assertFalse(Util.parseBool(""));
        assertFalse(Util.parseBool("false"));
        assertFalse(Util.parseBool("0"));
        assertFalse(Util.parseBool("N"));
        assertFalse(Util.parseBool("no"));
        assertFalse(Util.parseBool("yess"));
    }

    /** Both nulls are equal, one null is not; Strings and Doubles compare by value. */
    @Test
    public void safeEqualIsNullSafeAndCaseSensitiveUnlessAsked() {
        assertTrue(Util.safeEqual(null, null));
        assertFalse(Util.safeEqual(null, "IL"));
        assertFalse(Util.safeEqual("IL", null));
        assertTrue(Util.safeEqual("IL", new String("IL")));
        assertFalse(Util.safeEqual("il", "IL"));
        assertTrue(Util.safeEqual(Double.valueOf(31.5), Double.valueOf(31.5)));
        assertFalse(Util.safeEqual(Double.valueOf(31.5), Double.valueOf(31.4)));

        assertTrue(Util.safeEqual("gps", "GPS", true));
        assertFalse(Util.safeEqual("gps", "GPS", false));
        assertTrue(Util.safeEqual("gps", "gps", false));
        assertTrue(Util.safeEqual(null, null, true));
        assertFalse(Util.safeEqual(null, "gps", true));
        assertFalse(Util.safeEqual("gps", null, true));
    }
}
