/*
 * Builds three NumberPickers in a centred row and keeps the day wheel matched to the shown month
 * and year. init stores the listener and sets the date. When the user turns a wheel, onValueChange
 * refits the day range if the month or year moved and then reports the date. The static addRow,
 * addPicker and setRange helpers are shared with CustomHebrewDatePicker.
 */
package com.zenrirex.jewishutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.zenrirex.util.Util;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

/**
 * A Gregorian date picker: month, day and year wheels built in code, so a layout needs only this
 * view as its root. The month is zero-based, as in Calendar.MONTH. The listener hears every change
 * the user makes; init and updateDate set the date without calling it.
 */
public class CustomDatePicker extends FrameLayout implements NumberPicker.OnValueChangeListener {

  public interface OnDateChangedListener {
    void onDateChanged(CustomDatePicker view, int year, int monthOfYear, int dayOfMonth);
  }

  /**
   * Bounds of the year wheel; with wrapping off, scrolling stops at 1900 and 2100 instead of
   * jumping across.
   */
  static final int MIN_YEAR = 1900;
  static final int MAX_YEAR = 2100;

  private final NumberPicker monthPicker;
  private final NumberPicker dayPicker;
  private final NumberPicker yearPicker;
  /**
   * Null until init, so changes made before then are not reported.
   */
  private OnDateChangedListener listener;

  public CustomDatePicker(Context context) {
    this(context, null);
  }

  public CustomDatePicker(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CustomDatePicker(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LinearLayout row = addRow(this);
    monthPicker = addPicker(row, this);
    dayPicker = addPicker(row, this);
    yearPicker = addPicker(row, this);
    // getShortMonths has 13 entries, the last one empty for thirteen-month calendars; copying 12
    // gives exactly one label for each value from 0 to 11.
    setRange(monthPicker, 0, 11, Arrays.copyOf(DateFormatSymbols.getInstance().getShortMonths(), 12));
    setRange(yearPicker, MIN_YEAR, MAX_YEAR, null);
    yearPicker.setWrapSelectorWheel(false);
  }

  /**
   * A horizontal row centred in parent, to hold the wheels.
   */
  static LinearLayout addRow(FrameLayout parent) {
    LinearLayout row = new LinearLayout(parent.getContext());
    row.setOrientation(LinearLayout.HORIZONTAL);
    parent.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    return row;
  }

  /**
   * Adds a wheel to row. Typing into wheels is blocked so no keyboard opens inside the dialog.
   */
  static NumberPicker addPicker(LinearLayout row, NumberPicker.OnValueChangeListener l) {
    NumberPicker picker = new NumberPicker(row.getContext());
    picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    picker.setOnValueChangedListener(l);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // Adds 8dp on each side of every wheel, for example 16px at density 2.
    int margin = Util.convertDpToPixel(8, row.getContext());
    params.setMargins(margin, 0, margin, 0);
    row.addView(picker, params);
    return picker;
  }

  /**
   * Sets the range and, when labels is not null, one label per value from min to max. The old
   * labels are dropped first, because NumberPicker reads them by index for the new range.
   */
  static void setRange(NumberPicker picker, int min, int max, String[] labels) {
    picker.setDisplayedValues(null);
    picker.setMinValue(min);
    picker.setMaxValue(max);
    // When labels are given, there must be an entry for every value from min to max, because
    // NumberPicker takes the label at index value minus min.
    picker.setDisplayedValues(labels);
  }

  public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener l) {
    listener = l;
    updateDate(year, monthOfYear, dayOfMonth);
  }

  public void updateDate(int year, int month, int dayOfMonth) {
    // Year and month are set first so that the day range fits their month before the day is set.
    yearPicker.setValue(year);
    monthPicker.setValue(month);
    updateDayRange();
    dayPicker.setValue(dayOfMonth);
  }

  /**
   * Fits the day wheel to the length of the shown month. A day past the end moves to the last day,
   * so 31 January becomes 28 or 29 February.
   */
  private void updateDayRange() {
    Calendar c = Calendar.getInstance();
    // clear resets every field, so only the date set next decides the month; day 1 is valid in
    // every month.
    c.clear();
    c.set(yearPicker.getValue(), monthPicker.getValue(), 1);
    // Example: year 2024 with month 1 (February) gives 29, so the day wheel runs from 1 to 29.
    setRange(dayPicker, 1, c.getActualMaximum(Calendar.DAY_OF_MONTH), null);
  }

  @Override
  public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    // Turning the day wheel cannot change the month length, so only a month or year change refits
    // the days.
    if (picker != dayPicker) {
      updateDayRange();
    }
    if (listener != null) {
      // Values are read after the refit, so a day that was cut short, such as 31 to 30, is
      // reported as 30.
      listener.onDateChanged(this, yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
    }
  }
}
