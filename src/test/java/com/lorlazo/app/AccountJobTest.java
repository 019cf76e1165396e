/*
 * Robolectric tests of the account page flow against the stub servers. fetch plays the WebView's
 * part: it requests a page with the stored cookie and saves back any cookie the server sets.
 * WebPageJobTest.finished then reports the page as loaded so the app reacts to it. The first test
 * goes through signed out, signed in and logout, counting site-data requests in the server log to
 * see when the app asks again. The second checks that each cookie reaches the app's request params
 * whole.
 */
package com.lorlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.lorlazo.app.web.AppWebService;
import com.lorlazo.stubs.StubServers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Job 6: the account page, the site data after a web sign-in, and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {
	/**
	 * Shares the site base URL with WebPageJobTest so cookies stored here are the ones the app
	 * reads.
	 */
	private static final String SITE = WebPageJobTest.SITE;

	/** What the WebView does for a page: fetches it (through the proxy) and keeps its cookie. */
	private static void fetch(String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		String cookie = CookieManager.getInstance().getCookie(SITE);
		if (cookie != null)
			connection.setRequestProperty("Cookie", cookie);
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status other than 200 fails the test here.
		assertEquals(200, connection.getResponseCode());
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null)
			CookieManager.getInstance().setCookie(SITE, setCookie);
		connection.disconnect();
	}

	private static long dataRequests(StubServers servers) {
		// Counts matching log lines, so the result is a running total to compare before and after
		// a load.
		return servers.getRequestLog().stream().filter(line -> line.contains("/app.json.php site data")).count();
	}

	@Test
	public void webSignInRefreshesTheDataAndLogoutEndsIt() throws Exception {
		MainActivity activity = WebPageJobTest.launch();
		StubServers servers = AppHost.servers();
		String account = SITE + "members/my-account.php";
		WebView view = WebPageJobTest.webView(WebPageJobTest.open(activity, "myaccount"));
		assertEquals(account, shadowOf(view).getLastLoadedUrl());

		// Signed out, the page asks the site again and offers neither logout nor share.
		fetch(account, null);
		// The baseline is taken before the load, so the wait below looks for exactly one more
		// request.
		long before = dataRequests(servers);
		WebPageJobTest.finished(view, account);
		AppHost.idleUntil(() -> dataRequests(servers) == before + 1);
		assertFalse(activity.isLoggedIn());
		Menu menu = WebPageJobTest.menu(activity);
		assertNull(menu.findItem(R.id.action_logout));
		assertNull(menu.findItem(R.id.action_share));

		// The member signs in on the page; the data sent with the session cookie says signed in.
		fetch(account, "email=member%40congregation.example&password=shabbat-shalom");
		// Puts an entry in the history so there is something for the app to clear, which is
		// checked below.
		shadowOf(view).pushEntryToHistory(account);
		WebPageJobTest.finished(view, account);
		AppHost.idleUntil(activity::isLoggedIn);
		assertTrue(shadowOf(view).wasClearHistoryCalled());
		assertTrue(servers.getRequestLog().stream().anyMatch(line -> line.contains("web session")));
		long signedIn = dataRequests(servers);
		// A second load of the same page while signed in must not make the app ask for the data
		// again.
		WebPageJobTest.finished(view, account);
		assertEquals(signedIn, dataRequests(servers));

		// Logout loads logout.php; when it is done cookies are gone, the data is fresh and the
		// page is left, whatever history the view has.
		menu = WebPageJobTest.menu(activity);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_logout));
		String logout = SITE + "logout.php";
		assertEquals(logout, shadowOf(view).getLastLoadedUrl());
		// History ends in account then logout, so simply going back would land on the account
		// page; the app has to leave it anyway.
		shadowOf(view).pushEntryToHistory(account);
		shadowOf(view).pushEntryToHistory(logout);
		fetch(logout, null);
		WebPageJobTest.finished(view, logout);
		AppHost.idleUntil(() -> activity.getCurrentFragment() instanceof FragmentMain);
		assertFalse(activity.isLoggedIn());
		// Lets the app's remaining work finish before the cookie store is checked.
		AppHost.settle();
		assertFalse(CookieManager.getInstance().hasCookies());
	}

	/** Each of the site's cookies also goes with the app's requests as a param, by its name and whole value. */
	@Test
	public void cookiesGoAsParamsWithTheirWholeValues() throws Exception {
		MainActivity activity = WebPageJobTest.launch();
		CookieManager.getInstance().setCookie(SITE, "PHPSESSID=abc");
		// The value ends in "==", so splitting it on every '=' would cut it short; the param must
		// keep it whole.
		CookieManager.getInstance().setCookie(SITE, "prefs=eyJhIjoxfQ==");
		JSONObject params = AppWebService.grabData(activity).getPostData().toSimpleJson();
		assertEquals("abc", params.getString("PHPSESSID"));
		assertEquals("eyJhIjoxfQ==", params.getString("prefs"));
	}
}
