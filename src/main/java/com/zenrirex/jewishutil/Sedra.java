/*
 * Finds the English and Hebrew names of the weekly portion for the Shabbat on or after a date. The
 * constructor prepares three kosherjava formatters: Ashkenazi spellings adjusted from the
 * library's own list, Sefardi spellings built from SEFARDI_NAMES, and Hebrew letters. The two
 * transliterated lists name joined portions from their parts. setJewishCalendar moves to Shabbat,
 * asks kosherjava for the portion under the chosen Israel schedule, and stores both names for the
 * getters.
 */
package com.zenrirex.jewishutil;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar.Parsha;

import java.util.Calendar;
import java.util.EnumMap;

/**
 * The weekly Torah portion read on the Shabbat of a JewishCalendar's week: on Shabbat its own
 * reading, on a weekday the reading of the coming Shabbat. Both names are null when that Shabbat
 * has no regular reading (Yom Tov or Chol Hamoed). The schedule follows in_israel, and the English
 * spelling follows is_ashkenazis ("Bereishis", "Toldos") or not ("Bereshit", "Toldot"). Joined
 * portions read as one, such as "Vayakhel-Pekudei".
 */
public class Sedra {

  /**
   * Sefardi spellings of the single portions, in the order of Parsha from BERESHIS to
   * VZOS_HABERACHA.
   */
  private static final String[] SEFARDI_NAMES =
  {
    "Bereshit", "Noach", "Lech Lecha", "Vayera", "Chayei Sara", "Toldot", "Vayetzei", "Vayishlach",
    "Vayeshev", "Miketz", "Vayigash", "Vayechi",
    "Shemot", "Vaera", "Bo", "Beshalach", "Yitro", "Mishpatim", "Terumah", "Tetzaveh", "Ki Tisa",
    "Vayakhel", "Pekudei",
    "Vayikra", "Tzav", "Shmini", "Tazria", "Metzora", "Achrei Mot", "Kedoshim", "Emor", "Behar",
    "Bechukotai",
    "Bamidbar", "Nasso", "Beha'alotcha", "Sh'lach", "Korach", "Chukat", "Balak", "Pinchas", "Matot",
    "Masei",
    "Devarim", "Vaetchanan", "Eikev", "Re'eh", "Shoftim", "Ki Teitzei", "Ki Tavo", "Nitzavim",
    "Vayeilech", "Ha'Azinu", "Vezot Haberacha"
  };

  /**
   * Each joined portion followed by its two parts; its English name is the parts' names joined
   * with a hyphen.
   */
  private static final Parsha[][] JOINED =
  {
    {Parsha.VAYAKHEL_PEKUDEI, Parsha.VAYAKHEL, Parsha.PEKUDEI},
    {Parsha.TAZRIA_METZORA, Parsha.TAZRIA, Parsha.METZORA},
    {Parsha.ACHREI_MOS_KEDOSHIM, Parsha.ACHREI_MOS, Parsha.KEDOSHIM},
    {Parsha.BEHAR_BECHUKOSAI, Parsha.BEHAR, Parsha.BECHUKOSAI},
    {Parsha.CHUKAS_BALAK, Parsha.CHUKAS, Parsha.BALAK},
    {Parsha.MATOS_MASEI, Parsha.MATOS, Parsha.MASEI},
    {Parsha.NITZAVIM_VAYEILECH, Parsha.NITZAVIM, Parsha.VAYEILECH}
  };

  // Formatters belong to this instance only, so separate instances may run on separate threads.
  private final HebrewDateFormatter ashkenaziFormatter = new HebrewDateFormatter();
  private final HebrewDateFormatter sefardiFormatter = new HebrewDateFormatter();
  private final HebrewDateFormatter hebrewFormatter = new HebrewDateFormatter();

  /**
   * Both names stay null until setJewishCalendar runs, and again after a Shabbat with no regular
   * reading.
   */
  private String sedraEnglish;
  private String sedraHebrew;

  public Sedra() {
    EnumMap<Parsha, String> ashkenazi = ashkenaziFormatter.getTransliteratedParshiosList();
    // Only Bereishis is respelled; every other Ashkenazi name comes from the library's list.
    ashkenazi.put(Parsha.BERESHIS, "Bereishis");
    EnumMap<Parsha, String> sefardi = new EnumMap<Parsha, String>(Parsha.class);
    Parsha[] parshiyos = Parsha.values();
    for (int i = 0; i < SEFARDI_NAMES.length; i++) {
      // Relies on the Parsha constants from BERESHIS to VZOS_HABERACHA being consecutive and in
      // SEFARDI_NAMES order; for example, i = 5 maps BERESHIS's ordinal plus 5 to "Toldot".
      sefardi.put(parshiyos[Parsha.BERESHIS.ordinal() + i], SEFARDI_NAMES[i]);
    }
    for (Parsha[] joined : JOINED) {
      // Runs after the single names are in both maps, so each part is found; for example,
      // "Vayakhel" and "Pekudei" give "Vayakhel-Pekudei".
      ashkenazi.put(joined[0], ashkenazi.get(joined[1]) + "-" + ashkenazi.get(joined[2]));
      sefardi.put(joined[0], sefardi.get(joined[1]) + "-" + sefardi.get(joined[2]));
    }
    ashkenaziFormatter.setTransliteratedParshiosList(ashkenazi);
    sefardiFormatter.setTransliteratedParshiosList(sefardi);
    // Only this formatter switches to Hebrew letters; the other two stay transliterated.
    hebrewFormatter.setHebrewFormat(true);
  }

  /**
   * Works out both names from jc's date, in_israel and is_ashkenazis as they are now. jc is only
   * read, never changed or kept, so the caller may reuse it for other dates.
   */
  public void setJewishCalendar(JewishCalendar jc) {
    // Cleared first so that an early return does not leave the names from a previous date.
    sedraEnglish = null;
    sedraHebrew = null;

    // getCalendar returns a copy, so moving it to Shabbat leaves jc alone.
    Calendar shabbat = jc.getCalendar();
    // SATURDAY is 7, so a Wednesday (4) moves ahead 3 days, a Sunday (1) moves ahead 6 days and a
    // Saturday stays put.
    shabbat.add(Calendar.DATE, Calendar.SATURDAY - shabbat.get(Calendar.DAY_OF_WEEK));
    com.kosherjava.zmanim.hebrewcalendar.JewishCalendar reading =
        new com.kosherjava.zmanim.hebrewcalendar.JewishCalendar(shabbat);
    // Set before getParshah, because the Israel and diaspora schedules can give different
    // portions.
    reading.setInIsrael(jc.in_israel);
    // NONE means the Shabbat has no regular reading, so both names stay null.
    if (reading.getParshah() == Parsha.NONE) {
      return;
    }
    sedraEnglish = (jc.is_ashkenazis ? ashkenaziFormatter : sefardiFormatter).formatParsha(reading);
    // The Hebrew name does not depend on is_ashkenazis.
    sedraHebrew = hebrewFormatter.formatParsha(reading);
  }

  public String getSedraEnglish() {
    return sedraEnglish;
  }

  public String getSedraHebrew() {
    return sedraHebrew;
  }
}
