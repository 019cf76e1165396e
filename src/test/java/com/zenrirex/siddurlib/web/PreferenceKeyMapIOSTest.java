/*
 * Checks that PreferenceKeyMapIOS translates site setting names to Android preference keys in both
 * directions, even where the names differ, as is_ashkenazis and pref_pronunciation do, and passes
 * an unmapped name through unchanged.
 */
package com.zenrirex.siddurlib.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PreferenceKeyMapIOSTest
{
	/** The site data's settings reach SiddurSettings through these names (MainActivity). */
	@Test
	public void mapsSiteSettingNamesBothWaysAndPassesUnlistedOnes()
	{
		assertEquals("pref_candleLightingOffset", PreferenceKeyMapIOS.iosToAndroid("candle_lighting_offset"));
		assertEquals("pref_pronunciation", PreferenceKeyMapIOS.iosToAndroid("is_ashkenazis"));
		assertEquals("pref_tzaisFormula", PreferenceKeyMapIOS.iosToAndroid("tzais_formula"));
		assertEquals("is_ashkenazis", PreferenceKeyMapIOS.androidToIos("pref_pronunciation"));
		// tallis_mins has no entry, so iosToAndroid returns the name as given rather than null.
		assertEquals("tallis_mins", PreferenceKeyMapIOS.iosToAndroid("tallis_mins"));
	}
}
