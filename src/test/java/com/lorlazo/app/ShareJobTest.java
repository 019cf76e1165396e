/*
 * Checks the share, powered-by, sponsor and other-apps actions of MainActivity, reusing
 * WebPageJobTest's launch, handler setup and WebView lookup. Actions that leave the app are read
 * as the next activity the shadow recorded. Pages shown in the app are read as the last URL loaded
 * into the current FragmentWebView after AppHost.settle.
 */
package com.lorlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: share the app, the sponsor link, other apps and the powered-by link. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
	private static final String SITE = WebPageJobTest.SITE;

	/**
	 * Casts the current fragment, so it is only valid after a navigation has put a FragmentWebView
	 * in front.
	 */
	private static String shownUrl(MainActivity activity) {
		WebView view = WebPageJobTest.webView((FragmentWebView) activity.getCurrentFragment());
		return shadowOf(view).getLastLoadedUrl();
	}

	@Test
	public void shareSponsorOtherAppsAndPoweredBy() throws Exception {
		MainActivity activity = WebPageJobTest.launch();
		WebPageJobTest.installHandlers(activity);
		View main = activity.getCurrentFragment().getView();

		// Share from the nav grid and from the footer: the chooser with the app's link.
		for (Runnable share : new Runnable[]{() -> activity.onNavUrl("share", false), () -> main.findViewById(R.id.tvShareAlt).performClick()}) {
			// getNextStartedActivity consumes the recorded intent, so each pass of the loop checks
			// only the chooser its own route started.
			share.run();
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("Check out Riverside Congregation's mobile app! " + SITE + "getapp", sent.getStringExtra(Intent.EXTRA_TEXT));
		}

		main.findViewById(R.id.ivPoweredByLorlaZo).performClick();
		// The powered-by logo opens outside the app, so it shows up as a started activity rather
		// than a loaded page.
		assertEquals("https://www.platform.example/", shadowOf(activity).getNextStartedActivity().getDataString());

		// The sponsor line opens the sponsor's page in the app.
		main.findViewById(R.id.tvSponsor).performClick();
		AppHost.settle();
		assertEquals(SITE + "sponsor.html", shownUrl(activity));

		activity.onNavUrl("otherapps", false);
		AppHost.settle();
		assertEquals("http://www.appmaker.example/android.php#jewish", shownUrl(activity));
	}

	@Test
	public void sponsorLinkPrefersTheAppMessageAndNeedsOne() {
		MainActivity activity = WebPageJobTest.launch();
		// data.site is mutable, so the test sets the message link directly. When present, the
		// sponsor route loads it in preference to the sponsor link.
		activity.data.site.app_message_link = SITE + "message.html";
		activity.onNavUrl("sponsor", false);
		AppHost.settle();
		assertEquals(SITE + "message.html", shownUrl(activity));

		activity.data.site.app_message_link = "";
		activity.data.site.site_sponsor_link = "";
		// With both links empty the sponsor route does nothing. assertSame checks that the very
		// same fragment instance is still in front.
		Object shown = activity.getCurrentFragment();
		activity.onNavUrl("sponsor", false);
		AppHost.settle();
		assertSame(shown, activity.getCurrentFragment());
	}
}
