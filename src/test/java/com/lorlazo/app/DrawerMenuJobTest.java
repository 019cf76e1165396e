/*
 * Checks the left drawer's list: the config's menu entries with icons, then the site's pages with
 * child pages indented, then a single footer. rows turns the adapter back into labels and marks
 * indentation by comparing left and right padding, and position finds a label in that list. The
 * tests tap rows through performItemClick or raw touch events, and use NavigationJobTest.drawUntil
 * so the drawer finishes opening or closing.
 */
package com.lorlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 3: the drawer menu, the config's items then the site's pages, and a tap on one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerMenuJobTest {
	/** Config items without "website", then the site's nav with children (marked ">") under MORE PAGES. */
	private static final List<String> MENU = Arrays.asList("Zmanim", "Calendar", "Donate", "Contact Us", "My Account",
			"Sponsor", "Siddur", "About Us", "Community Links", "Share App", "Other Apps", "See More", "MORE PAGES",
			"About Us", ">Our Rabbi", ">Our History", ">Board and Staff", "Services", ">Shabbat Services", ">Daily Minyan",
			">High Holidays", "Education", ">Hebrew School", ">Adult Learning", "Membership", "Siddur", "Contact");

	/** Each row's label, ">" before an indented one; the footer is left out. */
	private static List<String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		// The adapter's count includes the footer views, so subtracting them stops the loop before
		// the footer.
		for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView title = row.findViewById(R.id.tvTitle);
			// An indented row has more left than right padding, which earns it the ">" prefix that
			// MENU uses for child pages.
			rows.add((row.getPaddingLeft() > row.getPaddingRight() ? ">" : "") + title.getText());
		}
		return rows;
	}

	private static int position(ListView list, String label) {
		// indexOf returns the first match, so a label listed twice, such as About Us or Siddur,
		// resolves to its config entry, and a missing label gives -1.
		return rows(list).indexOf(label);
	}

	@Test
	public void drawerListsConfigThenSitePagesAndTapNavigates() throws Exception {
		MainActivity activity = AppHost.launch().get();
		AppHost.settle();
		ListView list = activity.findViewById(R.id.listView1);
		assertEquals(MENU, rows(list));
		assertEquals(1, list.getFooterViewsCount());
		// Config items carry their icon, the site's pages none.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ivIcon).getVisibility());
		// Counting from zero, twelve config items fill rows 0 to 11 and MORE PAGES is row 12, so
		// row 13 is the first site page and has no icon.
		assertEquals(View.GONE, list.getAdapter().getView(13, null, list).findViewById(R.id.ivIcon).getVisibility());

		DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
		// seemore opens the drawer, and drawUntil keeps drawing frames until the slide has
		// finished, before any row is tapped.
		activity.onNavUrl("seemore", false);
		NavigationJobTest.drawUntil(activity, () -> drawer.isDrawerOpen(Gravity.LEFT));
		int rabbi = position(list, ">Our Rabbi");
		// performItemClick takes the row view, its position and an id; the position is passed as
		// the id too.
		list.performItemClick(list.getAdapter().getView(rabbi, null, list), rabbi, rabbi);
		NavigationJobTest.drawUntil(activity, () -> !drawer.isDrawerVisible(Gravity.LEFT));
		// The child page opens in the web fragment with its full site address in ARG_KEY_URL,
		// after the drawer has shut.
		assertEquals("http://www.congregation.example/about/rabbi.html", activity.getCurrentFragment().getArguments().getString("ARG_KEY_URL"));

		// A config item keeps its open-in-browser flag.
		NavigationJobTest.addViewer(null);
		int links = position(list, "Community Links");
		list.performItemClick(list.getAdapter().getView(links, null, list), links, links);
		assertEquals("http://www.links.example/", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/** New site data rebuilds the list in place: same rows, one footer. */
	@Test
	public void refreshedDataRebuildsListOnce() {
		MainActivity activity = AppHost.launch().get();
		AppHost.settle();
		// The token is kept to show that the data reloaded by grabData still carries the same
		// token.
		String token = activity.data.token;
		// Clearing data first makes idleUntil wait for the reload rather than return on the old
		// object.
		activity.data = null;
		activity.grabData(null);
		AppHost.idleUntil(() -> activity.data != null);
		AppHost.settle();

		ListView list = activity.findViewById(R.id.listView1);
		assertEquals(token, activity.data.token);
		assertEquals(MENU, rows(list));
		// Exactly one footer after the rebuild shows the list was rebuilt in place, not given a
		// second footer.
		assertEquals(1, list.getFooterViewsCount());
	}

	/** The donate row shows the site's currency on its icon; a tap on the footer beside its image chooses nothing. */
	@Test
	public void donateRowShowsCurrencyAndFooterTapChoosesNothing() {
		MainActivity activity = AppHost.launch().get();
		AppHost.settle();
		ListView list = activity.findViewById(R.id.listView1);
		TextView overlay = list.getAdapter().getView(position(list, "Donate"), null, list).findViewById(R.id.tvIconOverlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("$", overlay.getText().toString());

		DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
		activity.onNavUrl("seemore", false);
		NavigationJobTest.drawUntil(activity, () -> drawer.isDrawerOpen(Gravity.LEFT));
		// The footer is the adapter's last position, because the adapter's count includes it.
		int footer = list.getAdapter().getCount() - 1;
		// Scrolling half a list height at a time brings the footer on screen, so it has a laid-out
		// child view to touch.
		while (list.getLastVisiblePosition() < footer)
			list.scrollListBy(list.getHeight() / 2);
		// Child views are indexed from the first visible position, so the footer's child index is
		// its adapter position minus that position.
		View row = list.getChildAt(footer - list.getFirstVisiblePosition());
		long now = SystemClock.uptimeMillis();
		// A down and an up two pixels inside the row's top-left corner, 50 ms apart, make a tap
		// beside the footer's image.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getLeft() + 2, row.getTop() + 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.getLeft() + 2, row.getTop() + 2, 0));
		// Idling a full second lets any click handling or drawer close run before the checks that
		// the drawer is still open and the main fragment still shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		assertTrue(activity.getCurrentFragment() instanceof FragmentMain);
	}
}
