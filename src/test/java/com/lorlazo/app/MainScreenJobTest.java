/*
 * Checks the main fragment's header against today's date, using the KosherJava and jewishutil
 * calendar libraries for the Hebrew date and the parsha. It also checks the sponsor text, the
 * navigation grid built from the config's navMenu, and the footer's share and powered-by taps, in
 * both the default and the light image-header layouts. Several tests edit the shared AppJsonConfig
 * returned by MyApplication.getConfig before launching, so the activity builds its screen from the
 * edited config. The sponsor test instead rewrites the cached data in preferences and restarts
 * offline, so that cache is what loads. Item heights are in pixels at xhdpi, twice the dp value.
 */
package com.lorlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.lorlazo.app.config.AppJsonConfig;
import com.zenrirex.jewishutil.JewishCalendar;
import com.zenrirex.jewishutil.Sedra;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Job 2: the main screen's header, sponsor text, navigation grid and footer, in both layouts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenJobTest {

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Throws a ClassCastException if the background is not a plain ColorDrawable.
	 */
	private static int color(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private static int resOf(ImageView view) {
		// Reads back the drawable resource the image was created from, so icons are compared by
		// resource id.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static View cell(MainActivity activity, int position) {
		RecyclerView grid = activity.findViewById(R.id.navGrid);
		// findViewHolderForAdapterPosition returns null for a position that is not laid out, so
		// the cell must be within the laid-out range.
		return grid.findViewHolderForAdapterPosition(position).itemView;
	}

	/** This week's parsha as the library names it, the expected text. */
	private static String sedra(boolean ashkenazi, boolean hebrew) {
		JewishCalendar jc = new JewishCalendar();
		jc.setIsAshkenazis(ashkenazi);
		Sedra sedra = new Sedra();
		sedra.setJewishCalendar(jc);
		// A null name becomes an empty string, so the comparison with the TextView's text still
		// works.
		String s = hebrew ? sedra.getSedraHebrew() : sedra.getSedraEnglish();
		return s == null ? "" : s;
	}

	@Test
	public void mainScreenShowsDatesSponsorGridAndFooter() throws Exception {
		MainActivity activity = AppHost.launch().get();
		AppHost.settle();
		AppJsonConfig config = MyApplication.getConfig(activity);

		// The same pattern and US locale as the screen give the full weekday, full month name,
		// two-digit day and four-digit year.
		assertEquals(new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US).format(new Date()), text(activity, R.id.tvEnglishDate));
		com.kosherjava.zmanim.hebrewcalendar.JewishCalendar today = new com.kosherjava.zmanim.hebrewcalendar.JewishCalendar();
		String hebDate = text(activity, R.id.tvHebrewDateEng);
		// Only the day and the year of the English Hebrew date are pinned, so the month's spelling
		// is not checked; the text itself is the failure message.
		assertTrue(hebDate, hebDate.startsWith(today.getJewishDayOfMonth() + " ") && hebDate.endsWith(" " + today.getJewishYear()));
		HebrewDateFormatter hebrew = new HebrewDateFormatter();
		hebrew.setHebrewFormat(true);
		String hebDateHeb = text(activity, R.id.tvHebrewDateHeb);
		// The Hebrew date must end with the year written in Hebrew numerals by the library's
		// formatter.
		assertTrue(hebDateHeb, hebDateHeb.endsWith(hebrew.formatHebrewNumber(today.getJewishYear())));
		// Ashkenazi spelling is expected here, in both English and Hebrew.
		assertEquals(sedra(true, false), text(activity, R.id.tvParsha));
		assertEquals(sedra(true, true), text(activity, R.id.tvParshaHeb));
		assertEquals("Sponsored by " + activity.data.site.site_sponsor, text(activity, R.id.tvSponsor));
		// The dates band's background must equal the theme's getScColor value, cast to int for the
		// comparison.
		assertEquals((int) config.appTheme.getScColor(), color(activity.findViewById(R.id.layoutDatesBg)));

		RecyclerView grid = activity.findViewById(R.id.navGrid);
		assertEquals(config.navMenu.length, grid.getAdapter().getItemCount());
		for (int i = 0; i < config.navMenu.length; i++) {
			View cell = cell(activity, i);
			assertEquals(config.navMenu[i].lbl, ((TextView) cell.findViewById(R.id.tvItem)).getText().toString());
			// The currency overlay shows on the donate icon only.
			assertEquals(i == 2, cell.findViewById(R.id.tvItemOverlay).getVisibility() == View.VISIBLE);
		}
		View donate = cell(activity, 2);
		assertEquals("$", ((TextView) donate.findViewById(R.id.tvItemOverlay)).getText().toString());
		assertEquals(R.drawable.donate, resOf(donate.findViewById(R.id.ivItem)));
		// "ic_nav_page.png" names the drawable without its extension.
		assertEquals(R.drawable.ic_nav_page, resOf(cell(activity, 7).findViewById(R.id.ivItem)));
		// 13 items: the last sits alone in its row and spans it, in the full-span layout (72dp).
		View last = cell(activity, 12);
		assertTrue(last.getWidth() > 2 * cell(activity, 11).getWidth());
		// 144 px is the 72dp full-span item height at xhdpi's factor of two.
		assertEquals(144, last.findViewById(R.id.layoutItem).getHeight());

		activity.findViewById(R.id.tvShareAlt).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the share intent, whose text is built from the site name followed by
		// the site's app link.
		assertEquals("Check out Riverside Congregation's mobile app! http://www.congregation.example/getapp",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// An http viewer lets the powered-by link resolve to a started view activity.
		NavigationJobTest.addViewer(null);
		activity.findViewById(R.id.ivPoweredByLorlaZo).performClick();
		assertEquals("https://www.platform.example/", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/**
	 * An app message, literal "\n" made a line break, wins over the sponsor, and its link over the
	 * sponsor link; with neither message nor sponsor the text is empty.
	 */
	@Test
	public void sponsorTextIsAppMessageElseSponsor() throws Exception {
		MainActivity first = AppHost.launch().get();
		AppHost.settle();
		// The first launch leaves the site data cached in preferences; it is edited and written
		// back so that later launches load it.
		JSONObject cache = new JSONObject(PreferenceManager.getDefaultSharedPreferences(first).getString("PREF_KEY_DATA_CACHE", null));
		String kiddush = "http://www.congregation.example/kiddush.html";

		// Each row holds app message, message link, sponsor, expected text and expected link. The
		// first row's literal backslash-n must become a line break. The second row empties all
		// three, so the text is empty and a tap falls back to the site's sponsor link.
		String[][] cases = {
				{"Kiddush this week\\nby the Levy family", kiddush, "the Adler family", "Kiddush this week\nby the Levy family", kiddush},
				{"", "", "", "", first.data.site.site_sponsor_link},
		};
		for (String[] c : cases) {
			cache.getJSONObject("site").put("app_message", c[0]).put("app_message_link", c[1]).put("site_sponsor", c[2]);
			PreferenceManager.getDefaultSharedPreferences(first).edit().putString("PREF_KEY_DATA_CACHE", cache.toString()).commit();
			// Going offline before the start makes the new activity take the edited cache.
			StartJobTest.setOnline(false);
			ActivityController<MainActivity> controller = AppHost.start(null);
			MainActivity activity = controller.get();
			AppHost.idleUntil(() -> activity.data != null);
			AppHost.settle();
			assertEquals(c[3], text(activity, R.id.tvSponsor));

			// Coming back online lets the tap on the sponsor text open its page in the web
			// fragment.
			StartJobTest.setOnline(true);
			activity.findViewById(R.id.tvSponsor).performClick();
			AppHost.settle();
			assertEquals(c[4], activity.getCurrentFragment().getArguments().getString("ARG_KEY_URL"));
		}
	}

	@Test
	public void lightImageHeaderLayout() {
		AppJsonConfig config = MyApplication.getConfig(RuntimeEnvironment.getApplication());
		// Editing the shared config before the launch selects the light image-header layout, which
		// has no dates band.
		config.appTheme.mainLayout = "light_imageHeader";
		MainActivity activity = AppHost.launch().get();
		AppHost.settle();

		assertNull(activity.findViewById(R.id.layoutDatesBg));
		assertEquals(R.drawable.header_image, resOf(activity.findViewById(R.id.ivHeader)));
		assertEquals(R.drawable.header_logo, resOf(activity.findViewById(R.id.ivLogo)));
		int primary = config.appTheme.getColorPrimary();
		// In this layout the English date and the footer take the theme's primary colour as their
		// background.
		assertEquals(primary, color(activity.findViewById(R.id.tvEnglishDate)));
		assertEquals(primary, color(activity.findViewById(R.id.layFooter)));
		assertEquals(ContextCompat.getColor(activity, R.color.light_bg), color(activity.findViewById(R.id.layRoot)));
		assertEquals("Sponsored by " + activity.data.site.site_sponsor, text(activity, R.id.tvSponsor));
		// The light item layouts: 104dp cells and a 64dp full-span last cell.
		assertEquals(208, cell(activity, 0).findViewById(R.id.layoutItem).getHeight());
		assertEquals(128, cell(activity, 12).findViewById(R.id.layoutItem).getHeight());
	}

	/** The last cell spans the row only when it would sit alone; Sefardi spelling when SC_IS_ASH is false. */
	@Test
	public void gridSpanAndParshaFollowConfig() {
		AppJsonConfig config = MyApplication.getConfig(RuntimeEnvironment.getApplication());
		// Keeping 12 items leaves no cell alone in the last row, so the last cell is as wide as
		// its neighbour.
		config.navMenu = Arrays.copyOf(config.navMenu, 12);
		config.appConfig.SC_IS_ASH = false;
		MainActivity activity = AppHost.launch().get();
		AppHost.settle();

		assertEquals(cell(activity, 10).getWidth(), cell(activity, 11).getWidth());
		// 224 px is 112dp at xhdpi, the last cell's height when it does not span.
		assertEquals(224, cell(activity, 11).findViewById(R.id.layoutItem).getHeight());
		assertEquals(sedra(false, false), text(activity, R.id.tvParsha));
	}
}
