/*
 * String theme keys: the dark default maps to "default", the other uses its own name.
 */
package com.lorlazo.app;

public class AppThemes {
	public static final String dark_default = "default";
	public static final String light_imageHeader = "light_imageHeader";
}
