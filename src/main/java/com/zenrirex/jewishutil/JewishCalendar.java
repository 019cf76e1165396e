package com.zenrirex.jewishutil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Date state lives in public mutable fields. Callers who write day, month or dow directly get
 * predicates computed from those values, with no check against the Gregorian date.
 */
public class JewishCalendar implements Cloneable {

  /**
   * Indexed by the month field: 11 is the Adar of a regular year, and 12 and 13 are the two Adars
   * of a leap year.
   */
  public static String[] monthsEnglish =
  {
    "Nisan", "Iyyar", "Sivan", "Tammuz", "Av", "Elul", "Tishrei", "Cheshvan",
    "Kislev", "Tevet", "Shevat", "Adar", "Adar I", "Adar II"
  };
  /**
   * Has the same order and length (14) as monthsEnglish, so one month index serves both arrays.
   */
  public static String[] monthsHebrew =
  {
    "\u05E0\u05D9\u05E1\u05DF", "\u05D0\u05D9\u05D9\u05E8", "\u05E1\u05D9\u05D5\u05DF", "\u05EA\u05DE\u05D5\u05D6", "\u05D0\u05D1", "\u05D0\u05DC\u05D5\u05DC",
    "\u05EA\u05E9\u05E8\u05D9", "\u05D7\u05E9\u05D5\u05DF", "\u05DB\u05E1\u05DC\u05D5", "\u05D8\u05D1\u05EA", "\u05E9\u05D1\u05D8", "\u05D0\u05D3\u05E8",
    "\u05D0\u05D3\u05E8 \u05D0", "\u05D0\u05D3\u05E8 \u05D1"
  };
  /**
   * Has 30 entries read at index day - 1 by getHebrewDay, so day must be between 1 and 30.
   */
  public static String[] daysHebrew =
  {
    "\u05D0", "\u05D1", "\u05D2", "\u05D3", "\u05D4", "\u05D5", "\u05D6", "\u05D7", "\u05D8", "\u05D9",
    "\u05D9\u05F4\u05D0", "\u05D9\u05F4\u05D1", "\u05D9\u05F4\u05D2", "\u05D9\u05F4\u05D3", "\u05D8\u05F4\u05D5", "\u05D8\u05F4\u05D6", "\u05D9\u05F4\u05D6", "\u05D9\u05F4\u05D7", "\u05D9\u05F4\u05D8",
    "\u05DB", "\u05DB\u05F4\u05D0", "\u05DB\u05F4\u05D1", "\u05DB\u05F4\u05D2", "\u05DB\u05F4\u05D3", "\u05DB\u05F4\u05D4", "\u05DB\u05F4\u05D5", "\u05DB\u05F4\u05D6", "\u05DB\u05F4\u05D7", "\u05DB\u05F4\u05D8",
    "\u05DC"
  };

  /**
   * Length of the current Hebrew month, 29 or 30, set by civ2heb. tehillimMonthlyCycleEndChapter
   * reads it on day 29.
   */
  public int dom;
  /**
   * Comes from DOW with Sunday = 1, the same numbering as the java.util.Calendar constants used in
   * the switches below.
   */
  public int dow;

  /**
   * Hebrew day (from 1), month index and Hebrew year number, all written by civ2heb.
   */
  public int day;
  public int month;
  public int year;
  /**
   * Copied from the Calendar in setDate. The hour > 6 and hour <= 6 tests treat hours 0 to 6 as
   * the tail of the previous evening.
   */
  public int hour;
  public int minute;

  /**
   * Gregorian date as read in setDate, with the month from 1 to 12. Only the tal umatar checks
   * read these fields.
   */
  private int gregDay;
  private int gregMonth;
  private int gregYear;

  /**
   * These fields are static, so every instance shares them. A cutoff computed for one Hebrew year
   * is reused by any object asking during Elul of that year, and -1 means nothing is cached yet.
   */
  static int cachedCutoffDay = -1;
  static int cachedCutoffYear = -1;

  // Last Elul day before Selichot begin, from the weekday of the coming Rosh Hashana (Tishrei 1 of
  // year + 1). Only called in Elul; cached for the Hebrew year it was computed for.
  private int computeCutoffDay() {
    if (JewishCalendar.cachedCutoffDay != -1 && JewishCalendar.cachedCutoffYear == year) {
      return JewishCalendar.cachedCutoffDay;
    }
    int weeksBack = 0;
    // Rosh Hashana is 30 - day days after this Elul day.
    int dow = (this.dow + 29 - day) % 7 + 1;
    // Selichot start on the Sunday before Rosh Hashana, a week earlier when it falls on Monday or
    // Tuesday, so the cutoff is the Shabbat before: e.g. a Thursday (5) gives 30 - 5 = 25 and a
    // Monday (2) gives 30 - 7 - 2 = 21.
    if ((dow == Calendar.MONDAY) || (dow == Calendar.TUESDAY)) {
      // With day 25 on a Wednesday (4): (4 + 29 - 25) % 7 + 1 = 2, a Monday, so this branch runs.
      weeksBack = 2;
    } else {
      weeksBack = 1;
    }
    JewishCalendar.cachedCutoffDay = 30 - (((weeksBack - 1) * 7) + dow);
    JewishCalendar.cachedCutoffYear = year;
    return JewishCalendar.cachedCutoffDay;
  }

  /**
   * Takes the current moment from CalendarDebug and converts it through the Date constructor.
   */
  public JewishCalendar() {
    this(CalendarDebug.getInstance().getTime());
  }

  /**
   * Set only when civ2heb's month walk reaches Kislev (index 8) in a deficient year. For dates
   * before Kislev it stays false even in such a year, so it is meaningful only from Kislev on,
   * which is where isChanukah and getHolidays read it.
   */
  private boolean shortKislev;

  /**
   * Selects the Ashkenazi spelling of several labels in getHolidays.
   */
  public boolean is_ashkenazis;
  /**
   * In getHolidays, only the Rosh Chodesh label switches to monthsHebrew.
   */
  public boolean is_hebrew;

  /**
   * Read live by the predicates. in_israel switches between one-day and two-day festival rules,
   * and in_jerusalem moves the Purim-related days by one.
   */
  public boolean in_israel;
  public boolean in_jerusalem;
  /**
   * Private copy of the Calendar passed to setDate. getCalendar hands out further copies so
   * callers cannot change it.
   */
  public Calendar calendar;

