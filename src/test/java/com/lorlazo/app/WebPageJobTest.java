/*
 * Exercises FragmentWebView: loading a URL with the app header and user-agent suffix, the progress
 * bar, the options menu after a page finishes, and the URL rules. It also covers back navigation
 * through history and downloads gated by storage permission. Robolectric's WebView loads nothing,
 * so the tests call the clients the fragment installed (WebViewClient, WebChromeClient,
 * DownloadListener) directly and read what the shadow recorded. The static helpers are also used
 * by ShareJobTest.
 */
package com.lorlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

/** Job 5: the in-app web page, its URL rules, share menu, history and downloads. */
@RunWith(RobolectricTestRunner.class)
public class WebPageJobTest {
	/**
	 * Base of the site's pages; the trailing slash lets paths be appended directly.
	 */
	static final String SITE = "http://www.congregation.example/";

	/**
	 * The app started by a user who answered its one location question on an earlier start, so
	 * no permission dialog is open.
	 */
	static MainActivity launch() {
		// The flag is committed synchronously before launch so the start already sees it and skips
		// the location request.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("PREF_KEY_ASKED_FOR_LOCATION", true).commit();
		return AppHost.launch().get();
	}

	/** Apps that take web, map, dial, mail and share intents, as a phone has them. */
	static void installHandlers(Activity activity) throws Exception {
		// Registers one fake activity with view (http, https, geo), dial (tel) and text/plain send
		// filters. Each filter needs CATEGORY_DEFAULT because implicit startActivity only matches
		// filters that carry it.
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		ComponentName handler = new ComponentName("org.example.handler", "org.example.handler.Main");
		pm.addActivityIfNotPresent(handler);
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addDataScheme("http");
		view.addDataScheme("https");
		view.addDataScheme("geo");
		IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
		dial.addDataScheme("tel");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
		for (IntentFilter filter : new IntentFilter[]{view, dial, send}) {
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			pm.addIntentFilterForActivity(handler, filter);
		}
	}

	/**
	 * Navigates with the same onNavUrl call the menu uses, then settles so the fragment
	 * transaction has run before the cast.
	 */
	static FragmentWebView open(MainActivity activity, String url) {
		activity.onNavUrl(url, false);
		AppHost.settle();
		return (FragmentWebView) activity.getCurrentFragment();
	}

	static WebView webView(FragmentWebView fragment) {
		return fragment.getView().findViewById(R.id.webView);
	}

	/** What the WebView does when a page is done: its client's onPageFinished. */
	static void finished(WebView view, String url) {
		// The options menu depends on this call, so tests call it before inspecting the share
		// item.
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		AppHost.settle();
	}

