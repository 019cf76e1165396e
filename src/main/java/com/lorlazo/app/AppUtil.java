/*
 * Static helpers that turn strings into Android values. parseColor converts a color string through
 * Color.parseColor, and parseDrawable turns a drawable name into a resource id; each stores its
 * results in its own static HashMap so later calls with the same key skip the platform lookup. A
 * third helper replaces every match of a substring except the first. The caches are plain HashMaps
 * with no synchronization.
 */
package com.lorlazo.app;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.zenrirex.util.RBLog;

import java.util.HashMap;

public class AppUtil {
	/**
	 * Maps each parsed color string to its color int. Strings that fail to parse are not stored,
	 * so they are parsed again and logged on every call.
	 */
	private static HashMap<String, Integer> colorCache = new HashMap<String, Integer>();
	public static Integer parseColor(final String colorStr) {
		// Null or empty input returns null without touching the cache.
		if (TextUtils.isEmpty(colorStr)) return null;
		
		Integer mColor = colorCache.get(colorStr);
		if (mColor == null) {
			try {
				mColor = Color.parseColor(colorStr);
				colorCache.put(colorStr, mColor);
			} catch (Exception e) {
				// For an unparseable string such as "notacolor", the exception is logged and null
				// is returned.
				RBLog.e(e);
			}
		}
		return mColor;
	}

	/**
	 * Keyed by the name after its extension is removed, so "logo.png" and "logo" share one entry.
	 */
	private static HashMap<String, Integer> drawableCache = new HashMap<String, Integer>();
	public static Integer parseDrawable(final Context context, final String drawableStr) {
		if (TextUtils.isEmpty(drawableStr)) return null;

		String newDrawableStr = drawableStr;

		//get rid of file extension
		if (newDrawableStr.endsWith(".jpg")) {
			// Removes a trailing .jpg, .jpeg or .png, because resource names carry no extension.
			// The checks run in sequence, so "logo.png" becomes "logo" at the third check.
			newDrawableStr = newDrawableStr.substring(0, newDrawableStr.indexOf(".jpg"));
		}

		if (newDrawableStr.endsWith(".jpeg")) {
			newDrawableStr = newDrawableStr.substring(0, newDrawableStr.indexOf(".jpeg"));
		}

		if (newDrawableStr.endsWith(".png")) {
			newDrawableStr = newDrawableStr.substring(0, newDrawableStr.indexOf(".png"));
		}

		Integer mDrawable = drawableCache.get(newDrawableStr);
		if (mDrawable == null) {
			try {
				// getIdentifier returns 0 when no drawable has that name. That 0 is cached and
				// returned, not null.
				mDrawable = context.getResources().getIdentifier(newDrawableStr, "drawable", context.getPackageName());
				drawableCache.put(newDrawableStr, mDrawable);
			} catch (Exception e) {
				RBLog.e(e);
			}
		}
		return mDrawable;
	}

	// Replace all occurrences of the string but the first one
	public static String replaceAllButFirstOccurance(String str, String searchStr, String replaceStr) {
		int firstOccurance = str.indexOf(searchStr);
		if (firstOccurance == -1) return str; // no matches

		// The cut at firstOccurance + 1 keeps only the first character of the match in start. For
		// str "a-b-c", searchStr "-" and replaceStr "+", this gives "a-" plus "b+c", so the result
		// is "a-b+c".
		String start = str.substring(0, firstOccurance + 1); // include the first occurance
		String end = str.substring(firstOccurance + 1).replace(searchStr, replaceStr);

		return start + end;
	}
}
