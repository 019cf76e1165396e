/*
 * Holds two distinct integer request codes, one for location and one for storage permission
 * requests.
 */
package com.lorlazo.app;

public class AppConstants {
	public static final int PERM_REQUEST_LOCATION = 1;
	public static final int PERM_REQUEST_STORAGE = 2;
}
