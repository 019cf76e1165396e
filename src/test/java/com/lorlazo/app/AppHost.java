/*
 * Helpers shared by the job tests. launch starts the stub servers, builds MainActivity through
 * Robolectric's full lifecycle and idles the main looper until the activity has its data.
 * idleUntil and settle mix looper idling with real sleeps so that work on other threads can post
 * its results back. The rest inspect the built UI: a text dump of the visible view tree, a search
 * for a shown TextView by its text, and a PNG of a view.
 */
package com.lorlazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlazo.stubs.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * The host's part for the start and the job tests: the stand-in servers, MainActivity built as
 * the platform builds it, and the main looper run until the app has what it asked for.
 */
public final class AppHost {
	private AppHost() {
	}

	/** Starts the stand-in servers (the JVM's HTTP proxy settings point the app at them). */
	public static StubServers servers() {
		return StubServers.start();
	}

	public static ActivityController<MainActivity> launch() {
		servers();
		ActivityController<MainActivity> controller = start(null);
		// Returns only once the activity holds its data, so every test starts from a loaded app.
		idleUntil(() -> controller.get().data != null);
		return controller;
	}

	/**
	 * Builds MainActivity (with the given intent, or the launcher's when null) on a phone that has
	 * Google Play services: their package is installed first, as such a phone has it.
	 */
	public static ActivityController<MainActivity> start(Intent intent) {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Installed before the activity is built, so checks made while it is created already see
		// the package.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
		// setup runs create through resume, and visible attaches the window so the views are
		// measured and laid out.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
	}

	/** Runs the main looper, letting background work post back, until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition) {
		// A limit of 15 seconds of real time.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				// Runs every main-looper task that is due.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting for the app");
				// Thread.sleep gives background threads real time to run.
				Thread.sleep(20);
				// SystemClock.sleep moves Robolectric's clock on, so delayed posts come due.
				SystemClock.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lets background work that the app started come back, with no condition to wait on. */
	public static void settle() {
		// 25 rounds of 20 ms give background work about half a second of real time.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early.
				return;
			}
		}
	}

	/** Class and text of each shown view, indented by depth. */
	public static String viewTree(View view) {
		StringBuilder sb = new StringBuilder();
		appendTree(sb, view, 0);
		return sb.toString();
	}

	/** A closed drawer is hidden; its own views are still listed when it is the root asked for. */
	private static void appendTree(StringBuilder sb, View view, int depth) {
		// A hidden child is skipped along with everything under it, but the root is always listed.
		if (depth > 0 && view.getVisibility() != View.VISIBLE)
			return;
		for (int i = 0; i < depth; i++)
			sb.append("  ");
		sb.append(view.getClass().getSimpleName());
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(" \"").append(((TextView) view).getText()).append('"');
		sb.append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				appendTree(sb, group.getChildAt(i), depth + 1);
		}
	}

	/** The first shown TextView under root whose text is the given one, or null. */
	public static TextView findText(View root, String text) {
		// Unlike appendTree, a hidden root gives null here as well.
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			return (TextView) root;
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public static File screenshot(View view, String name) throws IOException {
		// The view must already have a nonzero size, since createBitmap refuses a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