  // Convert integer to Hebrew numeral string
  // A single letter gets a geresh after it, longer numbers get gershayim before the last letter
  public static String getHebrewFromNum(int n) {
    // Each table maps one decimal digit to letters. Hundreds above 400 are built from two or three
    // letters.
    String[] hundreds = {"", "\u05E7", "\u05E8", "\u05E9", "\u05EA", "\u05EA\u05E7", "\u05EA\u05E8", "\u05EA\u05E9", "\u05EA\u05EA", "\u05EA\u05EA\u05E7"};
    String[] tens = {"", "\u05D9", "\u05DB", "\u05DC", "\u05DE", "\u05E0", "\u05E1", "\u05E2", "\u05E4", "\u05E6"};
    String[] tens_final = {"", "\u05D9", "\u05DA", "\u05DC", "\u05DD", "\u05DF", "\u05E1", "\u05E2", "\u05E3", "\u05E5"};
    String[] fifteen_sixteen = {"\u05D8\u05F4\u05D5", "\u05D8\u05F4\u05D6"};
    String[] units = {"", "\u05D0", "\u05D1", "\u05D2", "\u05D3", "\u05D4", "\u05D5", "\u05D6", "\u05D7", "\u05D8"};
    // is_final is true exactly when the part below 1000 is 0 to 10, a whole ten below 100, or a
    // whole hundred up to 400. These are the cases this code writes with at most one letter, and
    // they get a trailing geresh instead of inner gershayim.
    boolean is_final = (n % 1000 < 11) || (((n % 1000) < 100) && ((n % 1000) % 10 == 0)) || ((n % 1000 <= 400) && ((n % 1000) % 100 == 0));
    int t = n / 1000;
    StringBuffer sb = new StringBuffer();
    // Thousands are written only when n is an exact multiple of 1000. Otherwise t is ignored, so
    // 5784 is rendered from 784 alone.
    if (n % 1000 == 0) {
      sb.append(units[t]);
      sb.append("\u05F3");
      sb.append(" ");
      sb.append("\u05D0\u05DC\u05E4\u05D9\u05DD");
    }
    // For n = 784: hundreds[7] gives two letters, then tens[8] and units[4] add two more. is_final
    // is false, so gershayim go before the fourth letter.
    sb.append(hundreds[n % 1000 / 100]);
    // The check uses n % 100, so 115 or 316 also take these fixed strings, which already contain
    // gershayim.
    if (n % 100 == 15) {
      sb.append(fifteen_sixteen[0]);
    } else if (n % 100 == 16) {
      sb.append(fifteen_sixteen[1]);
    } else if ((n % 10) == 0) {
      if (!is_final)
        sb.append(tens_final[(n % 100) / 10]);
      else
        sb.append(tens[(n % 100) / 10]);
    } else {
      sb.append(tens[(n % 100) / 10]);
      sb.append(units[n % 100 % 10]);
    }
    if (!is_final) {
      // The insert goes before the last character. For 15 or 16 this doubles the mark already
      // present, and the loop then removes the duplicate: 115 ends as three letters with one mark
      // before the last.
      sb.insert(sb.length() - 1, "\u05F4");
      while (sb.indexOf("\u05F4" + "\u05F4") >= 0)
        sb.deleteCharAt(sb.indexOf("\u05F4" + "\u05F4"));
    } else {
      sb.append("\u05F3");
    }
    return sb.toString();
  }

  public static String getHebrewFromNumNoGersh(int n) {
    // Removes both kinds of mark. For exact thousands, the space and the trailing word remain.
    String h = getHebrewFromNum(n);
    return h.replace("\u05F4", "").replace("\u05F3", "");
  }

  // Get day of week (Sunday = 1)
  public int DOW(int d, int m, int y) {
    int m1;
    int y1;
    int c1;
    // m1 is 1 for January and February and 0 otherwise, which moves those months to the end of the
    // previous year. The Math.floor call has no effect on int division.
    m1 = (int) Math.floor((14 - m) / 12);
    y1 = y - m1;
    c1 = y1 + y1 / 4 - y1 / 100 + y1 / 400 + (m + 12 * m1 - 2) * 31 / 12;
    // Trace for 1 January 2000: y1 = 1999, c1 = 1999 + 499 - 19 + 4 + 11 * 31 / 12 (28) = 2511.
    // Then (1 + 2511) % 7 + 1 = 7, a Saturday.
    return (d + c1) % 7 + 1;
  }

  // Perform Gauss calculation to get molad day
  public int Gauss(int y) {
    // Applies Gauss's Passover formula. civ2heb treats the result as the March-based day number of
    // 15 Nisan in Hebrew year y, so values above 31 fall in April.
    int k, b, c, t, h ;
    float g, e;
    // k places the year in the 19-year cycle and b in the four-year cycle. Math.floor has no
    // effect on these int remainders.
    k = (int) Math.floor((12 * y + 17) % 19);
    b = (int) Math.floor(y % 4);
    g = (float) (32.044093161144d + 1.5542417966212d * k + b / 4.0d - 0.0031777940220923d * y );
    if (g < 0) g--;
    t = (int) Math.floor(g);
    g  = (g < 0) ? g + 1 : g;
    // e is the fractional part of g. The thresholds below compare against it.
    e = g - t;
    // c is the weekday of day t, as computed by this formula.
    c = (int) Math.floor((t + b * 5 + y * 3 + 5) % 7);
    // Moves the day by one or two depending on c, the cycle position k and the fraction e.
    if (c == 0 && k > 11 && e >= 0.8977237654321d) {
      h = t + 1;
    } else if (c == 1 && k > 6 && e >= 0.63287037037037d) {
      h = t + 2;
    } else if (c == 2 || c == 4 || c == 6) {
      h = t + 1;
    } else {
      h = t;
    }
    // The century term shifts the result to the Gregorian calendar. For y = 5784, y - 3760 = 2024,
    // giving 20 - 5 - 2 = 13 days.
    return (int) ((h + 0.0d + Math.floor((y - 3760) / 100) - Math.floor((y - 3760) / 400) - 2));
  }

