/*
 * Drives the push-message service under Robolectric: it feeds the service a data map, then reads
 * back the notification it posted by tag and id to check the channel, text, ticker and the intent
 * a tap would start. Each test builds a fresh service after AppHost has started the stub servers.
 * Receiving a message also reports a read to the site, and a new token is registered there. The
 * tests wait on the stub's logs for both.
 */
package com.lorlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.lorlazo.app.fcm.MyFirebaseMessagingService;
import com.lorlazo.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Job 12: a push message becomes a notification that opens the app; a new token is registered. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

	/**
	 * Turns alternating key, value arguments into a map, so pairs must be even in length. An odd
	 * count reads past the end at pairs[i + 1].
	 */
	private static Map<String, String> data(String... pairs) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	/**
	 * The tag and id must be the ones the service posts under: the message's url, or null when
	 * there is none, and its numeric id. When a later message uses the same tag and id, the lookup
	 * returns that later one.
	 */
	private static Notification receive(MyFirebaseMessagingService service, String tag, int id, String... pairs) {
		service.onMessageReceived(new RemoteMessage("sender", data(pairs)));
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(tag, id);
		assertNotNull("no notification " + tag + "/" + id, n);
		return n;
	}

	@Test
	public void messageBecomesNotificationThatOpensTheApp() {
		StubServers servers = AppHost.servers();
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

		String url = "http://www.congregation.example/events.php";
		// The id field "7" becomes the notification id, so the lookup key is (url, 7).
		Notification n = receive(service, url, 7, "title", "Kiddush", "text", "After services", "url", url, "uuid", "u-1", "id", "7");
		// The channel must also be registered on the manager, not just named on the notification.
		assertEquals("push_notifications", n.getChannelId());
		assertNotNull(((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("push_notifications"));
		assertEquals("Kiddush", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("After services", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A short text serves as the ticker; compare the 200-character case below, where the
		// ticker falls back to the title.
		assertEquals("After services", n.tickerText.toString());

		// getSavedIntent unwraps the intent held by the PendingIntent, which is what a tap would
		// start.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(url, tap.getDataString());
		assertEquals("u-1", tap.getStringExtra("uuid"));

		// The read report carrying the message's uuid reaches the stub later, so the test idles
		// until it is logged rather than asserting at once.
		AppHost.idleUntil(() -> servers.getPushReads().stream().anyMatch(r -> "u-1".equals(r.get("uuid"))));
	}

	@Test
	public void defaultsForTitleIdTickerAndUrl() {
		AppHost.servers();
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		// No title: the app name; an id that is not a number: 99; a text of 200: ticker is the title.
		Notification n = receive(service, "http://www.congregation.example/a", 99, "text", "x".repeat(200), "url", "http://www.congregation.example/a", "id", "seven");
		assertEquals("Riverside Congregation", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Riverside Congregation", n.tickerText.toString());

		// No url: no tag, and the tap only brings the app forward.
		n = receive(service, null, 99, "title", "Hello");
		// This message has a title but no url or id, so it is found under a null tag and the
		// default id 99.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertNull(tap.getData());
		assertNull(tap.getStringExtra("uuid"));
	}

	@Test
	public void newTokenIsRegisteredWithTheSite() {
		// The site accepts a registration only for a session, which the app's start opened.
		AppHost.launch();
		StubServers servers = AppHost.servers();
		// Called on a fresh service; the token reaches the stub only after the session opened by
		// the launch above exists.
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-token-1");
		AppHost.idleUntil(() -> "push-token-1".equals(servers.getPushToken()));
	}

	/** Each push opens with its own uuid, with no url and with the same url, and a shown one keeps it. */
	@Test
	public void eachPushOpensWithItsOwnUuid() {
		AppHost.servers();
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		// Both messages have no url and no id, so they share the key (null, 99) and the second
		// replaces the first. The returned one must carry u-2.
		receive(service, null, 99, "title", "One", "uuid", "u-1");
		Notification n = receive(service, null, 99, "title", "Two", "uuid", "u-2");
		assertEquals("u-2", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("uuid"));

		String url = "http://www.congregation.example/events.php";
		// Same url, so the same tag, but ids 1 and 2 give two separate notifications. Checking the
		// first after the second is posted shows each keeps its own uuid.
		Notification first = receive(service, url, 1, "url", url, "uuid", "u-3", "id", "1");
		n = receive(service, url, 2, "url", url, "uuid", "u-4", "id", "2");
		assertEquals("u-4", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("uuid"));
		assertEquals("u-3", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("uuid"));
	}
}
