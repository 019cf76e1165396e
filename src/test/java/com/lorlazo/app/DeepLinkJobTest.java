/*
 * Starts MainActivity with a view intent on the app's own scheme and checks that the link opens in
 * the in-app web view at its http form. It then delivers a second, https link while the activity
 * runs and checks that it is handed to an outside viewer. Each link's uuid extra must reach the
 * push server as a read record that pairs the uuid with the link.
 */
package com.lorlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import com.lorlazo.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** Job 13: lorlazo:// links open in the app's web page, other links outside; a uuid is tracked. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobTest {

	/**
	 * Matches a recorded push read on both uuid and url, so a read for the right link under
	 * another uuid does not count.
	 */
	private static boolean readOf(StubServers servers, String uuid, String url) {
		return servers.getPushReads().stream().anyMatch(r -> uuid.equals(r.get("uuid")) && url.equals(r.get("url")));
	}

	@Test
	public void linkOnStartAndOnNewIntent() {
		StubServers servers = AppHost.servers();
		Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse("lorlazo://www.congregation.example/events.php"));
		start.putExtra("uuid", "deep-1");
		ActivityController<MainActivity> controller = AppHost.start(start);
		MainActivity activity = controller.get();
		// Waiting for both the data and the read record means the fragment is checked only after
		// the site data has loaded and the read has been recorded.
		AppHost.idleUntil(() -> activity.data != null && readOf(servers, "deep-1", "lorlazo://www.congregation.example/events.php"));

		assertTrue(activity.getCurrentFragment() instanceof FragmentWebView);
		WebView webView = activity.getCurrentFragment().getView().findViewById(R.id.webView);
		// The app's scheme is replaced by http, with host and path kept.
		assertEquals("http://www.congregation.example/events.php", shadowOf(webView).getLastLoadedUrl());

		// Another URL, arriving while the app runs, goes to the browser.
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		// Registering a browser that accepts https view intents gives the outside link an activity
		// to resolve to; newIntent then delivers it the way a link arrives at a running activity.
		pm.addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		pm.addIntentFilterForActivity(browser, filter);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example.org/shul")).putExtra("uuid", "deep-2"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://maps.example.org/shul", opened.getDataString());
		AppHost.idleUntil(() -> readOf(servers, "deep-2", "https://maps.example.org/shul"));
	}
}
