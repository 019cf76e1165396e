/*
 * Translates preference keys between Android names and iOS names. It uses two static maps, built
 * once when the class loads. The reverse map is made by inverting the forward table, so one new
 * pair in the forward table covers both directions. A key with no entry in either direction is
 * returned unchanged. Three public arrays group keys that need special value handling.
 */
package com.zenrirex.siddurlib.web;

import java.util.HashMap;

public class PreferenceKeyMapIOS
{
	/**
	 * This map is created where it is declared, and static initializers run in source order. So it
	 * already exists when the static block below fills it.
	 */
	private static HashMap<String, String> androidToIosMap = new HashMap<>();
	private static HashMap<String, String> iosToAndroidMap;

	static
	{
		// Identity pairs such as this one give the same result as the fallback in both lookups.
		androidToIosMap.put("ical_show_holidays", "ical_show_holidays");
		androidToIosMap.put("ical_show_parsha", "ical_show_parsha");
		androidToIosMap.put("ical_in_israel", "ical_in_israel");
		androidToIosMap.put("ical_show_hebrew_dates", "ical_show_hebrew_dates");
		androidToIosMap.put("ical_alert_when", "ical_alert_when");
		androidToIosMap.put("ical_is_ashkenazis", "ical_is_ashkenazis");
		androidToIosMap.put("ical_is_hebrew", "ical_is_hebrew");
		androidToIosMap.put("ical_alert_time", "ical_alert_time");
		androidToIosMap.put("ical_date_updated", "ical_date_updated");
		androidToIosMap.put("ical_is_enabled", "ical_is_enabled");
		androidToIosMap.put("pref_minyan_now", "minyan_now");
		androidToIosMap.put("my_hebrew_name", "my_hebrew_name");
		androidToIosMap.put("show_pesukim_amidah", "show_pesukim_amidah");
		androidToIosMap.put("name_verse_initials", "name_verse_initials");
		// The iOS key contains spaces. It is used exactly as written.
		androidToIosMap.put("pref_promptForRegistration", "prompt for registration");
		androidToIosMap.put("pref_defaultNusach", "default_nusach");
		androidToIosMap.put("pref_menuLanguage", "menu_language");
		androidToIosMap.put("pref_splitView", "split_view");
		androidToIosMap.put("pref_inIsrael", "in_israel");
		androidToIosMap.put("pref_inJerusalem", "in_jerusalem");
		androidToIosMap.put("pref_pronunciation", "is_ashkenazis");
		androidToIosMap.put("pref_smartSiddur", "auto_siddur");
		androidToIosMap.put("pref_showNikud", "show_nikud");
		androidToIosMap.put("pref_preventSleepMode", "prevent_sleep_mode");
		androidToIosMap.put("pref_hallelYomHaAtzmaut", "hallel_yom_haatzmaut");
		androidToIosMap.put("pref_allowAutoRotation", "allow_rotation");
		androidToIosMap.put("pref_fullJustify", "full_justify");
		androidToIosMap.put("pref_sefardiCustom", "sefardi_custom");
		androidToIosMap.put("pref_misheberach", "siddur_mishaberach");
		androidToIosMap.put("pref_optionalPrayers", "optional_prayers");
		androidToIosMap.put("pref_publicMisheberach", "include_public_mishaberach_list");
		androidToIosMap.put("pref_publicMisheberachAmt", "amt_public_mishaberach_list");
		androidToIosMap.put("pref_hideEnglishUpgrade", "hide_english_upgrade");
		androidToIosMap.put("pref_hideHolidayPopup", "hide_holiday_popup");
		androidToIosMap.put("pref_tachanunTishrei", "tachanun_tishrei");
		androidToIosMap.put("pref_showOnMap", "show_on_map");
		androidToIosMap.put("pref_candleLightingOffset", "candle_lighting_offset");
		androidToIosMap.put("pref_havdalahOffset", "havdalah_offset");
		androidToIosMap.put("pref_posek", "zmanim_posek");
		androidToIosMap.put("pref_zmanim_formula", "zmanim_formula");
		androidToIosMap.put("pref_tzaisFormula", "tzais_formula");
		androidToIosMap.put("pref_rTamFormula", "r_taam_formula");
		androidToIosMap.put("pref_autoUpdate", "minyanim_auto_updates");
		androidToIosMap.put("pref_distanceMeasurement", "distance_measurement");
		androidToIosMap.put("pref_limitToDistance", "minyanim_miles");
		androidToIosMap.put("pref_mizrach_formula", "mizrach_formula");

		// This inverts the forward table. Values must stay unique: if two Android keys shared one
		// iOS key, HashMap iteration order would decide which one iosToAndroid returns.
		iosToAndroidMap = new HashMap<>();
		for (String key : androidToIosMap.keySet())
		{
			iosToAndroidMap.put(androidToIosMap.get(key), key);
		}
	}

	/**
	 * These entries are iOS-side names, taken from the values of the forward table, for example
	 * "split_view" for "pref_splitView".
	 */
	public static String[] offsetListPrefs = { "split_view", "r_taam_formula", "tzais_formula", "distance_measurement" };

	/**
	 * This list mixes names that are the same on both sides, such as "ical_is_hebrew" and
	 * "show_pesukim_amidah", with Android "pref_" keys. Two of them, "pref_silentMode" and
	 * "pref_highAccuracyLocation", have no entry in the map, so both lookups return them
	 * unchanged.
	 */
	public static String[] mustBeBoolean = { "ical_is_ashkenazis", "ical_is_hebrew", "ical_in_israel", "ical_show_parsha", "ical_show_holidays", "ical_show_hebrew_dates", "show_pesukim_amidah",
			"pref_promptForRegistration", "pref_smartSiddur", "pref_hideEnglishUpgrade", "pref_fullJustify", "pref_publicMisheberach", "pref_hideHolidayPopup", "pref_inIsrael", "pref_inJerusalem",
			"pref_hallelYomHaAtzmaut", "pref_autoUpdate", "pref_allowAutoRotation", "pref_preventSleepMode", "pref_silentMode", "pref_showOnMap", "pref_minyan_now", "pref_highAccuracyLocation" };

	/**
	 * Every entry is an "ical_" key that maps to itself. The list therefore matches the same names
	 * whichever side they come from.
	 */
	public static String[] booleanSendAsYN = { "ical_show_holidays", "ical_show_parsha", "ical_is_hebrew", "ical_is_ashkenazis", "ical_in_israel", "ical_show_hebrew_dates" };

	/**
	 * For example, "pref_posek" gives "zmanim_posek", and "pref_silentMode" falls back to itself.
	 * A null key makes get return null, so null is returned.
	 */
	public static String androidToIos(String androidKey)
	{
		String iosKey = androidToIosMap.get(androidKey);
		if (iosKey == null)
		{
			iosKey = androidKey;
		}
		return iosKey;
	}

	/**
	 * For example, "minyan_now" gives "pref_minyan_now". An unknown key such as "foo" comes back
	 * as "foo".
	 */
	public static String iosToAndroid(String iosKey)
	{
		String androidKey = iosToAndroidMap.get(iosKey);
		if (androidKey == null)
		{
			androidKey = iosKey;
		}
		return androidKey;
	}
}
