/*
 * Drives the contact fragment through MainActivity.onNavUrl and checks the site's name, address,
 * phone, email and web lines, the intent each line starts when tapped, and the marker placed on
 * its map. The helpers build on each other: open navigates and settles before returning the
 * current fragment's root view, text reads a TextView by id, and click taps a view and takes the
 * next activity Robolectric recorded. The second test edits fields of the live site object between
 * opens, so each open rebuilds the page from the changed data.
 */
package com.lorlazo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorlazo.app.types.RBSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

/** Job 7: the contact page, each line's intent and the map pin. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobTest {

	/**
	 * Settling after navigation lets the fragment transaction and posted work run, so
	 * getCurrentFragment returns the contact page with its view already built.
	 */
	private static View open(MainActivity activity) {
		activity.onNavUrl("contact", false);
		AppHost.settle();
		return activity.getCurrentFragment().getView();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each click must be paired with
	 * exactly one read; a click that starts nothing yields null.
	 */
	private static Intent click(MainActivity activity, View page, int id) {
		page.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void contactShowsTheSiteAndEachLineOpensItsApp() throws Exception {
		MainActivity activity = WebPageJobTest.launch();
		WebPageJobTest.installHandlers(activity);
		View page = open(activity);

		assertEquals("Riverside Congregation", text(page, R.id.tvName));
		assertEquals("250 West 88th Street\nNew York, NY 10024 USA", text(page, R.id.tvAddress));
		assertEquals("(212) 555-0188", text(page, R.id.tvPhone));
		assertEquals("office@congregation.example", text(page, R.id.tvEmail));
		assertEquals("http://www.congregation.example/", text(page, R.id.tvWebSite));

		Intent dial = click(activity, page, R.id.tvPhone);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent's data keeps the phone text unchanged, parentheses and space included,
		// after the tel: scheme.
		assertEquals("tel:(212) 555-0188", dial.getDataString());
		Intent mail = click(activity, page, R.id.tvEmail);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The email intent carries the address in an array extra and uses the site name as its
		// subject.
		assertArrayEquals(new String[]{"office@congregation.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Riverside Congregation", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Intent web = click(activity, page, R.id.tvWebSite);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.congregation.example/", web.getDataString());
		// The directions URI carries the coordinates twice: once as the geo point and again in the
		// percent-encoded q query, where the comma becomes %2C and the space in the name becomes
		// %20.
		assertEquals("geo:40.7887,-73.9772(Riverside Congregation)?q=40.7887%2C-73.9772(Riverside%20Congregation)",
				click(activity, page, R.id.tvDirections).getDataString());

		// The pin: the map the fragment drew on, at the site's coordinates, named after it.
		AtomicReference<GoogleMap> map = new AtomicReference<>();
		((MapView) page.findViewById(R.id.mapView)).getMapAsync(map::set);
		// getMapAsync hands the map over by callback, so settling is needed before map.get() is
		// non-null.
		AppHost.settle();
		// Only the first marker is checked, so the fragment must place the site's pin first.
		MarkerOptions pin = map.get().getMarkers().get(0);
		assertEquals(40.7887, pin.getPosition().latitude, 1e-9);
		assertEquals(-73.9772, pin.getPosition().longitude, 1e-9);
		assertEquals("Riverside Congregation", pin.getTitle());
		CameraPosition camera = map.get().getCameraPosition();
		// The camera must be centred on the pin, and zoom 12 is matched exactly with zero
		// tolerance.
		assertEquals(pin.getPosition().latitude, camera.target.latitude, 1e-9);
		assertEquals(12f, camera.zoom, 0f);
	}

	@Test
	public void addressAndLinesFollowWhatTheSiteGives() {
		MainActivity activity = WebPageJobTest.launch();
		// site is the object the activity holds, so the edits below show on the next open without
		// reloading data.
		RBSite site = activity.data.site;

		// A second line; GBR is shown as UK.
		site.address2 = "Suite 2";
		site.city = "London";
		site.state = "LDN";
		site.zip = "NW1 6XE";
		site.country = "GBR";
		// The second address line gets its own line, and the country code GBR is printed as UK at
		// the end of the city line.
		assertEquals("250 West 88th Street\nSuite 2\nLondon, LDN NW1 6XE UK", text(open(activity), R.id.tvAddress));

		// No country: the city line without it; an empty phone and email are hidden, directions stay.
		site.country = null;
		site.phone = "";
		site.email = "";
		View page = open(activity);
		// With a null country the city line ends at the zip, with nothing after it.
		assertEquals("250 West 88th Street\nSuite 2\nLondon, LDN NW1 6XE", text(page, R.id.tvAddress));
		assertEquals(View.GONE, page.findViewById(R.id.tvPhone).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.tvEmail).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.tvDirections).getVisibility());

		// No street and no zip: no address at all.
		site.address1 = "";
		site.address2 = null;
		site.zip = null;
		// Clearing the street and the zip hides the whole address view, even though city and state
		// are still set.
		assertEquals(View.GONE, open(activity).findViewById(R.id.tvAddress).getVisibility());
	}
}
