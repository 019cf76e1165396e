/*
 * Wraps Calendar.getInstance so that every request for the current time in the library passes
 * through one class.
 */
package com.zenrirex.jewishutil;

import java.util.Calendar;
import java.util.Locale;

/**
 * The one place the library asks for "now", so a debug build can move it. Nothing sets a debug
 * date, so each call equals Calendar.getInstance(). Every call returns a new Calendar that the
 * caller may change freely, from any thread.
 */
public final class CalendarDebug {

  private CalendarDebug() {
  }

  public static Calendar getInstance() {
    return Calendar.getInstance();
  }

  public static Calendar getInstance(Locale locale) {
    // Uses the default time zone; the locale only sets things such as the first day of the week.
    return Calendar.getInstance(locale);
  }
}
