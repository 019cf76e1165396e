/*
 * Checks the zmanim screen against kosherjava's ComplexZmanimCalendar computed for the same place
 * and day, reached through MainActivity's navigation, the date picker dialog, the location list
 * and the location module. Helpers find a day's pager page by the date in its description row,
 * read each row's name and time as drawn, and turn the picker wheels. answerPermissionPrompt and
 * fix are shared with LocationsJobTest. Times are compared as h:mm:ss a strings in the US locale.
 * Tests that change the default time zone or the shared preferences do so before launch.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.kosherjava.zmanim.ComplexZmanimCalendar;
import com.kosherjava.zmanim.util.GeoLocation;
import com.lorlazo.app.AppHost;
import com.lorlazo.app.MainActivity;
import com.zenrirex.jewishutil.CustomDatePicker;
import com.zenrirex.jewishutil.CustomHebrewDatePicker;
import com.zenrirex.jewishutil.DialogHebEngDatePicker;
import com.zenrirex.jewishutil.JewishCalendar;
import com.zenrirex.siddurlib.db.DB_TABLES_SIDDUR_LIB;
import com.zenrirex.widget.DatePagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Job 10: the zmanim of the selected location, reached through MainActivity's own navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class ZmanimJobTest {
	/**
	 * TITLE is compared with the pager titles and page descriptions. TIME formats both sides of
	 * every time comparison.
	 */
	private static final SimpleDateFormat TITLE = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
	private static final SimpleDateFormat TIME = new SimpleDateFormat("h:mm:ss a", Locale.US);

	/** The served library's own calendar for the site of stubs/server/data/site.json on that day. */
	private static ComplexZmanimCalendar kosherjava(Date day) {
		// These are the coordinates, elevation 25 and zone of the location shown by default. The
		// details test also expects 25 meters.
		return kosherjava(day, 40.7887, -73.9772, 25, TimeZone.getTimeZone("America/New_York"));
	}

	private static ComplexZmanimCalendar kosherjava(Date day, double lat, double lng, double elevation, TimeZone zone) {
		ComplexZmanimCalendar zc = new ComplexZmanimCalendar(new GeoLocation("place", lat, lng, elevation, zone));
		// The day's year, month and date are read in the default zone, then set as noon in the
		// place's zone. clear() first zeroes the seconds and milliseconds that getInstance left.
		Calendar cal = Calendar.getInstance(zone);
		Calendar local = Calendar.getInstance();
		local.setTime(day);
		cal.clear();
		// For example, 15 November read under a UTC default becomes 15 November 12:00 in Sydney,
		// so the computed day is the page's day even when the place's zone differs from the
		// phone's.
		cal.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH), 12, 0);
		zc.setCalendar(cal);
		return zc;
	}

	private static String time(Date date) {
		return TIME.format(date);
	}

	/** The list of the pager page whose "about" row tells of that day. */
	static ListView page(ViewPager pager, Date day) {
		String title = TITLE.format(day);
		// Every built child page is searched, not just the current item. A page the pager has not
		// created cannot be found, and the miss is an AssertionError.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView lv = pager.getChildAt(i).findViewById(R.id.siddurlib_listView1);
			for (int r = 0; r < lv.getCount(); r++) {
				FragmentZmanim.Zman z = (FragmentZmanim.Zman) lv.getItemAtPosition(r);
				if (z.type == FragmentZmanim.Zman.TYPE_DESC && z.description != null && z.description.contains(title))
					return lv;
			}
		}
		throw new AssertionError("no page for " + title);
	}

	/** Name and time text of each row, as the list draws them. */
	private static Map<String, String> rows(ListView lv) {
		Map<String, String> out = new LinkedHashMap<>();
		for (int r = 0; r < lv.getCount(); r++) {
			// Rows without a siddurlib_text2 view map to an empty string. A repeated name keeps
			// its first position but takes the last time.
			View row = lv.getAdapter().getView(r, null, lv);
			TextView time = row.findViewById(R.id.siddurlib_text2);
			out.put(((TextView) row.findViewById(R.id.siddurlib_text1)).getText().toString(),
					time == null ? "" : time.getText().toString());
		}
		return out;
	}

	private static String centreTitle(MainActivity activity) {
		ViewPager pager = activity.findViewById(R.id.siddurlib_pager);
		ViewGroup titles = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.siddurlib_titles)).getChildAt(0);
		// The title strip's children are indexed like the pager items, so the child at the current
		// item is the centre title.
		return ((TextView) titles.getChildAt(pager.getCurrentItem())).getText().toString();
	}

	private static int iconRes(MainActivity activity) {
		// The icon is identified by the resource id its drawable was created from.
		return shadowOf(((ImageView) activity.findViewById(R.id.siddurlib_iv_icon)).getDrawable()).getCreatedFromResId();
	}

	private static <T extends View> T pickerPage(DialogHebEngDatePicker dialog, Class<T> kind) {
		// Pages are found by their view class, so the order of the pages does not matter.
		ViewGroup pages = dialog.findViewById(R.id.pager);
		for (int i = 0; i < pages.getChildCount(); i++)
			if (kind.isInstance(pages.getChildAt(i)))
				return kind.cast(pages.getChildAt(i));
		throw new AssertionError("no " + kind.getSimpleName() + " page");
	}

	/** Turns a wheel of the secular picker (0 month, 1 day, 2 year) as the user would. */
	private static void turn(CustomDatePicker picker, int wheel, int value) {
		NumberPicker np = (NumberPicker) ((ViewGroup) picker.getChildAt(0)).getChildAt(wheel);
		int old = np.getValue();
		np.setValue(value);
		// NumberPicker.setValue does not notify its listener, so the picker's onValueChange is
		// called by hand with the old and new values.
		picker.onValueChange(np, old, value);
	}

	/** A tap on the centre title opens the picker; Friday 15 November 2024 is chosen there. */
	private static void chooseFriday15November2024(MainActivity activity) {
		ViewGroup titles = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.siddurlib_titles)).getChildAt(0);
		ViewPager pager = activity.findViewById(R.id.siddurlib_pager);
		titles.getChildAt(pager.getCurrentItem()).performClick();
		AppHost.settle();
		DialogHebEngDatePicker dialog = (DialogHebEngDatePicker) ShadowDialog.getLatestDialog();
		CustomDatePicker secular = pickerPage(dialog, CustomDatePicker.class);
		turn(secular, 2, 2024);
		// Months are zero-based here, so Calendar.NOVEMBER is the value the month wheel takes.
		turn(secular, 0, Calendar.NOVEMBER);
		turn(secular, 1, 15);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
	}

	@Test
	public void zmanimOfTheSiteLocation() {
		// A luach row 40 days on, stored through the provider as the calendar sync stores it.
		Calendar target = Calendar.getInstance();
		// The row stores only the Hebrew month and day of the date 40 days ahead, so the upcoming
		// list has to map them back to that civil date.
		target.add(Calendar.DAY_OF_MONTH, 40);
		JewishCalendar jc = new JewishCalendar();
		jc.setDate(target);
		ContentValues cv = new ContentValues();
		cv.put("name", "Yahrzeit of Shmuel ben Avraham");
		cv.put("hebmonth", jc.month);
		cv.put("hebday", jc.day);
		cv.put("isDeleted", 0);

		MainActivity activity = AppHost.launch().get();
		activity.getContentResolver().insert(DB_TABLES_SIDDUR_LIB.luach.getUri(), cv);
		activity.onNavUrl("zmanim", false);
		AppHost.settle();

		// The site's location, stored as _id 1 and selected on first run, with today in the titles.
		assertEquals("Riverside Congregation", ((TextView) activity.findViewById(R.id.siddurlib_tv_location)).getText().toString());
		// The site location shows the place icon and hides the no-results card.
		assertEquals(R.drawable.ic_action_place, iconRes(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.cardNoResults).getVisibility());
		assertEquals(TITLE.format(new Date()), centreTitle(activity));

		// The date menu: English and Hebrew pickers and the upcoming dates with the luach row.
		shadowOf(activity).clickMenuItem(R.id.menu_date);
		AppHost.settle();
		DialogHebEngDatePicker dialog = (DialogHebEngDatePicker) ShadowDialog.getLatestDialog();
		pickerPage(dialog, CustomDatePicker.class);
		pickerPage(dialog, CustomHebrewDatePicker.class);
		ListView upcoming = pickerPage(dialog, ListView.class);
		AppHost.idleUntil(() -> upcoming.getAdapter() != null);
		// The dialog exposes its row names, and a row's index there is also the adapter position
		// used below.
		int at = dialog.rows.indexOf("Yahrzeit of Shmuel ben Avraham");
		assertTrue(at >= 0);
		View shown = upcoming.getAdapter().getView(at, null, upcoming);
		// The shown date is the target date formatted with the dialog's own format.
		assertEquals(DialogHebEngDatePicker.luachUpcomingDateFormat.format(target.getTime()),
				((TextView) shown.findViewById(R.id.text2)).getText().toString());

		// Choosing it moves the pager to its day, whose sunrise and sunset are kosherjava's.
		upcoming.performItemClick(shown, at, at);
		// Clicking the row selects its date, and the positive button applies it to the pager.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertEquals(TITLE.format(target.getTime()), centreTitle(activity));
		ListView lv = page(activity.findViewById(R.id.siddurlib_pager), target.getTime());
		ComplexZmanimCalendar zc = kosherjava(target.getTime());
		Map<String, String> rows = rows(lv);
		// The screen's sunrise and sunset must equal kosherjava's for the site on the target day,
		// to the second.
		assertEquals(time(zc.getSunrise()), rows.get("Sunrise"));
		assertEquals(time(zc.getSunset()), rows.get("Sunset"));

		// A zman's details.
		int sunrise = new ArrayList<>(rows.keySet()).indexOf("Sunrise");
		lv.performItemClick(lv.getAdapter().getView(sunrise, null, lv), sunrise, sunrise);
		ShadowAlertDialog details = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The details dialog is titled with the zman's Hebrew name, and its message names the
		// site's elevation.
		assertEquals("הנץ החמה", details.getTitle().toString());
		assertTrue(details.getMessage().toString().contains("elevation of 25 meters"));

		// The location bar opens Locations.
		activity.findViewById(R.id.siddurlib_layout_clickable).performClick();
		AppHost.settle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_center) instanceof FragmentLocation);
	}

	/**
	 * The site data's settings (tzais getTzais, alos getAlos72, tallis 110, candle lighting 18,
	 * havdalah 50) reach the settings under the keys FragmentZmanim reads and choose its formulas.
	 */
	@Test
	public void siteSettingsChooseTheFormulas() {
		// A value left from before, which the site's offset must replace.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_candleLightingOffset", "30").commit();
		// An offset of 30 is stored before launch, and launch must replace it with the site's 18,
		// with tzaisFormula 0 selecting getTzais.
		MainActivity activity = AppHost.launch().get();
		assertEquals(18, SiddurSettings.getCandleLightingOffset(activity));
		assertEquals(0, SiddurSettings.tzaisFormula(activity));
		activity.onNavUrl("zmanim", false);
		AppHost.settle();

		ViewGroup titles = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.siddurlib_titles)).getChildAt(0);
		ViewPager pager = activity.findViewById(R.id.siddurlib_pager);
		chooseFriday15November2024(activity);
		assertEquals("Fri, Nov 15, 2024", centreTitle(activity));

		Calendar friday = Calendar.getInstance();
		friday.set(2024, Calendar.NOVEMBER, 15);
		ComplexZmanimCalendar zc = kosherjava(friday.getTime());
		Map<String, String> rows = rows(page(pager, friday.getTime()));
		assertEquals(time(zc.getAlos72()), rows.get("Alos Hashachar"));
		assertEquals(time(zc.getMisheyakir11Degrees()), rows.get("Earliest Tallis/Tefillin"));
		assertEquals(time(zc.getSofZmanShmaMGA()), rows.get("Latest Shema MGA"));
		// getCandleLighting uses kosherjava's default offset of 18 minutes, which is the site's
		// value.
		assertEquals(time(zc.getCandleLighting()), rows.get("Candle Lighting"));
		assertEquals(time(zc.getTzais()), rows.get("Tzais"));
		assertEquals(time(zc.getTzais72()), rows.get("Tzais R' Tam 72"));

		// Its Saturday, the next title, has havdalah 50 minutes after sunset.
		titles.getChildAt(pager.getCurrentItem() + 1).performClick();
		AppHost.settle();
		assertEquals("Sat, Nov 16, 2024", centreTitle(activity));
		friday.add(Calendar.DAY_OF_MONTH, 1);
		rows = rows(page(pager, friday.getTime()));
		// Havdalah must match getTzais50, which is 50 minutes after sunset.
		assertEquals(time(kosherjava(friday.getTime()).getTzais50()), rows.get("Havdalah"));
	}

	/**
	 * A place far east of the phone's zone (a UTC phone, Sydney): the page's day is the place's
	 * day, so Friday 15 November 2024 there has that day's tzais and its candle lighting.
	 */
	@Test
	public void placeEastOfThePhoneKeepsThePagesDay() {
		TimeZone phone = TimeZone.getDefault();
		// The default zone is process-wide, so it is set before launch and restored in finally to
		// keep it from reaching later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			MainActivity activity = AppHost.launch().get();
			ContentValues cv = new ContentValues();
			cv.put("name", "Sydney");
			cv.put("latitude", -33.8688);
			cv.put("longitude", 151.2093);
			cv.put("elevation", 0);
			cv.put("timeZone", "Australia/Sydney");
			// sort_order 2 puts Sydney third in the list, at the index the click below uses.
			cv.put("sort_order", 2);
			activity.getContentResolver().insert(DB_TABLES_SIDDUR_LIB.rb_location.getUri(), cv);
			activity.onNavUrl("zmanim", false);
			AppHost.settle();
			activity.findViewById(R.id.siddurlib_layout_clickable).performClick();
			AppHost.settle();
			ListView list = activity.findViewById(R.id.siddurlib_dragListView1);
			AppHost.idleUntil(() -> list.getCount() == 3);
			list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
			AppHost.settle();

			ViewPager pager = activity.findViewById(R.id.siddurlib_pager);
			chooseFriday15November2024(activity);

			Calendar friday = Calendar.getInstance();
			// Noon keeps the civil date the same in both zones: page reads 15 November under the
			// UTC default, and kosherjava sets that date in Sydney's zone.
			friday.set(2024, Calendar.NOVEMBER, 15, 12, 0);
			ListView lv = page(pager, friday.getTime());
			String about = ((FragmentZmanim.Zman) lv.getItemAtPosition(lv.getCount() - 2)).description;
			assertTrue(about, about.contains("Sydney on Fri, Nov 15, 2024"));
			ComplexZmanimCalendar zc = kosherjava(friday.getTime(), -33.8688, 151.2093, 0, TimeZone.getTimeZone("Australia/Sydney"));
			Map<String, String> rows = rows(lv);
			// Both values must be Sydney's own for 15 November.
			assertEquals(time(zc.getTzais()), rows.get("Tzais"));
			assertEquals(time(zc.getCandleLighting()), rows.get("Candle Lighting"));
		} finally {
			TimeZone.setDefault(phone);
		}
	}

	/** Answers the latest permission prompt as the user would; the platform passes the answer on. */
	static void answerPermissionPrompt(Activity activity, boolean grant) {
		ShadowActivity sa = shadowOf(activity);
		ShadowActivity.IntentForResult prompt;
		do {
			prompt = sa.getNextStartedActivityForResult();
		} while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction()));
		String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant)
			shadowOf(activity.getApplication()).grantPermissions(names);
		// The answer comes back as RESULT_OK, with the names and results extras that the
		// permission request returns.
		sa.receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	static Location fix(double latitude, double longitude, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		// A GPS fix with 10 m accuracy at the given time. The time lets a caller age the fix, as
		// the one-minute-old last known fix below does.
		l.setAccuracy(10);
		l.setTime(time);
		return l;
	}

	/**
	 * The automatic location before it has a fix has no coordinates: the no-results card stands in
	 * for the pager. Once location is allowed, the location module's fix brings the zmanim, first
	 * from the last known fix while searching, then from a live one.
	 */
	@Test
	public void automaticLocationWaitsForAFix() {
		MainActivity activity = AppHost.launch().get();
		// The launch prompt is denied, so the automatic location starts without permission.
		answerPermissionPrompt(activity, false);
		activity.onNavUrl("zmanim", false);
		AppHost.settle();
		activity.findViewById(R.id.siddurlib_layout_clickable).performClick();
		AppHost.settle();
		ListView list = activity.findViewById(R.id.siddurlib_dragListView1);
		AppHost.idleUntil(() -> list.getCount() == 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.settle();
		TextView name = activity.findViewById(R.id.siddurlib_tv_location);
		assertEquals("No Location Found", name.getText().toString());
		assertEquals(R.drawable.ic_action_gps_off, iconRes(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cardNoResults).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.siddurlib_pager).getVisibility());

		// The zmanim screen asked for location; the user allows it with a last known fix there.
		ShadowLocationManager lm = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// The fix, a minute old, is set before the grant, so it is already the last known location
		// when location is allowed.
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.6501, -73.94958, System.currentTimeMillis() - 60000));
		answerPermissionPrompt(activity, true);
		AppHost.idleUntil(() -> activity.findViewById(R.id.siddurlib_pager).getVisibility() == View.VISIBLE);
		// With only the last known fix, the bar says Last Known Location with the not-fixed icon.
		// A live fix switches it to Current Location with the fixed icon.
		assertEquals("Last Known Location", name.getText().toString());
		assertEquals(R.drawable.ic_action_gps_not_fixed, iconRes(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.cardNoResults).getVisibility());

		lm.simulateLocation(fix(40.6501, -73.94958, System.currentTimeMillis()));
		AppHost.settle();
		assertEquals("Current Location", name.getText().toString());
		assertEquals(R.drawable.ic_action_gps_fixed, iconRes(activity));
		Date today = new Date();
		// The expected sunrise is computed at the fix's coordinates, with elevation 0, in the
		// default zone.
		assertEquals(time(kosherjava(today, 40.6501, -73.94958, 0, TimeZone.getDefault()).getSunrise()),
				rows(page(activity.findViewById(R.id.siddurlib_pager), today)).get("Sunrise"));
	}

	/**
	 * A slight drag of the day's page that snaps back keeps the day in the centre of the pager's
	 * window; going without force to a day outside the window shows that day's page in the centre.
	 */
	@Test
	public void datePagerKeepsItsDayAndReachesAFarOne() {
		MainActivity activity = AppHost.launch().get();
		activity.onNavUrl("zmanim", false);
		AppHost.settle();
		ViewPager pager = activity.findViewById(R.id.siddurlib_pager);
		pager.beginFakeDrag();
		// A 10-pixel drag is too small to change page. Frames are not drawn here, so the loop
		// idles in 16 ms steps and calls computeScroll for each, about 960 ms of snap-back.
		pager.fakeDragBy(-10);
		pager.endFakeDrag();
		// The platform calls computeScroll as it draws each frame of the snap back.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}
		assertEquals(TITLE.format(new Date()), centreTitle(activity));
		// The pager is back at item 10, where today's title sits.
		assertEquals(10, pager.getCurrentItem());

		Calendar friday = Calendar.getInstance();
		friday.set(2024, Calendar.NOVEMBER, 15, 12, 0);
		((DatePagerAdapter) pager.getAdapter()).goToDate(friday.getTime(), false, false);
		AppHost.settle();
		assertEquals("Fri, Nov 15, 2024", centreTitle(activity));
		page(pager, friday.getTime());
	}
}
