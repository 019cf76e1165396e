/*
 * Formats coordinates as unsigned decimal degrees followed by hemisphere letters.
 */
package com.zenrirex.siddurlib;

import android.location.Location;

public class SiddurLibUtil {

	/**
	 * The sign picks the hemisphere and the absolute value is formatted, so zero counts as north
	 * or east; for example, lat -33.5 and lng 151.2 give "33.5° S, 151.2° E".
	 */
	public static String formatLatLng(double lat, double lng) {

		boolean northLat = (lat >= 0 ? true : false);
		double absoluteLati = Math.abs(lat);
		String latString = "";
		latString += Location.convert(absoluteLati, Location.FORMAT_DEGREES) + "\u00B0 ";
		if (northLat) {
			latString += "N";
		} else {
			latString += "S";
		}

		String lngString = "";
		boolean eastLng = (lng >= 0 ? true : false);
		double absoluteLongi = Math.abs(lng);
		lngString += Location.convert(absoluteLongi, Location.FORMAT_DEGREES) + "\u00B0 ";
		if (eastLng) {
			lngString += "E";
		} else {
			lngString += "W";
		}

		return latString + ", " + lngString;
	}

}
