/*
 * Checks JewishCalendar's holiday and calendar rules, some on chosen days and some day by day
 * against the zmanim library's JewishCalendar, which is written in full because the two classes
 * share a simple name. civil() builds a local Calendar on a civil day at 10:00, and on() wraps it
 * in JewishCalendar with the Israel flag set. The last test builds LuachItems from date-picker
 * month indices and checks where a day 30 that a given year lacks is moved.
 */
package com.zenrirex.jewishutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kosherjava.zmanim.hebrewcalendar.JewishDate;
import com.zenrirex.siddurlib.model.LuachItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Calendar rules, checked against com.kosherjava.zmanim where it has them. */
@RunWith(RobolectricTestRunner.class)
public class JewishCalendarTest {

  private static Calendar civil(int year, int month, int day) {
    Calendar c = Calendar.getInstance();
    // clear() drops the current time's fields first, so only the day and 10:00 set below are left.
    c.clear();
    c.set(year, month, day, 10, 0);
    return c;
  }

  private static JewishCalendar on(int year, int month, int day, boolean inIsrael) {
    JewishCalendar jc = new JewishCalendar(civil(year, month, day).getTime());
    jc.setInIsrael(inIsrael);
    return jc;
  }

  /** In Israel a Wednesday eve of Rosh Hashana needs an eruv for the Thursday-Friday Yom Tov. */
  @Test
  public void eruvTavshilinInIsraelBeforeAThursdayRoshHashana() {
    // Wednesday 2 October 2024, 29 Elul 5784
    JewishCalendar jc = on(2024, Calendar.OCTOBER, 2, true);
    assertTrue(jc.isErevRoshHashana());
    assertTrue(jc.isEruvTavshilin());
    // Friday 15 September 2023, 29 Elul 5783: Yom Tov starts on Shabbat
    assertFalse(on(2023, Calendar.SEPTEMBER, 15, true).isEruvTavshilin());
  }

  /** Yom Kippur Katan and Shabbat Shekalim day by day over 2020-2030, as the reference has them. */
  @Test
  public void yomKippurKatanAndShekalimMatchTheReference() {
    Calendar c = civil(2020, Calendar.JANUARY, 1);
    // The loop runs until the year reaches 2031, so every day up to the end of 2030 is compared.
    while (c.get(Calendar.YEAR) < 2031) {
      JewishCalendar jc = new JewishCalendar(c.getTime());
      // The reference is built from the same Calendar object, so both sides see the same instant.
      com.kosherjava.zmanim.hebrewcalendar.JewishCalendar ref =
          new com.kosherjava.zmanim.hebrewcalendar.JewishCalendar(c);
      // when labels every failed assert with the day it came from.
      String when = c.getTime().toString();
      // The reference leaves Elul out; this class keeps it.
      if (ref.getJewishMonth() != JewishDate.ELUL) {
        assertEquals(when, ref.isYomKippurKatan(), jc.isYomKippurKatan());
      }
      // Shekalim must be true exactly where the reference's special Shabbat is SHKALIM, so every
      // other day has to give false.
      assertEquals(when, ref.getSpecialShabbos()
          == com.kosherjava.zmanim.hebrewcalendar.JewishCalendar.Parsha.SHKALIM,
          jc.isShabbatShekalim());
      c.add(Calendar.DATE, 1);
    }
  }

  /** Selichot start on the Sunday before Rosh Hashana, a week earlier before a Tuesday one. */
  @Test
  public void selichosElulStartFromTheComingRoshHashana() {
    // Rosh Hashana 5785 on Thursday 3 October 2024: from Sunday 29 September, 26 Elul
    assertFalse(on(2024, Calendar.SEPTEMBER, 23, false).isSelichosElul());
    assertTrue(on(2024, Calendar.SEPTEMBER, 29, false).isSelichosElul());
    // Rosh Hashana 5786 on Tuesday 23 September 2025: from Sunday 14 September, 21 Elul
    assertFalse(on(2025, Calendar.SEPTEMBER, 12, false).isSelichosElul());
    assertTrue(on(2025, Calendar.SEPTEMBER, 14, false).isSelichosElul());
  }

  /**
   * The month goes in as a date-picker index with a leap flag, and setHebMonthFromDatePicker turns
   * it into a Hebrew month; hebday is set after it.
   */
  private static LuachItem item(String type, int datePickerMonth, boolean leap, int day) {
    LuachItem li = new LuachItem();
    li.type = type;
    li.setHebMonthFromDatePicker(datePickerMonth, leap);
    li.hebday = day;
    return li;
  }

  /** Day 30 of Cheshvan and of Adar I moved to days that exist. */
  @Test
  public void luachItemMovesAMissingDay30() {
    // 1 March 2023 is 8 Adar, a 29-day month: a Cheshvan 30 birthday moves to 1 Kislev
    LuachItem li = item("Birthday", 7, false, 30).correctDatesThatDontExistWithLuachItem(2023);
    assertEquals("8/1", li.getHebMonth(false) + "/" + li.hebday);
    // Adar I 30 in 5785, which has one Adar: a Yahrzeit keeps 30 Shevat, a birthday moves to 1 Nisan
    li = item("Yahrzeit", 11, true, 30).correctDatesThatDontExistWithLuachItem(5785);
    // The picker index, leap flag and day match the next case and only the type differs, so the
    // type alone decides whether day 30 stays in the month before or moves to day 1 of the month
    // after.
    assertEquals("10/30", li.getHebMonth(false) + "/" + li.hebday);
    li = item("Birthday", 11, true, 30).correctDatesThatDontExistWithLuachItem(5785);
    assertEquals("0/1", li.getHebMonth(false) + "/" + li.hebday);
  }
}
