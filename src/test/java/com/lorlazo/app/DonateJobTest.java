/*
 * Opens the donate fragment and checks that each preset amount, and a typed other amount, starts a
 * view of the site's payment page with the amount appended. It also checks that the site's sponsor
 * text keeps a tappable link. With no active network, nothing is started and a connection alert
 * appears instead. open installs the shared handlers before navigating, so both tests go through
 * it, and otherAmount drives the amount dialog from tap to OK.
 */
package com.lorlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8: the donate page's amounts, other amount, the site's text and the connection check. */
@RunWith(RobolectricTestRunner.class)
public class DonateJobTest {
	/**
	 * PAY ends with amount=, so each expected address is this prefix plus the bare number; the 18
	 * tile, for example, gives a URL ending in amount=18.
	 */
	private static final String PAY = WebPageJobTest.SITE + "payment.php?type=donation&amount=";

	private static View open(MainActivity activity) throws Exception {
		WebPageJobTest.installHandlers(activity);
		activity.onNavUrl("donate", false);
		AppHost.settle();
		return activity.getCurrentFragment().getView();
	}

	/** Taps "other amount", types the amount and presses OK. */
	private static void otherAmount(View page, String amount) {
		page.findViewById(R.id.layoutOtherAmount).performClick();
		// getLatestDialog returns the most recently created dialog, which here must be the amount
		// prompt the tap just opened.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etAmt)).setText(amount);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the OK button posted before the caller reads the
		// started activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void amountsOpenThePaymentPageWithTheAmount() throws Exception {
		MainActivity activity = WebPageJobTest.launch();
		View page = open(activity);

		int[] layouts = {R.id.layout18, R.id.layout36, R.id.layout50, R.id.layout100, R.id.layout180, R.id.layout360};
		String[] amounts = {"18", "36", "50", "100", "180", "360"};
		for (int i = 0; i < layouts.length; i++) {
			LinearLayout amount = page.findViewById(layouts[i]);
			// Each amount tile's first child shows the amount after a dollar sign, for example
			// "$18".
			assertEquals("$" + amounts[i], ((TextView) amount.getChildAt(0)).getText().toString());
			amount.performClick();
			// Reading the next started activity right after each click pairs every tile with its
			// own intent.
			assertEquals(PAY + amounts[i], shadowOf(activity).getNextStartedActivity().getDataString());
		}
		otherAmount(page, "72");
		assertEquals(PAY + "72", shadowOf(activity).getNextStartedActivity().getDataString());

		// The site's text, its link kept and live.
		TextView text = page.findViewById(R.id.tvSponsor);
		assertTrue(text.getText().toString().startsWith("Your gift keeps our doors open"));
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals(WebPageJobTest.SITE + "donate.html", links[0].getURL());
		// A movement method is needed for the URLSpan to respond to taps, so a non-null one is
		// what shows the link is live.
		assertTrue(text.getMovementMethod() != null);
	}

	@Test
	public void nothingOpensWithoutAConnection() throws Exception {
		MainActivity activity = WebPageJobTest.launch();
		View page = open(activity);
		// Nulling the active network after the page is open makes the connection check fail at tap
		// time, not at page load.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		page.findViewById(R.id.layout50).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Please check your internet connection and try again.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		otherAmount(page, "72");
		// On the other-amount path the dialog still opens, but OK starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
