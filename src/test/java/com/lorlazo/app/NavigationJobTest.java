/*
 * Checks where MainActivity.onNavUrl sends each kind of link: named pages to their fragments, site
 * addresses to the web fragment, website and seemore to the open drawer, and share to a chooser.
 * Outside links go to an external viewer, wrapped in the site's redirect when logged in. addViewer
 * and drawUntil are shared with the other job tests, and shown settles before comparing the
 * current fragment's class and ARG_KEY_URL. The siddur test switches connectivity to show the page
 * online, the bundled PDF offline, and an alert for other pages.
 */
package com.lorlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlazo.app.web.AppWebService;
import com.zenrirex.siddurlib.FragmentZmanim;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;

/** Job 4: where MainActivity.onNavUrl takes each kind of link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NavigationJobTest {
	private static final String SITE = "http://www.congregation.example/";

	/** Installs an app that views http(s) links, or files of the given type. */
	static void addViewer(String type) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Distinct class names for the web and file viewers let both be installed in one run
		// without addActivityIfNotPresent skipping the second.
		ComponentName viewer = new ComponentName("org.example.viewer", type == null ? "org.example.viewer.Web" : "org.example.viewer.File");
		pm.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A null type registers the http and https schemes; any other type registers file URIs of
		// that MIME type, such as application/pdf in the siddur test.
		if (type == null) {
			filter.addDataScheme("http");
			filter.addDataScheme("https");
		} else {
			filter.addDataScheme("file");
			filter.addDataType(type);
		}
		pm.addIntentFilterForActivity(viewer, filter);
	}

	/** Idles and draws the window until the condition holds; drawing runs the drawer's slide. */
	static void drawUntil(MainActivity activity, Callable<Boolean> condition) {
		// A one-pixel bitmap is enough, because the draw pass, not the pixels, is what advances
		// the drawer's slide.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		AppHost.idleUntil(() -> {
			activity.getWindow().getDecorView().draw(canvas);
			return condition.call();
		});
	}

	private static void shown(MainActivity activity, Class<?> type, String url) {
		AppHost.settle();
		Fragment fragment = activity.getCurrentFragment();
		assertEquals(type, fragment.getClass());
		// A null url skips the argument check for fragments that take no address, such as donate,
		// contact and zmanim.
		if (url != null)
			assertEquals(url, fragment.getArguments().getString("ARG_KEY_URL"));
	}

	@Test
	public void navUrlRoutes() throws Exception {
		MainActivity activity = AppHost.launch().get();
		AppHost.settle();
		addViewer(null);

		// A tap on the grid's Donate cell goes the same way.
		RecyclerView grid = activity.findViewById(R.id.navGrid);
		// The donate cell is grid position 2, and tapping its layoutItem must land on the donate
		// fragment just as the link does.
		grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.layoutItem).performClick();
		shown(activity, FragmentDonate.class, null);

		// Each row gives the argument to onNavUrl, the fragment class expected, and the expected
		// ARG_KEY_URL or null.
		Object[][] routes = {
				{"contact", FragmentContactUs.class, null},
				{"myaccount", FragmentWebView.class, SITE + "members/my-account.php"},
				{"zmanim", FragmentZmanim.class, null},
				{"calendar", FragmentWebView.class, SITE + "cal.php?view=week"},
				{"sponsor", FragmentWebView.class, activity.data.site.site_sponsor_link},
				{"otherapps", FragmentWebView.class, "http://www.appmaker.example/android.php#jewish"},
				{SITE + "about.php", FragmentWebView.class, SITE + "about.php"},
		};
		for (Object[] route : routes) {
			activity.onNavUrl((String) route[0], false);
			shown(activity, (Class<?>) route[1], (String) route[2]);
		}

		DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
		for (String url : new String[]{"website", "seemore"}) {
			activity.onNavUrl(url, false);
			drawUntil(activity, () -> drawer.isDrawerOpen(Gravity.LEFT));
			// Closing without animation shuts the drawer at once, so the next link starts with it
			// closed.
			drawer.closeDrawer(Gravity.LEFT, false);
		}

		activity.onNavUrl("share", false);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

		// Not logged in, an outside link leaves the app as it is.
		activity.onNavUrl("http://www.links.example/", true);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.links.example/", view.getDataString());
	}

	/** Logged in, the outside link goes through the site's ext_url; every "?" after its first becomes "&". */
	@Test
	public void externalUrlWrappedWhenLoggedIn() throws Exception {
		MainActivity activity = AppHost.launch().get();
		AppHost.settle();
		addViewer(null);
		// executeSync logs in before grabData, so the reloaded data reports is_logged_in and
		// carries the token.
		AppWebService.fbLoginToServer(activity, "fb-access-token").executeSync();
		activity.grabData(null);
		AppHost.idleUntil(() -> activity.data.is_logged_in);

		activity.onNavUrl("http://www.links.example/page?x=1&y=2", true);
		// The redirect's own ? comes first, so the link's ? before x=1 becomes &, and _token with
		// the data's token is appended last.
		assertEquals(SITE + "app_redirect.php?url=http://www.links.example/page&x=1&y=2&_token=" + activity.data.token,
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/** The siddur page opens in the app online, and as the bundled PDF offline; other pages need the internet. */
	@Test
	public void siddurPdfOnlyOffline() throws Exception {
		MainActivity activity = AppHost.launch().get();
		AppHost.settle();
		addViewer("application/pdf");
		String siddur = SITE + "siddur.html";
		activity.onNavUrl(siddur, false);
		shown(activity, FragmentWebView.class, siddur);

		// Offline, the siddur link starts a view of a PDF file instead of loading the page.
		StartJobTest.setOnline(false);
		activity.onNavUrl(siddur, false);
		Intent pdf = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/pdf", pdf.getType());
		try (InputStream in = activity.getAssets().open("Shacharit.pdf")) {
			// The file handed over must be as long as the bundled asset; available() on the asset
			// stream is taken as the asset's size.
			assertEquals(in.available(), new File(pdf.getData().getPath()).length());
		}

		activity.onNavUrl(SITE + "about.php", false);
		// The other page is refused: the siddur page stays shown and a connection alert is
		// showing.
		shown(activity, FragmentWebView.class, siddur);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please check your internet connection and try again.", shadowOf(alert).getMessage().toString());
		assertTrue(alert.isShowing());
	}
}
