/*
 * Robolectric tests for Util, RBIntentHelper and RBIoUtil. parseBool and safeEqual are checked
 * over small tables of inputs. The intent helpers run against the application context after a
 * browser activity is registered in the shadow package manager, and their started intents are read
 * back in launch order. deleteFileRecursive is given a directory whose listing fails.
 */
package com.zenrirex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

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
        // yess fails although it starts with yes, so the whole string must match one of the
        // accepted words.
        assertFalse(Util.parseBool("yess"));
    }

    /** Both nulls are equal, one null is not; Strings and Doubles compare by value. */
    @Test
    public void safeEqualIsNullSafeAndCaseSensitiveUnlessAsked() {
        assertTrue(Util.safeEqual(null, null));
        assertFalse(Util.safeEqual(null, "IL"));
        assertFalse(Util.safeEqual("IL", null));
        // new String makes a separate object with equal content, so this passes only if safeEqual
        // compares by equals rather than by identity.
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

    /** The application context, as a service or a receiver has it: each helper starts its activity. */
    @Test
    public void urlAndShareHelpersStartFromTheApplicationContext() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // The browser's filter gives the shadow package manager a handler for http VIEW intents in
        // the default category, which an implicit startActivity needs in order to resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        view.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, view);

        RBIntentHelper.launchURL(app, "congregation.example");
        assertEquals("http://www.congregation.example", shadowOf(app).getNextStartedActivity().getDataString());
        RBIntentHelper.launchShare(app, "Shul", "See the app");
        // getNextStartedActivity removes the oldest started intent, so each assert reads the
        // intent of the call just above it; sharing text and sharing an image both go through a
        // chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        RBIntentHelper.launchShareImage(app, Uri.parse("content://org.example/screen.png"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** A directory whose listing fails, as on an I/O error or without the right to read it. */
    @Test
    public void deleteFileRecursiveFailsOnADirectoryItCannotList() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "unlisted");
        assertTrue(dir.mkdirs());
        // A File on the same path whose listFiles returns null, which java.io.File itself returns
        // when a directory cannot be read.
        File unlisted = new File(dir.getPath()) {
            @Override
            public File[] listFiles() {
                return null;
            }
        };
        assertFalse(RBIoUtil.deleteFileRecursive(unlisted));
        // The directory is empty, so a plain delete would have removed it; its survival shows
        // deleteFileRecursive stops once the listing comes back null.
        assertTrue(dir.exists());
    }
}
