/*
 * Reads and writes app settings in the default SharedPreferences through typed getters that
 * recover when a value is stored with the wrong type, does not parse, or falls outside an allowed
 * list, usually by writing a corrected value back. Five shared helpers do the work:
 * getArrayValPref checks a string against a string-array resource, getIntFromArrayValPref parses
 * that checked string, getIntFromStringPref parses a free-form string, getIntPref reads a native
 * int, and getBooleanPref reads a boolean or parses a string. Each named getter binds a key and a
 * default to one of these helpers, and newJewishCalendar combines four of them. Nothing is cached,
 * so a getter sees changes the moment a setter applies them.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.ArrayRes;
import androidx.annotation.StringRes;

import com.zenrirex.jewishutil.JewishCalendar;
import com.zenrirex.util.RBLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class SiddurSettings {

  /**
   * Each helper fetches the default preferences again instead of holding a reference.
   */
  private static SharedPreferences defaultPrefs(final Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Returns the stored string only if it equals one of the entries in arrayKey. Otherwise it
   * writes the defaultKey string back and returns that. Returns null when the array resource
   * cannot be loaded. Example: with values {"0","1","2"} and a stored "5", it logs, stores the
   * default and returns it.
   */
  public static String getArrayValPref(final Context context, final String key,
                                       final @StringRes int defaultKey, final @ArrayRes int arrayKey) {
    String[] prefVals;
    String savedVal;
    try {
      prefVals = context.getResources().getStringArray(arrayKey);
    } catch (Exception e) {
      RBLog.e("SiddurSettings", key + " values array not found", e, true);
      return null;
    }
    String defVal = context.getString(defaultKey);
    savedVal = defaultPrefs(context).getString(key, defVal);
    List<String> possible = Arrays.asList(prefVals);
    // An unset key yields defVal, which then passes this check if the default is listed. The
    // default itself is never checked against the array, so an unlisted default is still written
    // and returned.
    if (possible.indexOf(savedVal) == -1) {
      RBLog.e("SiddurSettings", key + " Current value not found", true);
      defaultPrefs(context).edit().putString(key, defVal).apply();
      savedVal = defVal;
    }
    return savedVal;
  }

  /**
   * If the entry was stored under another type, getBoolean throws. The method then starts from
   * defaultVal and tries to read the entry as a string through parseBoolean. Example: a stored
   * "Yes" lowercases to "yes" and becomes true. If the string read also throws, because the entry
   * is neither boolean nor string, defaultVal is kept.
   */
  public static boolean getBooleanPref(final Context context, final String key,
                                       final boolean defaultVal) {
    boolean result;
    try {
      result = defaultPrefs(context).getBoolean(key, defaultVal);
    } catch (Exception e) {
      RBLog.e("SiddurSettings", key + " Pref not stored as boolean", e);
      result = defaultVal;
      try {
        String val = defaultPrefs(context).getString(key, null);
        if (val != null) {
          result = parseBoolean(val);
        }
      } catch (Exception out) {
        RBLog.e("SiddurSettings", key + " Pref not stored as parsable string, falling back", out, true);
      }
      // Rewriting the entry as a real boolean replaces the mistyped value, so later reads take the
      // plain getBoolean path.
      defaultPrefs(context).edit().putBoolean(key, result).apply();
    }
    return result;
  }

  public static int getCandleLightingOffset(Context context) {
    return getIntFromStringPref(context, "pref_candleLightingOffset", R.string.pref_candleLightingOffset_default);
  }

  public static String getHebrewName(final Context context) {
    return defaultPrefs(context).getString("my_hebrew_name", null);
  }

  /**
   * Integer.valueOf throws for a null input, so a missing values array also ends up in the
   * fallback branch, as does a listed entry that is not numeric.
   */
  public static int getIntFromArrayValPref(final Context context, final String key,
                                           final @StringRes int defaultKey, final @ArrayRes int arrayKey) {
    String prefVal = getArrayValPref(context, key, defaultKey, arrayKey);
    int result;
    try {
      result = Integer.valueOf(prefVal);
    } catch (Exception e) {
      RBLog.e("SiddurSettings", key + " Pref not stored as parsable integer", e, true);

      String defVal = context.getString(defaultKey);
      try {
        // The default is written back only after it parses, so an unparsable default is never
        // stored. In that case the method returns 0 and leaves the preference as it is.
        result = Integer.valueOf(defVal);
        // We need to fix our pref
        defaultPrefs(context).edit().putString(key, defVal).apply();
      } catch (Exception out) {
        result = 0;
        RBLog.e("SiddurSettings", key + " Default not found or not integer", out, true);
      }
    }

    return result;
  }

  /**
   * An unset key reads as null and fails to parse. The first read of an unset key therefore stores
   * the default as a string. Example: a stored "abc" with default "10" is replaced by "10", and 10
   * is returned.
   */
  public static int getIntFromStringPref(final Context context, final String key, @StringRes int defaultKey) {
    String prefVal = null;
    int result;
    try {
      prefVal = defaultPrefs(context).getString(key, null);
      result = Integer.valueOf(prefVal);
    } catch (Exception e) {
      try {
        result = Integer.valueOf(context.getString(defaultKey, "0"));
      } catch (Exception out) {
        RBLog.e("SiddurSettings", key + " Default not found or not integer", out, true);
        result = 0;
      }
      RBLog.e("SiddurSettings", key + " Pref not stored as parsable string, falling back", e, true);
      // The normalized number is stored even when it is 0 because the default also failed.
      defaultPrefs(context).edit().putString(key, Integer.toString(result)).apply();
    }
    return result;
  }

  /**
   * Reads a native int, unlike getIntFromStringPref. On a type mismatch it returns the parsed
   * default without rewriting the entry, so the mismatch stays and is logged on every read.
   */
  public static int getIntPref(final Context context, final String key,
                               final @StringRes int defaultKey) {
    int defVal;
    try {
      defVal = Integer.valueOf(context.getString(defaultKey, "0"));
    } catch (Exception out) {
      RBLog.e("SiddurSettings", key + " Default not found or not integer", out, true);
      defVal = 0;
    }
    int result;
    try {
      result = defaultPrefs(context).getInt(key, defVal);
    } catch (Exception e) {
      RBLog.e("SiddurSettings", key + " Pref not stored as int", e);
      result = defVal;
    }
    return result;
  }

  public static int getMizrachFormula(Context context) {
    return getIntFromArrayValPref(context, "pref_mizrach_formula", R.string.pref_mizrach_formula_default, R.array.pref_mizrach_formula_values);
  }

  public static String getNameVerseInitials(final Context context) {
    return defaultPrefs(context).getString("name_verse_initials", null);
  }

  public static boolean getPromptForRegistration(Context context) {
    return getBooleanPref(context, "pref_promptForRegistration", true);
  }

  public static boolean getShowPesukimAmidah(final Context context) {
    return getBooleanPref(context, "show_pesukim_amidah", true);
  }

  /**
   * The zoom is written with putInt by setSiddurZoom, which is why it is read with getIntPref
   * rather than a string parser.
   */
  public static int getSiddurZoom(final Context context) {
    return getIntPref(context, "siddur_zoom", R.string.pref_siddur_zoom_default);
  }

  public static int getTallisFormula(Context context) {
    return getIntFromArrayValPref(context, "tallis_formula", R.string.pref_tallis_formula_default, R.array.pref_tallis_formula_values);
  }

  public static int getTallisMins(Context context) {
    return getIntFromStringPref(context, "tallis_mins", R.string.pref_tallis_mins_default);
  }

  public static boolean getUseGestures(final Context context) {
    return getBooleanPref(context, "pref_useGestures", true);
  }

  public static boolean hallelYomHaatzmaut(final Context context) {
    return getBooleanPref(context, "pref_hallelYomHaAtzmaut",
        false);
  }

  public static int havdalahOffset(final Context context) {
    return getIntFromStringPref(context, "pref_havdalahOffset", R.string.pref_havdalahOffset_default);
  }

  public static boolean hideEnglishUpgrade(Context context) {
    return getBooleanPref(context, "pref_hideEnglishUpgrade", false);
  }

  public static boolean hideHolidayPopup(Context context) {
    return getBooleanPref(context, "pref_hideHolidayPopup", false);
  }

  public static boolean highAccuracyLocation(final Context context) {
    return getBooleanPref(context, "pref_highAccuracyLocation", false);
  }

  public static boolean inIsrael(final Context context) {
    return getBooleanPref(context, "pref_inIsrael", false);
  }

  public static boolean inJerusalem(final Context context) {
    return getBooleanPref(context, "pref_inJerusalem", false);
  }

  public static boolean includePublicMisheberacList(Context context) {
    return getBooleanPref(context, "pref_publicMisheberach", false);
  }

  /**
   * True only when the pronunciation value parses to 0. Because getIntFromArrayValPref returns 0
   * when neither the stored value nor the default parses, that failure also reads as true here.
   */
  public static boolean isAshkenazis(final Context context) {
    return getIntFromArrayValPref(context, "pref_pronunciation", R.string.pref_pronunciation_default, R.array.pref_pronunciation_values) == 0;
  }

  public static boolean isAutoHideActionBar(Context context) {
    return getBooleanPref(context, "pref_autoHideActionBar", true);
  }

  public static boolean isHebrew(final Context context) {
    // Value 0 follows the device locale, 1 forces true, and any other value forces false.
    switch (getIntFromArrayValPref(context, "pref_overrideLanguage", R.string.pref_overrideLanguage_default, R.array.pref_overrideLanguage_values)) {
      case 0:
        // Compares against "iw", the legacy language code that java.util.Locale reports for
        // Hebrew.
        return Locale.getDefault().getLanguage().equals("iw");
      case 1:
        return true;
      default:
        return false;
    }
  }

  public static boolean isUserLoggedIn(final Context context) {
    return getBooleanPref(context, "is_user_logged_in", false);
  }

  public static int menuLanguage(final Context context) {
    return getIntFromArrayValPref(context, "pref_menuLanguage", R.string.pref_menuLanguage_default, R.array.pref_menuLanguage_values);
  }

  public static boolean minyanNowEnabled(final Context context) {
    return getBooleanPref(context, "pref_minyan_now", false);
  }

  /**
   * Builds a new calendar on each call from the current preferences. Each of the four reads may
   * repair a bad stored value as a side effect.
   */
  public static JewishCalendar newJewishCalendar(Context context) {
    JewishCalendar jewishCalendar = new JewishCalendar();
    jewishCalendar.setInIsrael(SiddurSettings.inIsrael(context));
    jewishCalendar.setInJerusalem(SiddurSettings.inJerusalem(context));
    jewishCalendar.setIsAshkenazis(SiddurSettings.isAshkenazis(context));
    jewishCalendar.setIsHebrew(SiddurSettings.isHebrew(context));
    return jewishCalendar;
  }

  public static int optionalPrayers(Context context) {
    return getIntFromArrayValPref(context, "pref_optionalPrayers", R.string.pref_optionalPrayers_default, R.array.pref_optionalPrayers_values);
  }

  /**
   * Matching ignores case, so "TRUE" and "Yes" both give true. Only "1", "y", "yes" and "true"
   * count as true; anything else, such as "on", "2" or "", gives false.
   */
  public static boolean parseBoolean(String bool) {
    if (bool == null) {
      return false;
    }

    // Locale.US keeps lowercasing independent of locale-specific rules such as the Turkish dotted
    // and dotless i.
    String val = bool.toLowerCase(Locale.US);
    boolean result = false;
    if (val.equals("1") || val.equals("y") || val.equals("yes") || val.equals("true")) {
      result = true;
    }
    return result;
  }

  public static boolean preventSleep(Context context) {
    return getBooleanPref(context, "pref_preventSleepMode", false);
  }

  public static int rTamFormula(Context context) {
    return getIntFromArrayValPref(context, "pref_rTamFormula", R.string.pref_rTamFormula_default, R.array.pref_rTamFormula_values);
  }

  public static int sefardiCustom(Context context) {
    return getIntFromArrayValPref(context, "pref_sefardiCustom", R.string.pref_sefardiCustom_default, R.array.pref_sefardiCustom_values);
  }

  /**
   * Passing null to putString removes the key, so getHebrewName then returns null.
   */
  public static void setHebrewName(final Context context, String hebrewName) {
    defaultPrefs(context).edit().putString("my_hebrew_name", hebrewName).apply();
  }

  /**
   * Stores the list's toString form. Example: a list of "a" and "b" becomes "[a, b]".
   * getNameVerseInitials returns that text unparsed. A null list removes the key.
   */
  public static void setNameVerseInitials(final Context context, ArrayList<String> initials) {
    String result = null;
    if (initials != null) {
      result = initials.toString();
    }
    defaultPrefs(context).edit().putString("name_verse_initials", result).apply();
  }

  public static void setShowPesukimAmidah(final Context context, boolean show) {
    defaultPrefs(context).edit().putBoolean("show_pesukim_amidah", show).apply();
  }

  /**
   * Stored as an int, which getSiddurZoom reads back through getIntPref.
   */
  public static void setSiddurZoom(final Context context, int newScale) {
    defaultPrefs(context).edit().putInt("siddur_zoom", newScale).apply();
  }

  public static void setUserLoggedIn(final Context context, final boolean loggedIn) {
    defaultPrefs(context).edit().putBoolean("is_user_logged_in", loggedIn).apply();
  }

  public static boolean shouldFullJustify(final Context context) {
    return getBooleanPref(context, "pref_fullJustify", false);
  }

  /**
   * Always returns false and ignores the context.
   */
  public static boolean shouldPage(final Context context) {
    return false;
  }

  public static boolean showNikud(final Context context) {
    return getBooleanPref(context, "pref_showNikud", true);
  }

  public static boolean showOnMap(final Context context) {
    return getBooleanPref(context, "pref_showOnMap", false);
  }

  public static int siddurMisheberach(Context context) {
    return getIntFromArrayValPref(context, "pref_misheberach", R.string.pref_misheberach_default, R.array.pref_misheberach_values);
  }

  public static boolean silentMode(final Context context) {
    return getBooleanPref(context, "pref_silentMode", false);
  }

  public static int tachanunTishrei(final Context context) {
    return getIntFromArrayValPref(context, "pref_tachanunTishrei", R.string.pref_tachanunTishrei_default, R.array.pref_tachanunTishrei_values);
  }

  public static int tzaisFormula(Context context) {
    return getIntFromArrayValPref(context, "pref_tzaisFormula", R.string.pref_tzaisFormula_default, R.array.pref_tzaisFormula_values);
  }

  public static int zmanFormula(Context context) {
    return getIntFromArrayValPref(context, "pref_zmanim_formula", R.string.pref_zmanim_formula_default, R.array.pref_zmanim_formula_values);
  }

  public static int zmanPosek(Context context) {
    return getIntFromArrayValPref(context, "pref_posek", R.string.pref_posek_default, R.array.pref_posek_values);
  }

  public static boolean allowAutoRotation(Context context) {
    return getBooleanPref(context, "pref_allowAutoRotation", true);
  }

  /**
   * Stored as a string, like the other free-number preferences, so an unparsable entry is reset to
   * the default string.
   */
  public static int amtPublicMisheberachList(Context context) {
    return getIntFromStringPref(context, "pref_publicMisheberachAmt", R.string.pref_publicMisheberachAmt_default);
  }

  public static boolean autoSiddur(Context context) {
    return getBooleanPref(context, "pref_smartSiddur", false);
  }

  public static boolean autoUpdate(Context context) {
    return getBooleanPref(context, "pref_autoUpdate", false);
  }

  /**
   * Validated against the nusach values array first, then parsed.
   */
  public static int defaultNusach(Context context) {
    return getIntFromArrayValPref(context, "pref_defaultNusach", R.string.pref_defaultNusach_default, R.array.pref_defaultNusach_values);
  }

  /**
   * The value is parsed as an int and widened to double. A stored fraction such as "2.5" fails to
   * parse and is replaced by the default.
   */
  public static double distance(Context context) {
    return getIntFromStringPref(context, "pref_limitToDistance", R.string.pref_limitToDistance_default);
  }

  public static int distanceMeasurement(Context context) {
    return getIntFromArrayValPref(context, "pref_distanceMeasurement", R.string.pref_distanceMeasurement_default, R.array.pref_distanceMeasurement_values);
  }

  /**
   * The returned number is the parsed entry from the font values array, not a position in that
   * array.
   */
  public static int font(Context context) {
    return getIntFromArrayValPref(context, "pref_font", R.string.pref_font_default, R.array.pref_font_values);
  }

  /**
   * Like the other list-backed getters, a stored value not in the array is reset to the default
   * before it is parsed.
   */
  public static int splitViewSetting(Context context) {
    return getIntFromArrayValPref(context, "pref_splitView", R.string.pref_splitView_default, R.array.pref_splitView_values);
  }

}