	/** The options menu as the activity builds it, fragments included. */
	static Menu menu(MainActivity activity) {
		// A fresh MenuBuilder on each call, so the menu reflects the activity's state at the
		// moment of the call.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** A tap on a link: the WebViewClient is asked as the WebView asks it (API 24+). */
	private static boolean tap(WebView view, String url) {
		// The proxy answers only getUrl and returns null from every other method. A method with a
		// primitive result would fail on unboxing, so this works only while the client reads just
		// the URL.
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
		// True means the client handled the URL itself instead of letting the view load it.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
	}

	@Test
	public void pageOpensInTheAppWithItsIdAgentProgressAndShare() throws Exception {
		MainActivity activity = launch();
		String url = SITE + "about.php";
		WebView view = webView(open(activity, url));

		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		assertEquals("YOUR_SC_APP_ID", shadowOf(view).getLastAdditionalHttpHeaders().get("X-SC-APP-ID"));
		assertTrue(view.getSettings().getUserAgentString().endsWith(" SCAPP"));

		View progress = ((View) view.getParent()).findViewById(R.id.progressBar);
		// Progress 40 shows the bar and 100 hides it.
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		assertEquals(View.GONE, progress.getVisibility());

		// No menu before the page is done; then share (and no logout) for a site page.
		assertNull(menu(activity).findItem(R.id.action_share));
		finished(view, url);
		Menu menu = menu(activity);
		assertNull(menu.findItem(R.id.action_logout));
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_share));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the page title, a space, then the URL.
		assertEquals(view.getTitle() + " " + url, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void urlRulesKeepSitePagesAndSendTheRestOut() throws Exception {
		MainActivity activity = launch();
		installHandlers(activity);
		ShadowActivity shadow = shadowOf(activity);
		WebView view = webView(open(activity, SITE + "events.php"));
		String agent = view.getSettings().getUserAgentString();

		// Payment goes out through ext_url, with the page's own '?' made a '&'.
		assertTrue(tap(view, SITE + "payment.php?id=5"));
		// The page's query moves behind the redirect's url parameter. payment.php?id=5 becomes
		// app_redirect.php?url=SITE + payment.php&id=5, opened outside the app.
		assertEquals(SITE + "app_redirect.php?url=" + SITE + "payment.php&id=5", shadow.getNextStartedActivity().getDataString());
		// Store links and PDFs leave as ACTION_VIEW with the URL unchanged.
		for (String out : new String[]{"https://play.google.com/store/apps/details?id=x", SITE + "files/bulletin.pdf"}) {
			assertTrue(tap(view, out));
			Intent intent = shadow.getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(out, intent.getDataString());
		}
		// tel links open the dialer rather than calling.
		assertTrue(tap(view, "tel:2125550188"));
		assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
		for (String out : new String[]{"mailto:office@congregation.example", "whatsapp://send?text=hi"}) {
			assertTrue(tap(view, out));
			assertEquals(out, shadow.getNextStartedActivity().getDataString());
		}

		// Google sign-in gets its own agent, in the view; the next page has the app's again.
		String google = "https://accounts.google.com/o/oauth2/auth?client_id=1";
		// The sign-in page loads inside the view with the user agent set to exactly "SCAPP". The
		// next site page gets the earlier agent back.
		assertTrue(tap(view, google));
		assertEquals("SCAPP", view.getSettings().getUserAgentString());
		assertEquals(google, shadowOf(view).getLastLoadedUrl());
		String page = SITE + "services.html";
		assertTrue(tap(view, page));
		assertEquals(agent, view.getSettings().getUserAgentString());

		// A plain page stays in the view, loaded with the app's header.
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
		assertEquals("YOUR_SC_APP_ID", shadowOf(view).getLastAdditionalHttpHeaders().get("X-SC-APP-ID"));
		// No started activity shows the plain page never left the view.
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void backStepsThroughThePagesThenLeaves() {
		MainActivity activity = launch();
		String first = SITE + "about.php";
		FragmentWebView fragment = open(activity, first);
		WebView view = webView(fragment);
		// History entries are pushed by hand so the view has two pages to step back through. The
		// first back stays in the fragment and the second returns to FragmentMain.
		shadowOf(view).pushEntryToHistory(first);
		tap(view, SITE + "services.html");
		shadowOf(view).pushEntryToHistory(SITE + "services.html");

		activity.onBackPressed();
		AppHost.settle();
		assertEquals(fragment, activity.getCurrentFragment());
		assertEquals(first, view.getUrl());

		activity.onBackPressed();
		AppHost.settle();
		assertTrue(activity.getCurrentFragment() instanceof FragmentMain);
	}

	@Test
	public void downloadAsksForStorageThenSavesUnderTheSitesName() {
		MainActivity activity = launch();
		WebView view = webView(open(activity, SITE + "bulletins.php"));
		// A session cookie for the site, which the download request must carry.
		CookieManager.getInstance().setCookie(SITE, "PHPSESSID=abc");
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager downloads = shadowOf(dm);

		// No storage permission: it is asked for and nothing is saved yet.
		shadowOf(view).getDownloadListener().onDownloadStart(SITE + "get.php?f=9", "agent",
				"attachment; filename=../../bulletin.pdf", "application/pdf", 100);
		// Without the permission the download waits, and the request's code and permissions are
		// kept to answer it below.
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		assertEquals(0, downloads.getRequestCount());

		// The grant resumes it, named from Content-Disposition without its path, with the cookies.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Returns the grant with the same request code, which resumes the pending download.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest saved = shadowOf(downloads.getRequest(0));
		// The filename ../../bulletin.pdf is cut to its last part, so it saves as bulletin.pdf
		// under Download.
		assertEquals("bulletin.pdf", saved.getTitle().toString());
		assertTrue(saved.getDestination().toString().endsWith("/Download/bulletin.pdf"));
		assertTrue(saved.getRequestHeaders().toString().contains("PHPSESSID=abc"));
		assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());

		// Without a file name in the header the name comes from the URL.
		shadowOf(view).getDownloadListener().onDownloadStart(SITE + "files/minutes.pdf", "agent", "inline", "application/pdf", 100);
		// The permission is granted now, so this download is queued at once. "inline" names no
		// file, so the URL's last segment, minutes.pdf, is used.
		assertEquals(2, downloads.getRequestCount());
		assertEquals("minutes.pdf", shadowOf(downloads.getRequest(1)).getTitle().toString());

		// A quoted name, the usual form, is saved under the plain name.
		shadowOf(view).getDownloadListener().onDownloadStart(SITE + "get.php?f=10", "agent",
				"attachment; filename=\"Kiddush Rota Tishrei.xlsx\"", "application/vnd.ms-excel", 100);
		saved = shadowOf(downloads.getRequest(2));
		assertEquals("Kiddush Rota Tishrei.xlsx", saved.getTitle().toString());
		// The quotes are dropped and the spaces kept, in both the title and the destination's last
		// segment.
		assertEquals("Kiddush Rota Tishrei.xlsx", Uri.parse(saved.getDestination().toString()).getLastPathSegment());
	}

	/** A link that no installed app takes leaves the page open and says so. */
	@Test
	public void linkThatNoAppTakesShowsAToast() {
		MainActivity activity = launch();
		// checkActivities makes startActivity fail when nothing resolves. No handlers are
		// installed here, so every outgoing link fails and a toast is shown instead. Resetting
		// toasts on each pass ties each check to its own tap.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		WebView view = webView(open(activity, SITE + "events.php"));
		for (String out : new String[]{"tel:2125550188", "mailto:office@congregation.example", "whatsapp://send?text=hi"}) {
			ShadowToast.reset();
			assertTrue(tap(view, out));
			assertEquals("No app was found to open this link.", ShadowToast.getTextOfLatestToast());
		}
		assertTrue(activity.getCurrentFragment() instanceof FragmentWebView);
	}
}
