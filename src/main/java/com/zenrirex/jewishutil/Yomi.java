/*
 * Maps a Gregorian date to a page of the daily Talmud cycle and offers lookups between tractate
 * names, page counts, starting pages and filenames. getTalmudBavli needs setJewishCalendar to be
 * called first. It turns the calendar's date into a day number, subtracts a fixed start date,
 * splits the result into a cycle and a day within it, then walks dafCounts to find the tractate.
 * The name and filename arrays are matched by index, so their orders must agree.
 */
package com.zenrirex.jewishutil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class Yomi {
	private JewishCalendar jwc;

	// Day number of a Gregorian date; only differences between results are used
	int toJulianDay(int year, int month, int day) {
		// January and February count as months 13 and 14 of the year before, so the leap day falls
		// at the end of the counted year and the month term stays regular. Callers pass a
		// one-based month.
		if (month < 3) {
			month += 12;
			year--;
		}
		return day - 678973 + ((month * 153 - 2) / 5 | 0) + (year * 1461 >> 2) - (year / 100 | 0) + (year / 400 | 0);
	}

	/**
	 * One entry per tractate in tractateNames order, each taking that many pages minus one day;
	 * getTalmudBavli rewrites entry 4. With entry 4 at 22, the values minus one sum to 2711, the
	 * cycle length used there.
	 */
	int[] dafCounts = new int[]{64, 157, 105, 121, 22, 88, 56, 40, 35, 31, 32, 29, 27, 122, 112, 91, 66, 49, 90, 82, 119, 119, 176, 113, 24, 49, 76, 14, 120, 110, 142, 61, 34, 34, 28, 22, 4, 9, 5, 73};
	
	String[] tractateNames = new String[]{
		"Berachos", "Shabbos", "Eruvin", "Pesachim", "Shekalim", "Yoma", "Succah", "Beitzah", "Rosh Hashanah", "Taanis", "Megillah", "Moed Katan", "Chagigah", "Yevamos", "Kesubos", "Nedarim", "Nazir", "Sotah", "Gittin", "Kiddushin", "Bava Kamma", "Bava Metzia", "Bava Basra", "Sanhedrin", "Makkos", "Shevuos", "Avodah Zarah", "Horayos", "Zevachim", "Menachos", "Chullin", "Bechoros", "Arachin", "Temurah", "Kereisos", "Meilah", "Kinnim", "Tamid", "Middos", "Niddah", "Eduyos"
	};
	String[] tractateFilenames = new String[]{
		"berachos", "shabbos", "eruvin", "pesachim", "shekalim", "yoma", "succah", "beitzah", "rosh_hashanah", "taanis", "megillah", "moed_katan", "chagigah", "yevamos", "kesubos", "nedarim", "nazir", "sotah", "gittin", "kiddushin", "bava_kamma", "bava_metzia", "bava_basra", "sanhedrin", "makkos", "shevuos", "avodah_zarah", "horayos", "zevachim", "menachos", "chullin", "bechoros", "arachin", "temurah", "kereisos", "meilah", "kinnim", "tamid", "middos", "niddah", "eduyos"
	};

	public String[] getTractatesShasOrder() {
		return new String[]{
				"Berachos",
				"Shabbos",
				"Eruvin",
				"Pesachim",
				"Shekalim",
				"Yoma",
				"Succah",
				"Beitzah",
				"Rosh Hashanah",
				"Taanis",
				"Megillah",
				"Moed Katan",
				"Chagigah",
				"Yevamos",
				"Kesubos",
				"Nedarim",
				"Nazir",
				"Sotah",
				"Gittin",
				"Kiddushin",
				"Bava Kamma",
				"Bava Metzia",
				"Bava Basra",
				"Sanhedrin",
				"Makkos",
				"Shevuos",
				"Avodah Zarah",
				"Horayos",
				"Eduyos",
				"Zevachim",
				"Menachos",
				"Chullin",
				"Bechoros",
				"Arachin",
				"Temurah",
				"Kereisos",
				"Meilah",
				"Kinnim",
				"Tamid",
				"Middos",
				"Niddah"
		};
	}
	
	public String[] getTractates() {
		return Arrays.copyOf(tractateNames, tractateNames.length);
	}

	/**
	 * Three names bypass the array. Other names are found by their index in tractateNames, and a
	 * name that is not found, or lies past the end of dafCounts, gives -1.
	 */
	public int getDafCountForTractate(String name) {
		if (name.equals("Kinnim")) {
			return 5;
		} else if (name.equals("Middos")) {
			return 5;
		} else if (name.equals("Eduyos")) {
			return 9;
		}
		
		List<String> t = Arrays.asList(getTractates());
		int index = t.indexOf(name);
		
		if (index < 0 || index >= dafCounts.length) return -1;
		
		return dafCounts[index];
	}

	public int getDafStartForTractate(String name) {
		if (name.equals("Kinnim")) {
			return 22;
		} else if (name.equals("Tamid")) {
			return 25;
		} else if (name.equals("Middos")) {
			return 34;
		} else {
			return 2;
		}
	}

	public String[] getTractateFilenames() {
		return Arrays.copyOf(tractateFilenames, tractateFilenames.length);
	}
	
	/**
	 * A name not in tractateNames gives index -1, and the array access then throws.
	 */
	public String getFilenameForTractate(String name) {
		List<String> t = Arrays.asList(getTractates());
		int index = t.indexOf(name);
		return getTractateFilenames()[index];
	}
	
	public String getTractateForFilename(String name) {
		List<String> t = Arrays.asList(getTractateFilenames());
		int index = t.indexOf(name);
		return getTractates()[index];
	}

	public void setJewishCalendar(JewishCalendar jwcMain) {
		this.jwc = (JewishCalendar) jwcMain.clone();
	}
	
	public String getTalmudBavli() {
		int talmudBegin = toJulianDay(1923, 9, 11);
		int talmudEndOfFirstCycle = toJulianDay(1975, 6, 24);

		// The month is made one-based for toJulianDay.
		int tempDay = jwc.calendar.get(Calendar.DAY_OF_MONTH);
		int tempMonth = jwc.calendar.get(Calendar.MONTH) + 1;
		int tempYear = jwc.calendar.get(Calendar.YEAR);
		int jd = toJulianDay(tempYear, tempMonth, tempDay);

		int cycle, cBlatt;

		if (jd < talmudBegin) {
			// We haven't started yet...
			return "";
		} else if (jd >= talmudEndOfFirstCycle) {
			// From the second start date the cycle length is 2711 days, 9 more than the 2702 used
			// before it, matching the larger Shekalim count set below. For example, a day 2711
			// days after that start gives cycle 9, day 0.
			cycle = 8;
			cBlatt = jd - talmudEndOfFirstCycle;

			cycle += cBlatt / 2711;
			cBlatt %= 2711;
		} else {
			// Cycles 1 to 7
			cycle = 1;
			cBlatt = jd - talmudBegin;

			cycle += cBlatt / 2702;
			cBlatt %= 2702;
		}

		// Shekalim has 13 daf before cycle 8 and 22 from then on
		if (cycle <= 7) {
			// This write stays in the instance, so a later getDafCountForTractate("Shekalim")
			// returns the value left by the last call.
			dafCounts[4] = 13;
		} else {
			dafCounts[4] = 22;
		}

		// Running total of daf through the tractates
		int cdStart = 0;

		// We'll track the current tractate as we iterate through the daf
		// counts.
		int tractate = -1;
		// Iterate through the tractates...
		for (int i = 0; i < dafCounts.length; i++) {
			// Next tractate...
			tractate++;
			// Add this tractate's daf to the running total
			cdStart += dafCounts[i] - 1;

			// Are we at the correct tractate?
			if (cBlatt < cdStart) {
				// Daf within the tractate, counted back from its end (the first daf is 2).
				cBlatt = dafCounts[i] + 1 - (cdStart - cBlatt);

				// Kinnim starts at daf 22
				if (tractate == 36) {
					cBlatt += 21;
				}
				// Tamid starts at daf 25
				else if (tractate == 37) {
					cBlatt += 24;
				}
				// Middos starts at daf 34
				else if (tractate == 38) {
					cBlatt += 32;
				}

				// Example: cBlatt 0 stops at the first tractate, where cdStart is 63, giving 64 +
				// 1 - 63 = 2, returned as "Berachos 2". cBlatt 63 moves on to Shabbos, where
				// cdStart is 219, giving 157 + 1 - 156 = 2.
				return getTractates()[tractate] + " " + cBlatt;
			}
		}
		// Reached only if cBlatt is not below the final running total, which the modulo above
		// prevents in both branches.
		return "";
	}
}