  // Calculate Hebrew date based on Gregorian date
  // Does not take time/clock into account
  public void civ2heb(int cgd, int cgm, int cgy) {
    // Counts days from March 1 of the Gregorian year. It places the date relative to 1 Nisan using
    // Gauss, then walks Hebrew month lengths to find the month and day. The time of day is
    // ignored.
    int y, m, d, e, ge1, ge2;
    int dm = 0;
    shortKislev = false;
    dow = DOW(cgd, cgm, cgy);
    // Starts the year in March, so February's extra day falls at the year's end. Jan and Feb
    // become months 11 and 12 of the previous year.
    m = cgm - 2;
    y = cgy;
    if (m <= 0) {
      m += 12;
      y--;
    }
    // Gives the 1-based day within the March-based year. For 1 April (m = 2): 1 + 30 + 14 / 12 =
    // 32, March's 31 days plus one.
    d = (int) (cgd + Math.floor(m - 1) * 30 + Math.floor((m * 7) / 12));
    ge1 = Gauss(y + 3760);
    ge2 = Gauss(y + 3761);
    // The date precedes 1 Nisan, so it belongs to the previous spring's Hebrew year. Adding 365,
    // or 366 when February of y had 29 days, re-expresses d from the previous March. leap is
    // checked before y-- for that reason.
    if (d <= ge1 - 15) {
      d += 365;
      if (leap(y)) d++;
      y--;
      ge1 = Gauss(y + 3760);
      ge2 = Gauss(y + 3761);
    }

    // ge1 is 15 Nisan, so 1 Nisan at ge1 - 14 now gives d = 1.
    d -= (ge1 - 15);
    // e % 30: 0 for a deficient year, 2 for a complete year; e >= 30 in a leap year
    e = ge2 - (ge1 - 12);
    if (leap(y + 1)) e++;
    m = 0;
    // Walks the months from Nisan, which have alternating 30 and 29 days, with Cheshvan stretched
    // and Kislev shortened as e dictates. The walk stops at 11, so days left beyond Shevat fall in
    // Adar.
    while (m < 11) {
      int len;
      if (m == 7 && e % 30 == 2) {
        len = 30;
      } else if (m == 8 && e % 30 == 0) {
        shortKislev = true;
        len = 29;
      } else {
        len = 30 - m % 2;
      }
      if (d <= len) break;
      d -= len;
      m++;
    }
    // In a leap year, the first 30 days after Shevat are Adar I (index 12) and the rest Adar II
    // (13). For example, d = 35 becomes day 5 of Adar II.
    if (m == 11 && e >= 30) {
      if (d > 30) {
        d -= 30;
        dm = 2;
      } else {
        dm = 1;
      }
    }
    // Tishrei (index 6) starts a new Hebrew year. March-based year 2023 thus yields 5783 for Nisan
    // to Elul and 5784 from Tishrei on.
    if (m >= 6) y++;
    if (m == 11) m += dm;
    // Uses the same length rule as the walk. Adar I (12) comes out at 30 days, and Adar (11) and
    // Adar II (13) at 29.
    dom = (e % 30 == 2 && m == 7 ? 30 : (e % 30 == 0 && m == 8 ? 29 : 30 - m % 2));
    day = d;
    month = m;
    year = y + 3760;
  }

  @Override
  public Object clone() {
    Object o = null;
    try {
      // Object.clone copies fields shallowly, so the clone shares this object's Calendar instance.
      o = super.clone();
    } catch (CloneNotSupportedException e) {
      System.out.print("Required by the compiler. Should never be reached since we implement clone()");
    }
    return o;
  }

  public Calendar getCalendar() {
  	return (Calendar)calendar.clone();
  }

  public String getDateEnglish() {
    return Integer.toString(day) + " " + getEnglishMonth() + " " + Integer.toString(year);
  }
  public String getDateHebrew() {
    return getHebrewDay() + " " + getHebrewMonth() + " " + getHebrewYear();
  }
  public String getEnglishMonth() {
    return monthsEnglish[month];
  }
  public String getHebrewDay() {
    return daysHebrew[day - 1];
  }
  public String getHebrewMonth() {
    return monthsHebrew[month];
  }
  public String getHebrewYear() {
    return getHebrewFromNum(year);
  }

  public List<String> getHolidays() {
    return getHolidays(false);
  }

  public boolean isBedikasChametz() {
    // Falls on 13 Nisan unless that is Friday or Shabbat. When 12 Nisan is a Thursday, 12 Nisan
    // counts instead.
    return ((month == 0 && day == 13 && dow != 6 && dow != 7) ||
            (month == 0 && day == 12 && dow == 5));
  }
  /**
   * Same condition as isBehab1: a Monday in Iyyar or Cheshvan falling on days 5 to 8 or 10.
   */
  public boolean isBehab() {
    return (
      (month == 1 || month == 7) && dow == 2 && (
        (day >= 5 && day <= 8)
        || (day == 10)
      )
    );
  }
  public boolean isBehab1() {
    return (
      (month == 1 || month == 7) && dow == 2 && (
        (day >= 5 && day <= 8)
        || (day == 10)
      )
    );
  }
  /**
   * Checks the Thursday after isBehab1's Monday: days 8 to 11 or 13.
   */
  public boolean isBehab2() {
    return (
      (month == 1 || month == 7) && dow == 5 && (
        (day >= 8 && day <= 11)
        || (day == 13)
      )
    );
  }
  /**
   * Checks the Monday after isBehab2's Thursday: days 12 to 15 or 17.
   */
  public boolean isBehab3() {
    return (
      (month == 1 || month == 7) && dow == 2 && (
        (day >= 12 && day <= 15)
        || (day == 17)
      )
    );
  }
  public boolean isBesamim() {
    // In the evening, a Saturday counts unless the Tisha B'Av night begins. In hours 0 to 6, a
    // Sunday counts unless it is Tisha B'Av itself.
    if (hour > 6) {
      return (dow == 7 && !isLeilTishaBAv());
    } else {
      return (dow == 1 && !isTishaBAv());
    }
  }

  public boolean isBeurChametz() {
    // Falls on 14 Nisan except on Shabbat. When 13 Nisan is a Friday, 13 Nisan counts instead.
    return ((month == 0 && day == 14 && dow != 7 && dow != 0) ||
            (month == 0 && day == 13 && dow == 6));
  }

  public boolean isCandleLighting() {
    return (dow == 6
      || isErevRoshHashana()
      || isErevYomKippur()
      || isErevSukkot()
      || isHoshanaRaba()
      || isErevPesach()
      || isErevPesachSecondDays()
      || isErevShavuot()
    );
  }

  public boolean isChanukah() {
    // Always yields eight days. With a 30-day Kislev that is 25 to 30 Kislev plus 1 to 2 Tevet;
    // with a 29-day Kislev it is 25 to 29 Kislev plus 1 to 3 Tevet.
    return (month == 8 && day >= 25) || (month == 9 && day <= 2) || (month == 9 && day == 3 && isShortKislev());
  }

  public boolean isCholHamoed() {
    // Israel counts days 16 to 20 of Tishrei and Nisan. Elsewhere the range starts at 17, since
    // isYomTov includes day 16 there. 21 Tishrei is left to isHoshanaRaba.
    if (in_israel) {
        if (month == 6 && day >= 16 && day <= 20) return true;
        if (month == 0 && day >= 16 && day <= 20) return true;
    } else {
        if (month == 6 && day >= 17 && day <= 20) return true;
        if (month == 0 && day >= 17 && day <= 20) return true;
    }
    return false;
  }

  public boolean isErevChanukah() {
    return (month == 8 && day == 24);
  }

  public boolean isErevPesach() {
    return (month == 0 && day == 14);
  }

  public boolean isErevPesachSecondDays() {
    return (month == 0 && day == 20);
  }

  public boolean isErevRoshHashana() {
    return (month == 5 && day == 29);
  }

  public boolean isErevShavuot() {
    return (month == 2 && day == 5);
  }

  public boolean isErevSukkot() {
    return (month == 6 && day == 14);
  }

  public boolean isErevYomKippur() {
    return (month == 6 && day == 9);
  }

  public boolean isEruvChatzeiros() {
    return (dow == 6
      || isEruvTavshilin()
      || isErevYomKippur()
    );
  }

