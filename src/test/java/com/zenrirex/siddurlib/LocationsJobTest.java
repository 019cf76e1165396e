/*
 * Tests the saved-locations screen reached from the zmanim location bar, and the location helper
 * behind the automatic location, through a Robolectric MainActivity. openLocations starts each
 * screen test and waits for the two starting rows. After that, names, stored, tapAction and
 * longPress read the list, query the rb_location table through the content provider, and press
 * toolbar or action-mode items found by walking the view tree. Geocoder shadows, chosen per test
 * with Config, make the device geocoder answer either one fixed Brooklyn address or null.
 * launchWithLocation grants the location permissions before launch, so the helper can search at
 * once.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlazo.app.AppHost;
import com.lorlazo.app.MainActivity;
import com.zenrirex.location.RBLocationHelper;
import com.zenrirex.location.SiddurLibLocation;
import com.zenrirex.siddurlib.db.DB_TABLES_SIDDUR_LIB;
import com.zenrirex.widget.DragNDropListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Job 11: the saved locations, reached from the zmanim screen's location bar; adding, editing,
 * deleting and reordering are reached as a caller of the library reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsJobTest {

	/** Taps the shown action (toolbar or action mode) of that menu item. */
	static void tapAction(MainActivity activity, int itemId) {
		// The whole decor view is searched because an action can sit in the toolbar or in an
		// action-mode bar. The assertion fails the test instead of clicking null.
		View action = action(activity.getWindow().getDecorView(), itemId);
		assertTrue("no action shown", action != null);
		action.performClick();
		AppHost.settle();
	}

	private static View action(View v, int itemId) {
		// The search is depth-first and returns the first visible ActionMenuItemView with that
		// item id. Hidden items are skipped, so an action that exists but is not shown counts as
		// absent, which appPathChoosesWithoutAdding relies on.
		if (v instanceof ActionMenuItemView && v.isShown() && ((ActionMenuItemView) v).getItemData().getItemId() == itemId)
			return v;
		// The instanceof test inside the loop condition stops the descent at leaf views, before
		// any cast to ViewGroup.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = action(((ViewGroup) v).getChildAt(i), itemId);
			if (found != null)
				return found;
		}
		return null;
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The names the list shows, in order. */
	static List<String> names(MainActivity activity) {
		ListView list = activity.findViewById(R.id.siddurlib_dragListView1);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh from the adapter rather than read from child views, so rows
			// that are not laid out or are scrolled away still count.
			View row = list.getAdapter().getView(i, null, list);
			out.add(((TextView) row.findViewById(R.id.siddurlib_textView1)).getText().toString());
		}
		return out;
	}

	/**
	 * Opens Locations from zmanim's location bar: as the app's user does (the Zmanim cell), or as a
	 * caller of the library that turns on adding and editing places.
	 */
	static MainActivity openLocations(boolean libraryCaller) {
		MainActivity activity = AppHost.launch().get();
		if (libraryCaller) {
			// On the library-caller path, FragmentZmanim is built with true, which turns on adding
			// and editing. The app path instead taps the first cell of the navigation grid.
			activity.goToFragment(R.id.container_center, FragmentZmanim.newInstance(true), null);
		} else {
			RecyclerView grid = activity.findViewById(com.lorlazo.app.R.id.navGrid);
			grid.findViewHolderForAdapterPosition(0).itemView.findViewById(com.lorlazo.app.R.id.layoutItem).performClick();
		}
		AppHost.settle();
		activity.findViewById(R.id.siddurlib_layout_clickable).performClick();
		AppHost.settle();
		// The rows load after the list appears, so the wait for exactly two names comes before any
		// caller reads the list.
		AppHost.idleUntil(() -> names(activity).size() == 2);
		return activity;
	}

	/** One column of the stored rb_location rows, by name. */
	static String stored(MainActivity activity, String name, String column) {
		// Only the requested column is read. With duplicate names the first row the query returns
		// wins, and a name with no row fails the test with the name as the message.
		try (Cursor c = activity.getContentResolver().query(DB_TABLES_SIDDUR_LIB.rb_location.getUri(),
				new String[] {column}, "name = ?", new String[] {name}, null)) {
			assertTrue(name, c.moveToFirst());
			return c.getString(0);
		}
	}

	private static void type(MainActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void longPress(MainActivity activity, String name) {
		ListView list = activity.findViewById(R.id.siddurlib_dragListView1);
		int at = names(activity).indexOf(name);
		// The long-click listener is called directly, which starts the action mode whose edit and
		// delete actions tapAction then finds. Using the child index as the position holds only
		// while the list is not scrolled.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(at), at, list.getItemIdAtPosition(at));
		AppHost.settle();
	}

	/** The app's own path lists the automatic and the site's location to choose from, with no Add. */
	@Test
	public void appPathChoosesWithoutAdding() {
		MainActivity activity = openLocations(false);
		// The app path leaves a location permission prompt pending, and it is denied before the
		// list is read.
		ZmanimJobTest.answerPermissionPrompt(activity, false);
		assertEquals(List.of("Automatic", "Riverside Congregation"), names(activity));
		// On the app's own path there is no visible Add action.
		assertNull(action(activity.getWindow().getDecorView(), R.id.menu_add));
		ListView list = activity.findViewById(R.id.siddurlib_dragListView1);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		AppHost.settle();
		assertTrue(activity.getCurrentFragment() instanceof FragmentZmanim);
		// Picking row 0, Automatic, stores location id 2 under PREF_KEY_LOCID. Because the read
		// defaults to 0, a key that was never set fails the check.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("PREF_KEY_LOCID", 0));
	}

	@Test
	public void chooseAddEditAndDeleteLocations() {
		MainActivity activity = openLocations(true);
		assertEquals(List.of("Automatic", "Riverside Congregation"), names(activity));

		// Add by search: the place search server answers, and a result opens the edit screen.
		tapAction(activity, R.id.menu_add);
		ListView results = search(activity, "Lakewood");
		// The search is checked in the stub server's request log: some request must name the
		// geonames host and carry the query text.
		assertTrue(AppHost.servers().getRequestLog().stream().anyMatch(l -> l.contains("api.geonames.org") && l.contains("Lakewood")));
		results.performItemClick(results.getChildAt(0), 0, 0);
		AppHost.settle();
		// The edit screen is filled from the chosen result: the name, the coordinates, an
		// elevation, and a candle offset of 18.
		assertEquals("Lakewood NJ US", text(activity, R.id.siddurlib_editText_locName));
		assertEquals("40.09788", text(activity, R.id.siddurlib_editText_latitude));
		assertEquals("20.0", text(activity, R.id.siddurlib_editText_elevation));
		assertEquals("18", text(activity, R.id.siddurlib_editText_candleOffset));
		Spinner zones = activity.findViewById(R.id.siddurlib_spinner_timeZone);
		TimeZone newYork = TimeZone.getTimeZone("America/New_York");
		// The spinner shows the zone's long display name, with daylight time taken as of today, so
		// the expected text holds in either season.
		assertEquals(newYork.getDisplayName(newYork.inDaylightTime(new Date()), TimeZone.LONG), zones.getSelectedItem());

		type(activity, R.id.siddurlib_editText_locName, "Lakewood Yeshiva");
		type(activity, R.id.siddurlib_editText_candleOffset, "20");
		tapAction(activity, R.id.menu_done);
		// Saving adds the row asynchronously, so the stored columns are read only after the third
		// name appears. The new row takes sort_order 2, after the existing rows, and its zone is
		// stored by id rather than by the name shown.
		AppHost.idleUntil(() -> names(activity).size() == 3);
		assertEquals("Lakewood Yeshiva", names(activity).get(2));
		assertEquals("America/New_York", stored(activity, "Lakewood Yeshiva", "timeZone"));
		assertEquals("20", stored(activity, "Lakewood Yeshiva", "candleLightingOffset"));
		assertEquals("2", stored(activity, "Lakewood Yeshiva", "sort_order"));

		// Choose it: the zmanim screen shows it.
		ListView list = activity.findViewById(R.id.siddurlib_dragListView1);
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		AppHost.settle();
		assertEquals("Lakewood Yeshiva", text(activity, R.id.siddurlib_tv_location));
		// Choosing a row returns to zmanim, which shows its name and stores the row's _id as
		// PREF_KEY_LOCID.
		assertEquals(Integer.parseInt(stored(activity, "Lakewood Yeshiva", "_id")),
				PreferenceManager.getDefaultSharedPreferences(activity).getInt("PREF_KEY_LOCID", 0));

		// Edit it through the long-press action mode: elevation, time zone and in Israel.
		activity.findViewById(R.id.siddurlib_layout_clickable).performClick();
		AppHost.settle();
		AppHost.idleUntil(() -> names(activity).size() == 3);
		longPress(activity, "Lakewood Yeshiva");
		tapAction(activity, R.id.menu_edit);
		type(activity, R.id.siddurlib_editText_elevation, "35.5");
		zones = activity.findViewById(R.id.siddurlib_spinner_timeZone);
		// The spinner items are expected in TimeZone.getAvailableIDs order, so the index of an id
		// in that array selects that zone.
		zones.setSelection(Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Asia/Jerusalem"));
		((CheckBox) activity.findViewById(R.id.siddurlib_switch_inIsrael)).setChecked(true);
		tapAction(activity, R.id.menu_done);
		AppHost.settle();
		assertEquals("35.5", stored(activity, "Lakewood Yeshiva", "elevation"));
		assertEquals("Asia/Jerusalem", stored(activity, "Lakewood Yeshiva", "timeZone"));
		// The checked in-Israel box is stored as 1.
		assertEquals("1", stored(activity, "Lakewood Yeshiva", "inIsrael"));
		// The zmanim screen, back from the list, computes with the edited values.
		activity.onBackPressed();
		AppHost.settle();
		// page finds today's page by the date in its description, not by its pager index.
		ListView today = ZmanimJobTest.page(activity.findViewById(R.id.siddurlib_pager), new Date());
		// The second-to-last item is the description row. Its text shows elevation with two
		// decimals, so 35.5 reads as 35.50.
		String about = ((FragmentZmanim.Zman) today.getItemAtPosition(today.getCount() - 2)).description;
		assertTrue(about, about.contains("Elevation: 35.50 meters"));

		// Delete it: flagged, and gone from the list.
		activity.findViewById(R.id.siddurlib_layout_clickable).performClick();
		AppHost.settle();
		AppHost.idleUntil(() -> names(activity).size() == 3);
		longPress(activity, "Lakewood Yeshiva");
		tapAction(activity, R.id.menu_delete);
		AppHost.idleUntil(() -> names(activity).size() == 2);
		// Delete only flags the row. It stays in the table with isDeleted 1, which is why stored
		// still finds it after the list drops it.
		assertEquals("1", stored(activity, "Lakewood Yeshiva", "isDeleted"));
	}

	/** A row dragged by its handle from last to first: the shown order is stored as sort_order. */
	@Test
	public void dropStoresTheShownOrder() {
		MainActivity activity = openLocations(true);
		ContentValues cv = new ContentValues();
		cv.put("name", "Lakewood");
		cv.put("sort_order", 2);
		// The row is inserted straight through the provider while the list is showing. The wait
		// for three children shows the list picks up the change by itself.
		activity.getContentResolver().insert(DB_TABLES_SIDDUR_LIB.rb_location.getUri(), cv);
		DragNDropListView list = activity.findViewById(R.id.siddurlib_dragListView1);
		AppHost.idleUntil(() -> list.getChildCount() == 3);
		assertEquals(List.of("Automatic", "Riverside Congregation", "Lakewood"), names(activity));

		View handle = list.getChildAt(2).findViewById(R.id.siddurlib_handle);
		Rect from = new Rect();
		handle.getDrawingRect(from);
		// The handle's drawing rect is turned into list coordinates, so the touch lands on the
		// handle of the last row.
		list.offsetDescendantRectToMyCoords(handle, from);
		// The drop point is two pixels below the top of the first row, which aims the drop at the
		// first slot.
		int toY = list.getChildAt(0).getTop() + 2;
		// Down, move and up are given event times of 0, 50 and 100 ms and the same x, forming one
		// vertical drag.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, from.centerX(), toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, from.centerX(), toY, 0));
		AppHost.idleUntil(() -> "Lakewood".equals(names(activity).get(0)));
		assertEquals(List.of("Lakewood", "Automatic", "Riverside Congregation"), names(activity));
		// After the drop, each row's sort_order equals its shown index: 0, 1 and 2.
		assertEquals("0", stored(activity, "Lakewood", "sort_order"));
		assertEquals("1", stored(activity, "Automatic", "sort_order"));
		assertEquals("2", stored(activity, "Riverside Congregation", "sort_order"));
	}

	private static ListView search(MainActivity activity, String text) {
		EditText box = activity.findViewById(R.id.siddurlib_editText_location);
		box.setText(text);
		// This fires the search the way the keyboard's search key would. Results arrive
		// asynchronously, and the progress view turning GONE marks the end whether or not anything
		// was found.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = activity.findViewById(R.id.siddurlib_listView1);
		AppHost.idleUntil(() -> activity.findViewById(R.id.siddurlib_progress_list).getVisibility() == View.GONE);
		return results;
	}

	/**
	 * Search without a match says so; a search for Jerusalem leaves out East Jerusalem, and the
	 * city itself gets Jerusalem's candle lighting, elevation and in-Israel.
	 */
	@Test
	public void searchResultsFollowThePlaceRules() {
		MainActivity activity = openLocations(true);
		tapAction(activity, R.id.menu_add);
		// A search with no hits leaves the list empty and shows the no-results text.
		assertEquals(0, search(activity, "Atlantis").getCount());
		TextView none = activity.findViewById(R.id.siddurlib_tv_noResults);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals("No results found.", none.getText().toString());

		ListView results = search(activity, "Jerusalem");
		assertEquals(1, results.getCount());
		results.performItemClick(results.getChildAt(0), 0, 0);
		AppHost.settle();
		// Choosing the city fills in its own defaults: a candle offset of 40 instead of 18, an
		// elevation of 800.0, and in-Israel checked.
		assertEquals("Jerusalem 06 IL", text(activity, R.id.siddurlib_editText_locName));
		assertEquals("40", text(activity, R.id.siddurlib_editText_candleOffset));
		assertEquals("800.0", text(activity, R.id.siddurlib_editText_elevation));
		assertTrue(((CheckBox) activity.findViewById(R.id.siddurlib_switch_inIsrael)).isChecked());
	}

	/** The device's geocoder, answering with the address of the current position. */
	@Implements(Geocoder.class)
	public static class ShadowAddressGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Whatever position is asked for gets one address, with its one line at index 0 and
			// the coordinates it was asked about.
			Address address = new Address(Locale.US);
			address.setLocality("Brooklyn");
			address.setAdminArea("New York");
			address.setCountryCode("US");
			address.setAddressLine(0, "Brooklyn, NY, USA");
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			return List.of(address);
		}
	}

	/** With location allowed, the search screen's GPS button searches the current position's address. */
	@Test
	@Config(shadows = ShadowAddressGeocoder.class)
	public void searchFromTheCurrentPosition() {
		Application app = RuntimeEnvironment.getApplication();
		// The permissions and a last known GPS fix are set before launch, so the GPS button has a
		// position to use straight away.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(
				LocationManager.GPS_PROVIDER, ZmanimJobTest.fix(40.6501, -73.94958, System.currentTimeMillis()));
		MainActivity activity = openLocations(true);
		tapAction(activity, R.id.menu_add);
		ImageView gps = activity.findViewById(R.id.siddurlib_btn_gps);
		gps.performClick();
		ListView results = activity.findViewById(R.id.siddurlib_listView1);
		AppHost.idleUntil(() -> results.getCount() > 0);
		// The button's icon turns into the fixed-GPS drawable once a result exists.
		assertEquals(R.drawable.ic_action_gps_fixed, shadowOf(gps.getDrawable()).getCreatedFromResId());
		// The search box is filled from locality, admin area and country code joined by spaces,
		// while the first result is named Brooklyn NY US.
		assertEquals("Brooklyn New York US", text(activity, R.id.siddurlib_editText_location));
		assertEquals("Brooklyn NY US", ((SiddurLibLocation) results.getItemAtPosition(0)).name);
	}

	/**
	 * The automatic location chosen, the zmanim screen asks for location; that prompt ends
	 * unanswered (interrupted, no results) and the screen stays without a location.
	 */
	@Test
	public void unansweredPermissionPromptKeepsTheScreen() {
		MainActivity activity = openLocations(false);
		ZmanimJobTest.answerPermissionPrompt(activity, false);
		ListView list = activity.findViewById(R.id.siddurlib_dragListView1);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		AppHost.settle();
		ShadowActivity.IntentForResult prompt;
		do {
			prompt = shadowOf(activity).getNextStartedActivityForResult();
		} while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction()));
		shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
		AppHost.settle();
		assertTrue(activity.getCurrentFragment() instanceof FragmentZmanim);
		// With neither a grant nor a denial, the automatic location has no fix, and the bar shows
		// No Location Found.
		assertEquals("No Location Found", text(activity, R.id.siddurlib_tv_location));
	}

	/** Location allowed: the app launched and its location module searching, with a fix at hand. */
	private static MainActivity launchWithLocation() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		return AppHost.launch().get();
	}

	private static ShadowLocationManager locationManager() {
		// The location manager is read from the application context on every call.
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/** A live fix's address is saved with the fix, and comes back with its address line. */
	@Test
	@Config(shadows = ShadowAddressGeocoder.class)
	public void savedPositionKeepsItsAddressLine() {
		MainActivity activity = launchWithLocation();
		RBLocationHelper helper = activity.getRBActivityHelperSiddurLib().getLocationHelper();
		// simulateLocation delivers the fix to the registered listeners. The wait needs both a
		// SUCCESS state and a geocoded address, since the two need not arrive together.
		locationManager().simulateLocation(ZmanimJobTest.fix(40.6501, -73.94958, System.currentTimeMillis()));
		AppHost.idleUntil(() -> helper.getState() == RBLocationHelper.STATE.SUCCESS && helper.getFirstAddress() != null);
		// The address is read from the saved result, not the live helper, so the line must survive
		// storage. A maximum line index of 0 means exactly one line.
		Address saved = RBLocationHelper.getSavedLocationResult(activity).address;
		assertEquals("Brooklyn", saved.getLocality());
		assertEquals(0, saved.getMaxAddressLineIndex());
		assertEquals("Brooklyn, NY, USA", saved.getAddressLine(0));
	}

	/** The device's geocoder with no match or no service answers null. */
	@Implements(Geocoder.class)
	public static class ShadowNullGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return null;
		}
	}

	/** Without an address for the position, the automatic location is still the current location. */
	@Test
	@Config(shadows = ShadowNullGeocoder.class)
	public void currentPositionWithoutAnAddress() {
		MainActivity activity = launchWithLocation();
		// The screen is opened by URL, and Automatic is picked from the list before any fix
		// arrives.
		activity.onNavUrl("zmanim", false);
		AppHost.settle();
		activity.findViewById(R.id.siddurlib_layout_clickable).performClick();
		AppHost.settle();
		AppHost.idleUntil(() -> names(activity).size() == 2);
		ListView list = activity.findViewById(R.id.siddurlib_dragListView1);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		AppHost.settle();
		locationManager().simulateLocation(ZmanimJobTest.fix(40.6501, -73.94958, System.currentTimeMillis()));
		// With the geocoder answering null, a live fix still labels the bar Current Location.
		AppHost.idleUntil(() -> "Current Location".equals(text(activity, R.id.siddurlib_tv_location)));
	}

	/** A search stopped while the location client is still connecting leaves no updates registered. */
	@Test
	public void searchStoppedWhileConnectingLeavesNoUpdates() {
		MainActivity activity = launchWithLocation();
		RBLocationHelper helper = activity.getRBActivityHelperSiddurLib().getLocationHelper();
		// Stopping before any search has started registers nothing. A start followed at once by a
		// stop must also leave no listener once the pending work has run.
		helper.stopSearch();
		assertEquals(0, locationManager().getLocationUpdateListeners().size());
		helper.startSearch();
		helper.stopSearch();
		AppHost.settle();
		assertEquals(0, locationManager().getLocationUpdateListeners().size());
	}
}
