/*
 * Shows a Hebrew date on day, month and year wheels while callers give and receive Gregorian
 * dates. updateDate converts the Gregorian date through JewishCalendar and passes the result to
 * show. show rebuilds the month list for the year, refits the day range and sets all three wheels.
 * When the user turns a wheel, onValueChange runs show again on the wheel values. It then converts
 * the fitted date back to Gregorian through kosherjava's JewishDate for the listener.
 */
package com.zenrirex.jewishutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.kosherjava.zmanim.hebrewcalendar.JewishDate;

import java.util.Arrays;
import java.util.Calendar;

/**
 * A Hebrew date picker: day, month and year wheels in Hebrew letters, built in code so a layout
 * needs only this view as its root. It is given and reports Gregorian dates (month zero-based, as
 * in Calendar.MONTH), so it can share one date with CustomDatePicker. Months follow the Hebrew
 * year from Tishrei to Elul, with Adar I and Adar II in a leap year. The listener hears every
 * change the user makes; init and updateDate set the date without calling it.
 */
public class CustomHebrewDatePicker extends FrameLayout implements NumberPicker.OnValueChangeListener {

  public interface OnDateChangedListener {
    void onDateChanged(CustomHebrewDatePicker view, int year, int monthOfYear, int dayOfMonth);
  }

  // The Hebrew years that cover CustomDatePicker's Gregorian years.
  static final int MIN_YEAR = 5660;
  static final int MAX_YEAR = 5861;

  private final NumberPicker dayPicker;
  private final NumberPicker monthPicker;
  private final NumberPicker yearPicker;
  /**
   * Null until init; changes made before then are not reported.
   */
  private OnDateChangedListener listener;
  /**
   * JewishCalendar month numbers of the shown year, in wheel order.
   */
  private int[] months;

  public CustomHebrewDatePicker(Context context) {
    this(context, null);
  }

  public CustomHebrewDatePicker(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CustomHebrewDatePicker(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LinearLayout row = CustomDatePicker.addRow(this);
    dayPicker = CustomDatePicker.addPicker(row, this);
    monthPicker = CustomDatePicker.addPicker(row, this);
    yearPicker = CustomDatePicker.addPicker(row, this);
    // One Hebrew-letter label per year, 202 in all.
    String[] years = new String[MAX_YEAR - MIN_YEAR + 1];
    for (int i = 0; i < years.length; i++) {
      years[i] = JewishCalendar.getHebrewFromNum(MIN_YEAR + i);
    }
    CustomDatePicker.setRange(yearPicker, MIN_YEAR, MAX_YEAR, years);
    yearPicker.setWrapSelectorWheel(false);
  }

  public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener l) {
    listener = l;
    updateDate(year, monthOfYear, dayOfMonth);
  }

  /**
   * Shows the Hebrew date of the given Gregorian date.
   */
  public void updateDate(int year, int month, int dayOfMonth) {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(year, month, dayOfMonth, 12, 0);
    JewishCalendar jc = new JewishCalendar(c.getTime());
    show(jc.year, jc.month, jc.day);
  }

  /**
   * Fills the wheels for a Hebrew year, JewishCalendar month and day. A day past the end of the
   * month moves to its last day.
   */
  private void show(int year, int month, int day) {
    // Clamped so that a date outside the wheel's years still fills the wheels, using the nearest
    // end year.
    year = Math.max(MIN_YEAR, Math.min(MAX_YEAR, year));
    boolean leap = isLeapYear(year);
    // Adar follows the year: Adar of a plain year becomes Adar II, and Adar I or II becomes Adar.
    if (leap && month == 11) {
      month = 13;
    } else if (!leap && (month == 12 || month == 13)) {
      month = 11;
    }
    // 13 months in a leap year and 12 otherwise; the loop below finds the month's wheel index,
    // which stays 0 if the month is not in the list.
    months = leap ? new int[] {6, 7, 8, 9, 10, 12, 13, 0, 1, 2, 3, 4, 5}
        : new int[] {6, 7, 8, 9, 10, 11, 0, 1, 2, 3, 4, 5};
    String[] monthNames = new String[months.length];
    int monthIndex = 0;
    for (int i = 0; i < months.length; i++) {
      monthNames[i] = JewishCalendar.monthsHebrew[months[i]];
      if (months[i] == month) {
        monthIndex = i;
      }
    }
    // The length of the chosen month in that year, either 29 or 30 days.
    int length = new JewishDate(year, toKosherMonth(month), 1).getDaysInJewishMonth();

    yearPicker.setValue(year);
    // The month range and labels are reset on every call because the count changes between 12 and
    // 13.
    CustomDatePicker.setRange(monthPicker, 0, months.length - 1, monthNames);
    monthPicker.setValue(monthIndex);
    // One label per day, so the labels fit the new range exactly.
    CustomDatePicker.setRange(dayPicker, 1, length, Arrays.copyOf(JewishCalendar.daysHebrew, length));
    dayPicker.setValue(Math.min(day, length));
  }

  /**
   * The leap years are 3, 6, 8, 11, 14, 17 and 19 of each 19-year cycle.
   */
  private static boolean isLeapYear(int year) {
    // Example: 5784 gives 40489, a multiple of 19, so the remainder is 0 and the year is a leap
    // year; 5785 gives remainder 7, so it is a plain year.
    return ((year * 7) + 1) % 19 < 7;
  }

  /**
   * JewishCalendar counts Nisan as 0 and Adar I and II as 12 and 13; kosherjava counts Nisan as 1
   * and Adar (or Adar I) and Adar II as 12 and 13.
   */
  private static int toKosherMonth(int month) {
    // Example: 6 becomes 7, 11 becomes 12, and 12 and 13 stay as they are.
    return month < 11 ? month + 1 : Math.max(month, 12);
  }

  @Override
  public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    int year = yearPicker.getValue();
    // The month is read before show rebuilds months, while months still matches the wheel the user
    // turned.
    int month = months[monthPicker.getValue()];
    // show refits everything to the new values; for example, Adar II in a leap year becomes Adar
    // when the year wheel moves to a plain year.
    show(year, month, dayPicker.getValue());
    if (listener != null) {
      // Built from the fitted wheels after show, so the listener always gets a date that exists.
      JewishDate date = new JewishDate(year, toKosherMonth(months[monthPicker.getValue()]), dayPicker.getValue());
      listener.onDateChanged(this, date.getGregorianYear(), date.getGregorianMonth(), date.getGregorianDayOfMonth());
    }
  }
}