  public boolean isEruvTavshilin() {
    // For the listed festival eves, Israel uses Thursday only, plus Wednesday for Erev Rosh
    // Hashana. Elsewhere both Wednesday and Thursday count.
    if (isErevRoshHashana() ||
        isErevSukkot() ||
        isHoshanaRaba() ||
        isErevShavuot() ||
        isErevPesach() ||
        isErevPesachSecondDays()) {
      if ((in_israel && dow == 5) || (isErevRoshHashana() && dow == 4)) return true;
      if (!in_israel && (dow == 4 || dow == 5)) return true;
    }
    return false;
  }

  public boolean isFastGedalia() {
    // Falls on 3 Tishrei unless Shabbat, in which case it moves to Sunday the 4th. isFastTammuz
    // applies the same pattern to 17 Tammuz.
    return (month == 6 && ((day == 3 && dow != 7) || (day == 4 && dow == 1)));
  }

  public boolean isFastTammuz() {
    return (month == 3 && ((day == 17 && dow != 7) || (day == 18 && dow == 1)));
  }

  public boolean isFastTevet() {
    return (month == 9 && day == 10);
  }

  public boolean isHallel() {
    return (isSukkot() || isChanukah() || isPesach() || isShavuot() || isRoshChodesh());
  }

  public boolean isHatarasNedarim() {
    return (isErevRoshHashana() || isTenDaysOfRepentance());
  }

  public boolean isHavdalah() {
    // Passes false, so the hour is ignored and only the evening list in isHavdalah(boolean)
    // applies.
    return isHavdalah(false);
  }

  public boolean isHebrewLeapFromYear(int year) {
    // Uses the 19-year cycle test, with long arithmetic. For 5784: 5784 * 7 + 1 = 40489 = 19 *
    // 2131, so the remainder is 0 < 7 and the year is a leap year.
    return (year * 7L + 1) % 19L < 7L;
  }

  public boolean isHebrewLeapYear() {
    // Returns false for Nisan to Elul (0 to 5) whatever the year. Its callers in this class ask
    // only about months 10 to 13.
    return (month >= 6 && isHebrewLeapFromYear(year));
  }

  public boolean isHoshanaRaba() {
    return (month == 6 && day == 21);
  }

  public boolean isKaparos() {
    return isTenDaysOfRepentance();
  }

  public boolean isKiddushLavena() {
    // Checks days 3 to 15 of any month.
    return (day >= 3 && day <= 15);
  }

  public boolean isLagBOmer() {
    return (month == 1 && day == 18);
  }

  /**
   * Covers Monday, Thursday and Shabbat, plus the listed festival and fast days.
   */
  public boolean isLaining() {
    return (
      dow == 2 || dow == 5 || dow == 7
      || isRoshHashana()
      || isFastGedalia()
      || isYomKippur()
      || isSukkot()
      || isChanukah()
      || isFastTevet()
      || isTaanitEsther()
      || isPurim()
      || isPesach()
      || isShavuot()
      || isFastTammuz()
      || isTishaBAv()
      || isRoshChodesh()
    );
  }

  public boolean isLeilMegillatEsther() {
    // Checks the night before the megilla day. In Jerusalem that is 14 Adar, unless 14 is a
    // Friday, in which case it is Thursday the 13th.
    return ((
    (month == 11 || month == 13) &&
    ((day == 13 && !in_jerusalem)
      || (day == 14 && in_jerusalem && dow != 6)
      || (day == 13 && in_jerusalem && dow == 5))));
  }

  public boolean isLeilPurim() {
    return ((month == 11 || month == 13) && ((day == 13 && !in_jerusalem) || (day == 14 && in_jerusalem)));
  }

  public boolean isLeilTishaBAv() {
    // Checks the evening of 8 Av, unless that is a Friday. When 9 Av is Shabbat, the night moves
    // to the end of Shabbat.
    return (month == 4 && ((day == 8 && dow != 6) || (day == 9 && dow == 7)));
  }

  public boolean isMashivHaruach() {
    // Runs from 22 Tishrei through 14 Nisan. month > 6 covers Cheshvan to Adar II.
    if ((month == 6 && day >= 22) || month > 6 || (month == 0 && day < 15)) return true;
    return false;
  }
  public boolean isMashivHaruachWithin30() {
    // Spans 22 to 30 Tishrei plus 1 to 22 Cheshvan, 31 days in all.
    return ((month == 6 && day >= 22) || (month == 7 && day <= 22));
  }

  public boolean isMegillatEsther() {
    // In Jerusalem the reading falls on 15 Adar. When 15 is Shabbat, it falls on Friday the 14th.
    return (
    (month == 11 || month == 13) &&
    (
      (day == 14 && !in_jerusalem)
        || (day == 15 && in_jerusalem && dow != 7)
        || (day == 14 && in_jerusalem && dow == 6)
    )
  );
  }

  public boolean isMeoreiHaAish() {
    // In the evening, Saturday or 10 Tishrei counts. In hours 0 to 6, the next date counts
    // instead.
    if (hour > 6) {
      return (dow == 7 || (month == 6 && day == 10));
    } else {
      return (dow == 1 || (month == 6 && day == 11));
    }
  }

  public boolean isMotzeiShabbosOrYomTov() {
    // In the evening, checks the end of Shabbat and of each festival's last day. In hours 0 to 6,
    // the same nights are checked one date later, so 2 Tishrei becomes 3.
    if (hour > 6) {
      return (dow == 7
        || (month == 6 && day == 2)
        || (month == 6 && day == 10)
        || (month == 6 && day == 16 && !in_israel)
        || (month == 6 && day == 15 && in_israel)
        || (month == 6 && day == 23 && !in_israel)
        || (month == 6 && day == 22 && in_israel)
        || (month == 0 && day == 16 && !in_israel)
        || (month == 0 && day == 15 && in_israel)
        || (month == 0 && day == 22 && !in_israel)
        || (month == 0 && day == 21 && in_israel)
        || (month == 2 && day == 7 && !in_israel)
        || (month == 2 && day == 6 && in_israel)
      );
    } else {
      return (dow == 1
        || (month == 6 && day == 3)
        || (month == 6 && day == 11)
        || (month == 6 && day == 17 && !in_israel)
        || (month == 6 && day == 16 && in_israel)
        || (month == 6 && day == 24 && !in_israel)
        || (month == 6 && day == 23 && in_israel)
        || (month == 0 && day == 17 && !in_israel)
        || (month == 0 && day == 16 && in_israel)
        || (month == 0 && day == 23 && !in_israel)
        || (month == 0 && day == 22 && in_israel)
        || (month == 2 && day == 8 && !in_israel)
        || (month == 2 && day == 7 && in_israel)
      );
    }
  }
  public boolean isPesach() {
    // Runs from 15 Nisan through 21 in Israel or 22 elsewhere.
    return (month == 0 && day >= 15 && day <= (in_israel ? 21 : 22));
  }

