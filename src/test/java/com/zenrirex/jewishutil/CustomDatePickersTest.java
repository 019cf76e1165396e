/*
 * Drives the two custom date pickers as a user would: turn() sets a wheel's value and then calls
 * the picker's own onValueChange, since NumberPicker.setValue does not call the listener. Each
 * picker is set up with a listener that stores the last Gregorian date it reported in reported,
 * and every assertion compares that array. The Hebrew picker shows day, month and year wheels in
 * Hebrew and converts both ways, with a month range that depends on whether the year is leap; the
 * secular picker has month, day and year wheels and keeps the day within the month.
 */
package com.zenrirex.jewishutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CustomDatePickersTest {

  /**
   * null until a listener fires; each report replaces the whole array.
   */
  private int[] reported;

  /**
   * The picker's wheels, left to right.
   */
  private static NumberPicker wheel(ViewGroup picker, int index) {
    // Assumes the wheels sit together in one container that is the picker's first child; the index
    // follows the wheel order each test names.
    return (NumberPicker) ((ViewGroup) picker.getChildAt(0)).getChildAt(index);
  }

  /**
   * Turns a wheel as the user would, which calls the picker's listener.
   */
  private static void turn(NumberPicker.OnValueChangeListener picker, NumberPicker wheel, int value) {
    // The old value is read before setValue so the listener gets the true before and after values.
    int old = wheel.getValue();
    wheel.setValue(value);
    picker.onValueChange(wheel, old, value);
  }

  private CustomHebrewDatePicker hebrewPicker(int year, int month, int day) {
    CustomHebrewDatePicker picker = new CustomHebrewDatePicker(RuntimeEnvironment.getApplication());
    picker.init(year, month, day, new CustomHebrewDatePicker.OnDateChangedListener() {
      @Override
      public void onDateChanged(CustomHebrewDatePicker view, int year, int monthOfYear, int dayOfMonth) {
        reported = new int[] {year, monthOfYear, dayOfMonth};
      }
    });
    return picker;
  }

  /** Shows the Hebrew date of a Gregorian date and reports Gregorian dates back, Adar I/II included. */
  @Test
  public void hebrewPickerConvertsBothWays() {
    // 9 March 2024 is 29 Adar I 5784, a leap year of 13 months.
    CustomHebrewDatePicker picker = hebrewPicker(2024, Calendar.MARCH, 9);
    NumberPicker day = wheel(picker, 0);
    NumberPicker month = wheel(picker, 1);
    NumberPicker year = wheel(picker, 2);
    assertEquals(5784, year.getValue());
    // The month labels are indexed by the wheel's value, so a maximum of 12 means 13 months, 0 to
    // 12, as in a leap year.
    assertEquals(12, month.getMaxValue());
    assertEquals(JewishCalendar.monthsHebrew[12], month.getDisplayedValues()[month.getValue()]);
    assertEquals(29, day.getValue());
    // The day wheel starts at 1, so its value is one more than the index of its label.
    assertEquals(JewishCalendar.daysHebrew[28], day.getDisplayedValues()[day.getValue() - 1]);

    // Next month, Adar II: 29 Adar II 5784 is 8 April 2024.
    turn(picker, month, month.getValue() + 1);
    // Moving one month on keeps day 29 and reports the Gregorian date of that day in the new
    // month.
    assertEquals(JewishCalendar.monthsHebrew[13], month.getDisplayedValues()[month.getValue()]);
    assertArrayEquals(new int[] {2024, Calendar.APRIL, 8}, reported);

    // 5785 has a single Adar; 29 Adar 5785 is 29 March 2025.
    turn(picker, year, 5785);
    // In a year with one Adar the wheel shrinks to 12 months, 0 to 11, and the chosen month lands
    // on the label at index 11.
    assertEquals(11, month.getMaxValue());
    assertEquals(JewishCalendar.monthsHebrew[11], month.getDisplayedValues()[month.getValue()]);
    assertArrayEquals(new int[] {2025, Calendar.MARCH, 29}, reported);

    // Every day of 2024 comes back unchanged from the Hebrew wheels.
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(2024, Calendar.JANUARY, 1);
    while (c.get(Calendar.YEAR) == 2024) {
      int[] date = {c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)};
      picker.updateDate(date[0], date[1], date[2]);
      // Turning the day wheel to its own value makes the picker report without changing anything,
      // so the report is the round trip from Gregorian to Hebrew and back.
      turn(picker, day, day.getValue());
      assertArrayEquals(date, reported);
      c.add(Calendar.DATE, 1);
    }
  }

  /** A day past the end of the new month moves to its last day. */
  @Test
  public void secularPickerKeepsTheDayWithinTheMonth() {
    CustomDatePicker picker = new CustomDatePicker(RuntimeEnvironment.getApplication());
    picker.init(2024, Calendar.JANUARY, 31, new CustomDatePicker.OnDateChangedListener() {
      @Override
      public void onDateChanged(CustomDatePicker view, int year, int monthOfYear, int dayOfMonth) {
        reported = new int[] {year, monthOfYear, dayOfMonth};
      }
    });
    NumberPicker month = wheel(picker, 0);
    NumberPicker day = wheel(picker, 1);
    NumberPicker year = wheel(picker, 2);
    assertEquals(31, day.getValue());

    // February has no day 31, so the picker moves to its last day, 29 in this leap year; turning
    // the year to 2023 then takes 29 down to 28.
    turn(picker, month, Calendar.FEBRUARY);
    assertArrayEquals(new int[] {2024, Calendar.FEBRUARY, 29}, reported);
    turn(picker, year, 2023);
    assertArrayEquals(new int[] {2023, Calendar.FEBRUARY, 28}, reported);

    // updateDate sets all three wheels without a user turn.
    picker.updateDate(2030, Calendar.DECEMBER, 25);
    assertEquals(2030, year.getValue());
    assertEquals(Calendar.DECEMBER, month.getValue());
    assertEquals(25, day.getValue());
  }
}
