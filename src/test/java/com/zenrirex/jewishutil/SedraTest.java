/*
 * Checks Sedra's weekly reading names. sedraOn sets the date and both flags on one shared
 * JewishCalendar, hands it to Sedra, and joins the English and Hebrew names with a bar. The Israel
 * flag picks the schedule and the Ashkenazi flag the English spelling; the Hebrew name is the same
 * either way. A day with no regular reading gives null, which the join turns into the text "null".
 * The last test also checks that finding a weekday's coming Shabbat leaves the shared calendar on
 * the weekday.
 */
package com.zenrirex.jewishutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SedraTest {

  /**
   * One Sedra is reused as well, so a name can't be left over from an earlier case without the
   * asserts catching it.
   */
  private final Sedra sedra = new Sedra();
  // One calendar reused for every date, as DialogHebEngDatePicker does.
  private final JewishCalendar jc = new JewishCalendar();

  /**
   * Sets jc to the date and flags, then returns "English|Hebrew" for that date.
   */
  private String sedraOn(int year, int month, int day, boolean inIsrael, boolean ashkenazis) {
    Calendar c = Calendar.getInstance();
    c.clear();
    // clear() drops the current time's fields, so only the date and 10:00 remain.
    c.set(year, month, day, 10, 0);
    jc.setDate(c);
    // Both flags are set on every call because jc keeps whatever the case before left on it.
    jc.setInIsrael(inIsrael);
    jc.setIsAshkenazis(ashkenazis);
    sedra.setJewishCalendar(jc);
    return sedra.getSedraEnglish() + "|" + sedra.getSedraHebrew();
  }

  /** Shabbat readings in both spellings, a joined one, and weekdays giving the coming Shabbat. */
  @Test
  public void namesTheShabbatReadingInBothSpellingsAndHebrew() {
    String bereishis = "\u05D1\u05E8\u05D0\u05E9\u05D9\u05EA";
    // Same day with only the Ashkenazi flag changed: the English spelling changes and the Hebrew
    // stays.
    assertEquals("Bereishis|" + bereishis, sedraOn(2023, Calendar.OCTOBER, 14, false, true));
    assertEquals("Bereshit|" + bereishis, sedraOn(2023, Calendar.OCTOBER, 14, false, false));
    // Wednesday before that Shabbat
    assertEquals("Bereishis|" + bereishis, sedraOn(2023, Calendar.OCTOBER, 11, false, true));

    String toldos = "\u05EA\u05D5\u05DC\u05D3\u05D5\u05EA";
    assertEquals("Toldos|" + toldos, sedraOn(2023, Calendar.NOVEMBER, 18, false, true));
    // The Israel schedule gives the same reading this week, in the spelling of a non-Ashkenazi
    // setting.
    assertEquals("Toldot|" + toldos, sedraOn(2023, Calendar.NOVEMBER, 18, true, false));

    String vayakhelPekudei = "\u05D5\u05D9\u05E7\u05D4\u05DC \u05E4\u05E7\u05D5\u05D3\u05D9";
    assertEquals("Vayakhel-Pekudei|" + vayakhelPekudei, sedraOn(2023, Calendar.MARCH, 18, false, true));
    // Wednesday before that Shabbat, in Israel
    assertEquals("Vayakhel-Pekudei|" + vayakhelPekudei, sedraOn(2023, Calendar.MARCH, 15, true, false));
    assertEquals("Shemot|\u05E9\u05DE\u05D5\u05EA", sedraOn(2024, Calendar.JANUARY, 6, false, false));
  }

  /**
   * The diaspora keeps an eighth day of Pesach, so Israel reads one portion ahead until the
   * diaspora joins two.
   */
  @Test
  public void followsTheIsraelOrDiasporaSchedule() {
    String achreiMos = "\u05D0\u05D7\u05E8\u05D9 \u05DE\u05D5\u05EA";
    // Shabbat 22 Nisan 5782: Yom Tov outside Israel, Achrei Mos in Israel
    assertEquals("null|null", sedraOn(2022, Calendar.APRIL, 23, false, true));
    // The same Shabbat is a festival day outside Israel but a regular reading inside it, and a
    // week later Israel is still one portion ahead.
    assertEquals("Achrei Mos|" + achreiMos, sedraOn(2022, Calendar.APRIL, 23, true, true));
    assertEquals("Achrei Mos|" + achreiMos, sedraOn(2022, Calendar.APRIL, 30, false, true));
    assertEquals("Kedoshim|\u05E7\u05D3\u05D5\u05E9\u05D9\u05DD", sedraOn(2022, Calendar.APRIL, 30, true, true));

    // Only the English half is compared; split takes a regex, so the bar has to be escaped.
    assertEquals("Chukas-Balak", sedraOn(2020, Calendar.JULY, 4, false, true).split("\\|")[0]);
    assertEquals("Chukat-Balak", sedraOn(2020, Calendar.JULY, 4, false, false).split("\\|")[0]);
    // That same week Israel reads the second portion alone, while the diaspora joins the two.
    assertEquals("Balak|\u05D1\u05DC\u05E7", sedraOn(2020, Calendar.JULY, 4, true, false));
  }

  /** Yom Tov and Chol Hamoed Shabbatot have no regular reading, nor do the weekdays before them. */
  @Test
  public void festivalShabbatGivesNullAndTheCalendarIsLeftAlone() {
    // 15 Tishrei 5784, first day of Sukkos
    assertEquals("null|null", sedraOn(2023, Calendar.SEPTEMBER, 30, false, true));
    // 22 Tishrei 5784, Shmini Atzeres (Simchas Torah in Israel)
    assertEquals("null|null", sedraOn(2023, Calendar.OCTOBER, 7, true, false));
    // Thursday of Chol Hamoed, whose Shabbat is Shmini Atzeres
    assertEquals("null|null", sedraOn(2023, Calendar.OCTOBER, 5, false, true));
    // 20 Tishrei 5783, Chol Hamoed Shabbat
    assertEquals("null|null", sedraOn(2022, Calendar.OCTOBER, 15, false, true));

    // A weekday is looked up through its Shabbat without moving the caller's calendar.
    sedraOn(2023, Calendar.OCTOBER, 11, false, true);
    // The Hebrew fields and the wrapped Calendar are checked one by one, since a change to either
    // would be seen by the caller; all still hold the weekday that was set, civil day 11.
    assertEquals(26, jc.day);
    assertEquals(6, jc.month);
    assertEquals(5784, jc.year);
    assertEquals(4, jc.dow);
    assertEquals(11, jc.getCalendar().get(Calendar.DAY_OF_MONTH));
  }
}