  public boolean isPesachSheni() {
    return (month == 1 && day == 14);
  }

  public boolean isPurim() {
    return ((month == 11 || month == 13) && ((day == 14 && !in_jerusalem) || (day == 15 && in_jerusalem)));
  }

  public boolean isPurimChutzLaaretz() {
    // True on 14 Adar only when in_jerusalem is set.
    return ((month == 11 || month == 13) && (day == 14 && in_jerusalem));
  }
  public boolean isPurimKatan() {
    // Checks 14 Adar I (index 12).
    return (month == 12 && day == 14);
  }

  public boolean isRoshChodesh() {
    // Day 30 is produced only in 30-day months. 1 Tishrei is excluded as Rosh Hashana.
    return ((day == 1 || day == 30) && !isRoshHashana());
  }

  public boolean isRoshHashana() {
    return (month == 6 && (day == 1 || day == 2));
  }

  public boolean isSefiratHaOmer() {
    return (sefiratHaOmerDay() != 0);
  }

  public boolean isSelichos() {
    // Covers from 15 Elul through 9 Tishrei, plus the listed fasts and BeHaB Mondays.
    return (isFastTammuz()
      || isFastTevet()
      || isTaanitEsther()
      || isBehab()
      || (month == 5 && day >= 15)
      || (month == 6 && day <= 9)
    );
  }

  public boolean isSelichosElul() {
    // && evaluates left to right, so computeCutoffDay runs only for Elul dates after the 15th that
    // are not Shabbat. This keeps its Elul-only precondition.
    return (
      month == 5
      && dow != 7
      && day > 15
      && day != 29
      && day > computeCutoffDay()
    );
  }

  public boolean isShabbatHachodesh() {
    // Covers a Shabbat on 1 Nisan, or a Shabbat on days 24 to 29 of Adar or Adar II; day > 22 &&
    // day != 23 leaves 24 and up.
    if (0 == month && 7 == dow && 1 == day) return true;
    if (7 == dow && (11 == month || 13 == month) && day > 22 && day != 23) return true;
    return false;
  }

  public boolean isShabbatHagadol() {
    return (month == 0 && dow == 7 && day > 7 && day <= 14);
  }

  public boolean isShabbatHazon() {
    return (month == 4 && day <= 9 && dow == 7);
  }

  public boolean isShabbatNachamu() {
    return (month == 4 && day > 9 && day <= 16 && dow == 7);
  }

  public boolean isShabbatParah() {
    // Outside Jerusalem, covers a Shabbat on day 15, 17 to 21, or 23. In Jerusalem it covers days
    // 16 to 22.
    if ((7 == dow)
        && ((11 == month) || (13 == month))
        && ((!in_jerusalem && (day > 14)
                && (((day <= 21) && (day != 16)) || (day == 23)))
            || ((day > 15) && (day <= 22) && in_jerusalem)))
      return true;
    else
      return false;
  }

  public boolean isShabbatShekalim() {
    if (!isHebrewLeapYear()) return ((dow == 7 && ((month == 10 && day > 24) || (month == 11 && day == 1))));
    return (dow == 7 && ((month == 12 && day > 24) || (month == 13 && day == 1)));
  }

  public boolean isShabbatShuva() {
    return (month == 6 && dow == 7 && day > 2 && day < 10);
  }

  public boolean isShabbatZachor() {
    if (7 == dow && (11 == month || 13 == month)) {
      // Covers a Shabbat on days 8 to 14 outside Jerusalem, or 9 to 15 in Jerusalem.
      return (!in_jerusalem && day > 7 && day <= 14)
          || (in_jerusalem && day > 8 && day <= 15);
    } else {
      return false;
    }
  }

  public boolean isShabbosOrYomTov() {
    // day == 15 || day == 16 && !in_israel groups as day 15 everywhere, or day 16 only outside
    // Israel. This is the same set isYomTov writes with parentheses.
    if (   7       == dow
        || isRoshHashana()
        || isYomKippur()
        || ((month == 6) && (day == 15 || day == 16 && !in_israel))
        || ((month == 6) && (day == 22 || day == 23 && !in_israel))
        || ((month == 0) && (day == 15 || day == 16 && !in_israel))
        || ((month == 0) && (day == 21 || day == 22 && !in_israel))
        || isShavuot()
      ) return true;
    return false;
  }

  public boolean isShavuot() {
    return (
      ((month == 2) &&
      ((day == 6) || (day == 7 && !in_israel)))
    );
  }

  public boolean isShminiAtzeret() {
      return (month == 6 && day == 22);
  }

  public boolean isShortKislev() {
    return shortKislev;
  }

  public boolean isShushanPurim() {
    return ((month == 11 || month == 13) && (day == 15 && !in_jerusalem));
  }

  public boolean isSimchatTorah() {
    // Checks 23 Tishrei, outside Israel only.
    return ((!in_israel) && (month == 6 && day == 23));
  }

  public boolean isSukkot() {
    // Runs from 15 Tishrei through 22 in Israel or 23 elsewhere, so it includes Shmini Atzeret and
    // Simchat Torah.
    return ((month == 6) && (day >= 15 && day <= (in_israel ? 22 : 23)));
  }

  public boolean isTaanitBechorot() {
    // Falls on 14 Nisan unless Shabbat. When 12 Nisan is a Thursday, 12 Nisan counts instead.
    return (month == 0 && ((day == 12 && dow == 5) || (day == 14 && dow != 7)));
  }

  public boolean isTaanitEsther() {
    // Falls on 13 Adar or Adar II unless Shabbat. When 11 is a Thursday, 11 counts instead.
    return ((month == 11 || month == 13) && ((day == 11 && dow == 5) || (day == 13 && dow != 7)));
  }

  public boolean isTachanun() {
    // days on which tachanun is not said
    if (   isRoshHashana()
        || isYomKippur()
        || isErevRoshHashana()
        || isErevYomKippur()
        || isSukkot()
        || isChanukah()
        || isTuBShvat()
        || isPurim()
        || isShushanPurim()
        || isTaanitBechorot()
        || isPesach()
        || isPesachSheni()
        || isLagBOmer()
        || isShavuot()
        || isTishaBAv()
        || isTuBAv()
    ) return false;
    if ((month == 6) && day <= (in_israel ? 23 : 24) && day >= 9) return false; // Erev Yom Kippur through Isru Chag
    // Covers 14 and 15 Adar I (index 12).
    if ((month == 12) && (day == 14 || day == 15)) return false;

    // adar II 16 Sunday
    if ((month == 13) && (day == 16) && (dow == 1)) return false;

    // Excludes all of Nisan, 1 to 12 Sivan in Israel or 1 to 7 elsewhere, Shabbat and Rosh
    // Chodesh.
    return !(month == 0 || (month == 2 && day <= (in_israel ? 12 : 7)) || dow == 7 || isRoshChodesh());
  }

  public boolean isTachanun(int siddur) {
    // Delegates with nusach 0, which matches neither of the nusach tests (3 or 4).
    return isTachanunForNusachId(0, siddur);
  }

  public boolean isTachanunForNusachId(int nusach, int siddur) {
	final int day_max_regular = (in_israel) ? 23 : 24;
	final int day_max_leap = 31;
	// A day never exceeds 30, so siddur 1 frees the rest of Tishrei from the 9th on.
	final int day_max = (siddur == 1) ? day_max_leap : day_max_regular; // last day of Tishrei without tachanun
    if (   isRoshHashana()
        || isYomKippur()
        || isErevRoshHashana()
        || isErevYomKippur()
        || isSukkot()
        || isChanukah()
        || isTuBShvat()
        || isPurim()
        || isShushanPurim()
        || isTaanitBechorot()
        || isPesach()
        || (isPesachSheni() && (nusach != 3))
        || isLagBOmer()
        || isShavuot()
        || isTishaBAv()
        || isTuBAv()
    ) return false;
    if (month == 6 && day <= day_max && day >= 9) return false; // from Erev Yom Kippur
    if ((month == 12) && (day == 14 || day == 15)) return false;

    // adar II 16 Sunday
    if ((month == 13) && (day == 16) && (dow == 1)) return false;
    return !(
    	(month == 0) // entire month of Nisan
        || ((month == 2 && day <= ((in_israel || ((nusach == 3) || (nusach == 4))) ? 12 : 8))) // first days of Sivan
        || (dow == 7) || (isRoshChodesh())
    );
  }

  public boolean isTalMaatar() {
    // In Israel, runs from 7 Cheshvan through 14 Nisan. month > 7 covers Kislev to Adar II.
    if (in_israel) {
      if (month == 7 && day >= 7) return true;
      if (month > 7 || (month == 0 && day < 15)) return true;
    } else {
      // Outside Israel, the start is a Gregorian date. For December 2023, leap(2024) is true, so
      // the start is 6 December; in a non-leap case it is the 5th.
      if (gregMonth == 12 && gregDay >= (leap(gregYear + 1) ? 6 : 5)) return true;
      // Handles Tevet (index 9) onward outside December. December itself is decided by the day
      // rule above.
      if (gregMonth != 12 && month >= 9) return true;
      if (gregMonth == 1 || (month == 0 && day < 15)) return true;
    }
    return false;
  }
  public boolean isTalMaatarNoWithin30() {
    // Runs from 15 Nisan through 15 Iyyar, 31 days.
    return ((month == 0 && day >= 15) || (month == 1 && day <= 15));
  }
  public boolean isTalMaatarWithin30() {
    if (in_israel) {
      return (month == 7 && day >= 7) || (month == 8 && day <= 7);
    } else {
      // In January, gregYear is the year that was gregYear + 1 in December. The same leap test
      // therefore gives matching 6 or 5 at both ends.
      return (gregMonth == 12 && gregDay >= (leap(gregYear + 1) ? 6 : 5)) ||
             (gregMonth == 1 && gregDay <= (leap(gregYear) ? 6 : 5));
    }
  }

  public boolean isTashlich() {
    // Covers 1 to 21 Tishrei.
    return (month == 6 && day <= 21);
  }

  public boolean isTenDaysOfRepentance() {
    return (month == 6 && day >= 2 && day <= 9);
  }

  public boolean isTishaBAv() {
    return (month == 4 && ((day == 9 && dow != 7) || (day == 10 && dow == 1)));
  }

  public boolean isTuBAv() {
    return (month == 4 && day == 15);
  }

  public boolean isTuBShvat() {
    return (month == 10 && day == 15);
  }

  public boolean isYomHaAtzmaut() {
    // Checks Iyyar 3 or 4 on a Thursday, Iyyar 5 unless Monday, Friday or Shabbat, or Iyyar 6 on a
    // Tuesday.
    return (
      (month == 1)
      && (
        (day == 3 && dow == 5)
        || (day == 4 && dow == 5)
        || (day == 5 && (dow != 2 && dow != 6 && dow != 7))
        || (day == 6 && dow == 3)
      )
    );
  }

  public boolean isYomHaShoah() {
    // Checks 26 Nisan on a Thursday, 28 Nisan on a Monday, or 27 Nisan only when it falls on day 3
    // or 5 (Tuesday or Thursday).
    return (
      (month == 0)
      && (
        (day == 26 && dow == 5)
        || (day == 27 && (dow != 1 && dow != 2 && dow != 4 && dow != 7 && dow != 6))
        || (day == 28 && dow == 2)
      )
    );
  }

  public boolean isYomKippur() {
    return (month == 6 && day == 10);
  }

  public boolean isYomKippurKatan() {
    if (isRoshChodesh()) return false;
    // Tishrei, Nisan and Kislev are excluded whatever the day.
    if (month == 6 || month == 0 || month == 8) return false;
    // && binds tighter than ||. Day 29, the last day before Rosh Chodesh, counts from Sunday to
    // Thursday. When it falls on Friday or Shabbat, the Thursday one or two days before it counts
    // instead.
    if ((day == 29 && (dow != 6 && dow != 7)) 
        || (day == 28 || day == 27) && dow == 5)
      return true;
    return false;
  }

  public boolean isYomTov() {
    return (
      isRoshHashana()
      || isYomKippur()
      || ((month == 6) && (day == 15 || (day == 16 && !in_israel)))
      || ((month == 6) && (day == 22 || (day == 23 && !in_israel)))
      || ((month == 0) && (day == 15 || (day == 16 && !in_israel)))
      || ((month == 0) && (day == 21 || (day == 22 && !in_israel)))
      || isShavuot()
    );
  }

  public boolean isYomTovOrHoshanaRabah() {
    // Same as isYomTov with 21 Tishrei added.
    return (
      isHoshanaRaba()
      || isRoshHashana()
      || isYomKippur()
      || ((month == 6) && (day == 15 || (day == 16 && !in_israel)))
      || ((month == 6) && (day == 22 || (day == 23 && !in_israel)))
      || ((month == 0) && (day == 15 || (day == 16 && !in_israel)))
      || ((month == 0) && (day == 21 || (day == 22 && !in_israel)))
      || isShavuot()
    );
  }

  public boolean isYomYerushalayim() {
    return (month == 1 && day == 28);
  }

  public boolean isNotCholMaariv() {
    // True on 1 Tishrei everywhere. Outside Israel it is also true on 15 and 22 Tishrei, 15 and 21
    // Nisan and 6 Sivan.
    if (month == 6 && day == 1) return true;
    if (month == 6 && !in_israel && (day == 15 || day == 22)) return true;
    if (month == 0 && !in_israel && (day == 15 || day == 21)) return true;
    if (month == 2 && !in_israel && (day == 6)) return true;
    return false;
  }

  public boolean leap(int y) {
    // Applies the Gregorian leap rule. civ2heb and the tal umatar checks call it with Gregorian
    // years.
    return (y % 400 == 0 || (y % 100 != 0 && y % 4 == 0));
  }

  public int sefiratHaOmerDay() {
    int omerDay = 0;

    // Traces: 15 Nisan gives 1, 30 Nisan gives 16, 1 Iyyar gives 17, 4 Sivan gives 49, and 5 Sivan
    // gives 50, which falls outside the range and returns 0. Dates up to 14 Nisan also give 0.
    if (month == 0) {
      omerDay = day - 14;
    } else if (month == 1) {
      omerDay = day + 15 + 1;
    } else if (month == 2){
      omerDay = day + 29 + 15 + 1;
    }

    return (omerDay >= 0 && omerDay <= 49) ? omerDay : 0;
  }

  public void setDate(Calendar d) {
    calendar = (Calendar) d.clone();
    gregDay = calendar.get(Calendar.DATE);
    // Calendar.MONTH counts from 0, so the +1 gives the 1 to 12 that DOW and civ2heb expect.
    gregMonth = (calendar.get(Calendar.MONTH) + 1);
    gregYear = calendar.get(Calendar.YEAR);
    // Converts only the date. hour and minute are read afterwards and do not affect day or month.
    civ2heb(gregDay, gregMonth, gregYear);
    hour = calendar.get(Calendar.HOUR_OF_DAY);
    minute = calendar.get(Calendar.MINUTE);
  }

  public void setInIsrael(boolean is_israel) {
  	// Takes effect at the next predicate call. No stored date field depends on location, so
  	// setDate need not be repeated.
  	in_israel = is_israel;
  }

  public void setInJerusalem(boolean is_jerusalem) {
  	in_jerusalem = is_jerusalem;
  }

  public void setIsAshkenazis(boolean is_ashkenazis) {
    this.is_ashkenazis = is_ashkenazis;
  }

  public void setIsHebrew(boolean is_hebrew) {
    this.is_hebrew = is_hebrew;
  }

  public int tehillimDailyCycleEndChapter() {
    // Splits 150 chapters over the week: Sunday reads 1 to 29, and Saturday (the default) reads
    // 120 to 150.
    switch(dow) {
        case Calendar.SUNDAY: return 29;
        case Calendar.MONDAY: return 50;
        case Calendar.TUESDAY: return 72;
        case Calendar.WEDNESDAY: return 89;
        case Calendar.THURSDAY: return 106;
        case Calendar.FRIDAY: return 119;
        default: return 150;
    }
  }

  public int tehillimDailyCycleStartChapter() {
    switch(dow) {
        case Calendar.MONDAY: return 30;
        case Calendar.TUESDAY: return 51;
        case Calendar.WEDNESDAY: return 73;
        case Calendar.THURSDAY: return 90;
        case Calendar.FRIDAY: return 107;
        case Calendar.SATURDAY: return 120;
        default: return 1;
    }
  }
 
  public int tehillimMonthlyCycleEndChapter() {
    // Days 25 and 26 both return chapter 119 as start and end, so that chapter is read across two
    // days.
    switch(day) {
      case 1: return 9;
      case 2: return 17;
      case 3: return 22;
      case 4: return 28;
      case 5: return 34;
      case 6: return 38;
      case 7: return 43;
      case 8: return 48;
      case 9: return 54;
      case 10: return 59;
      case 11: return 65;
      case 12: return 68;
      case 13: return 71;
      case 14: return 76;
      case 15: return 78;
      case 16: return 82;
      case 17: return 87;
      case 18: return 89;
      case 19: return 96;
      case 20: return 103;
      case 21: return 105;
      case 22: return 107;
      case 23: return 112;
      case 24: return 118;
      case 25:
      case 26: return 119;
      case 27: return 134;
      case 28: return 139;
      // A 30-day month ends day 29 at 144 and leaves 145 to 150 for day 30. In a 29-day month, day
      // 29 reads 140 to 150.
      case 29: return (dom == 30) ? 144 : 150;
      default: return 150;
    }
  }
 
  public int tehillimMonthlyCycleStartChapter() {
    switch(day) {
      case 2: return 10;
      case 3: return 18;
      case 4: return 23;
      case 5: return 29;
      case 6: return 35;
      case 7: return 39;
      case 8: return 44;
      case 9: return 49;
      case 10: return 55;
      case 11: return 60;
      case 12: return 66;
      case 13: return 69;
      case 14: return 72;
      case 15: return 77;
      case 16: return 79;
      case 17: return 83;
      case 18: return 88;
      case 19: return 90;
      case 20: return 97;
      case 21: return 104;
      case 22: return 106;
      case 23: return 108;
      case 24: return 113;
      case 25:
      case 26: return 119;
      case 27: return 120;
      case 28: return 135;
      case 29: return 140;
      case 30: return 145;
      default: return 1;
    }
  }
 
  // Constructor
  public JewishCalendar(Date d) {
    // Calendar.getInstance uses the default time zone, which fixes how d's instant maps to a date.
    // Both location flags start false.
    calendar = Calendar.getInstance();
    calendar.setTime(d);
    in_israel = false;
    in_jerusalem = false;
    setDate(calendar);
  }

  /**
   * Builds labels in a fixed order by calling the predicates, and returns an empty list when
   * nothing matches. skipChol true skips the leading block (Erev Rosh Hashana to Erev Sukkot) and
   * the trailing block (Fast of Tevet to Shabbat HaGadol).
   */
  public List<String> getHolidays(boolean skipChol) {
  	ArrayList<String> pretties = new ArrayList<String>();

	if (!skipChol) {
    if (this.isErevRoshHashana()) {
      pretties.add("Erev Rosh Hashana");
    }
    if (isRoshHashana()) {
      pretties.add("Rosh Hashana");
    }
    if (this.isFastGedalia()) {
      pretties.add("Fast of Gedalia");
    }
    if (this.isErevYomKippur()) {
      pretties.add("Erev Yom Kippur");
    }
    if (isYomKippur()) {
      pretties.add("Yom Kippur");
    }
    if (this.isShabbatShuva()) {
      pretties.add(this.is_ashkenazis ? "Shabbos Shuva" : "Shabbat Shuva");
    }
    if (this.isErevSukkot()) {
      pretties.add(this.is_ashkenazis ? "Erev Succos" : "Erev Sukkot");
    }
	}
    // The first match wins. 22 Tishrei is also in isSukkot's range but is labeled only Shmini
    // Atzeret. 21 Tishrei is labeled Hoshana Rabah, since isCholHamoed stops at 20.
    if (isShminiAtzeret()) {
      pretties.add(this.is_ashkenazis ? "Shmini Atzeres" : "Shmini Atzeret");
    } else if (isSimchatTorah()) {
      pretties.add(is_ashkenazis ? "Simchas Torah" : "Simchat Torah");
    } else if (isHoshanaRaba()) {
      pretties.add("Hoshana Rabah");
    } else if (isSukkot() && isCholHamoed()) {
      pretties.add(this.is_ashkenazis ? "Chol Hamoed Succos" : "Chol Hamoed Sukkot");
    } else
    if (isSukkot()) {
      pretties.add(is_ashkenazis ? "Succos" : "Sukkot");
    }

	// With skipChol, 24 Kislev gets no label, because isChanukah is false there.
	if (isErevChanukah() && !skipChol) {
		pretties.add("Chanukah - 1st Night");
	} else if (isChanukah()) {
      // 25 Kislev gives day 1. 1 Tevet gives day 7 after a 30-day Kislev, or day 6 after a 29-day
      // one, where 3 Tevet gives day 8.
      pretties.add("Chanukah - Day " + 
		(month == 8 ? day-24 :
		((!isShortKislev()) ? day+6 :
                day+6-1)));
    }
	if (this.isTuBShvat()) {
      pretties.add("Tu B'Shvat");
    }

    if (this.isPurim()) {
      pretties.add("Purim");
    } else if (this.isPurimKatan()) {
      pretties.add("Purim Katan");
    }

	if (this.isShushanPurim()) {
      pretties.add("Shushan Purim");
    }

	if (this.isPesach() && this.isCholHamoed()) {
		pretties.add("Chol Hamoed Pesach");
	} else if (this.isPesach()) {
		pretties.add("Pesach");
	}

	if (this.isTishaBAv()) {
      pretties.add("Tisha B'Av");
    }

    // Day 30 starts Rosh Chodesh of the next month, so the label uses month + 1; e.g. Adar I (12)
    // day 30 names Adar II (13). In a leap year Shevat (10) day 30 names Adar I (12).
    if (isRoshChodesh()) {
      int monName = month;
      if (day == 1) {
        monName = month;
      } else {
        monName = (month == 10 && isHebrewLeapYear()) ? 12 : month + 1;
      }
	  // is_hebrew affects only this label.
	  if (!is_hebrew) {
	    pretties.add("Rosh Chodesh " + monthsEnglish[monName]);
	  } else {
	    pretties.add("\u05E8\u05D0\u05E9" + " " + 
		"\u05D7\u05D5\u05D3\u05E9" + " " + monthsHebrew[monName]);
	  }
    }

	if (!skipChol) {

	if (this.isFastTevet()) {
      pretties.add("Fast of Tevet");
    }
	if (this.isTaanitEsther()) {
      pretties.add(is_ashkenazis ? "Taanis Esther" : "Taanit Esther");
    }
	if (this.isErevPesach()) {
      pretties.add("Erev Pesach");
    }
	if (this.isYomHaAtzmaut()) {
      pretties.add("Yom Ha'Atzmaut");
    }
	if (this.isYomHaShoah()) {
      pretties.add("Yom HaShoah");
    }
	if (this.isPesachSheni()) {
      pretties.add("Pesach Sheni");
    }
	if (this.isLagBOmer()) {
      pretties.add("Lag B'Omer");
    }
	if (this.isYomYerushalayim()) {
      pretties.add("Yom Yerushalayim");
    }
	if (this.isErevShavuot()) {
      pretties.add(is_ashkenazis ? "Erev Shavuos" : "Erev Shavuot");
    }
	if (isShavuot()) {
      pretties.add(is_ashkenazis ? "Shavuos" : "Shavuot");
    }

	if (this.isFastTammuz()) {
      pretties.add("Fast of Tammuz");
    }
	if (this.isShabbatHazon()) {
      pretties.add(this.is_ashkenazis ? "Shabbos Hazon" : "Shabbat Hazon");
    }

	if (this.isShabbatNachamu()) {
      pretties.add(this.is_ashkenazis ? "Shabbos Nachamu" : "Shabbat Nachamu");
    }

	if (this.isTuBAv()) {
      pretties.add("Tu B'Av");
    }

  	if (this.isShabbatShekalim()) {
      pretties.add(this.is_ashkenazis ? "Parshas Shekalim" : "Parshat Shekalim");
    }

    if (this.isShabbatZachor()) {
      pretties.add(this.is_ashkenazis ? "Parshas Zachor" : "Parshat Zachor");
    }

    if (this.isShabbatParah()) {
      pretties.add(this.is_ashkenazis ? "Parshas Parah" : "Parshat Parah");
    }

    if (this.isShabbatHachodesh()) {
      pretties.add(this.is_ashkenazis ? "Parshas HaChodesh" : "Parshat HaChodesh");
    }

	if (this.isShabbatHagadol()) {
      pretties.add(this.is_ashkenazis ? "Shabbos HaGadol" : "Shabbat HaGadol");
    }
	}
    return pretties;
  }

  public boolean isHavdalah(boolean allowInaccurateTimes) {
    // Any candle-lighting day blocks havdalah. For example, 2 Tishrei on a Friday returns false
    // here, even though it is listed below.
    if (isCandleLighting()) return false;
    // Runs only when the caller opts in and the hour is 0 to 6. It checks the date after each
    // ending day, and also Monday 10 or 11 Av.
    if (allowInaccurateTimes && hour <= 6) {
      // early hours: checks the day after Shabbat or Yom Tov
      if (dow == 1 && !isTishaBAv()) return true;
      if (dow == 2 && month == 4 && (day == 10 || day == 11)) return true;
      return ((month == 6 && day == 3)
          || (month == 6 && day == 11)
          || (month == 6 && day == 17 && !in_israel)
          || (month == 6 && day == 16 && in_israel)
          || (month == 6 && day == 24 && !in_israel)
          || (month == 6 && day == 23 && in_israel)
          || (month == 0 && day == 17 && !in_israel)
          || (month == 0 && day == 16 && in_israel)
          || (month == 0 && day == 23 && !in_israel)
          || (month == 0 && day == 22 && in_israel)
          || (month == 2 && day == 8 && !in_israel)
          || (month == 2 && day == 7 && in_israel)
      );
    }
    // A Shabbat on 9 Av is skipped by the first test. The Sunday, 10 Av, is then reported by the
    // second.
    return ((dow == 7 && !isLeilTishaBAv())
        || (dow == 1 && isTishaBAv())
        || (month == 6 && day == 2)
        || (month == 6 && day == 10)
        || (month == 6 && day == 16 && !in_israel)
        || (month == 6 && day == 15 && in_israel)
        || (month == 6 && day == 23 && !in_israel)
        || (month == 6 && day == 22 && in_israel)
        || (month == 0 && day == 16 && !in_israel)
        || (month == 0 && day == 15 && in_israel)
        || (month == 0 && day == 22 && !in_israel)
        || (month == 0 && day == 21 && in_israel)
        || (month == 2 && day == 7 && !in_israel)
        || (month == 2 && day == 6 && in_israel)
    );
  }
}
