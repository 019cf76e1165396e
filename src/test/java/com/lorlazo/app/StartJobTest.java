/*
 * Covers MainActivity's start: fetching site data from the stub server, showing the main and menu
 * fragments, and asking for location once. It also covers caching the reply in default
 * SharedPreferences under PREF_KEY_DATA_CACHE, using that cache offline, the dialogs shown without
 * Play services or network, and restoring data across recreation. Network state is faked through
 * the shadow ConnectivityManager's active network info. Site requests are counted from the stub's
 * request log, which is never cleared, so every check compares a count taken before with one taken
 * after. The class-level qualifiers fix screen size and density for all tests.
 */
package com.lorlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;

import com.lorlazo.stubs.StubServers;
import com.zenrirex.web.RBOkHttpBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Job 1: the start, the site data and its cache, and the state kept across recreation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartJobTest {

	/** Switches the device's network on or off, as Util.isConnected sees it. */
	static void setOnline(boolean online) {
		// Online installs a connected Wi-Fi NetworkInfo; offline sets null, leaving no active
		// network at all.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Counts log lines marked as site-data requests. Because the log spans the whole run, callers
	 * use the difference, e.g. 4 before and 5 after means one new fetch.
	 */
	static int siteDataRequests() {
		int n = 0;
		for (String line : StubServers.start().getRequestLog())
			if (line.contains("/app.json.php site data"))
				n++;
		return n;
	}

	@Test
	public void startFetchesSiteDataAndShowsMainScreen() {
		int before = siteDataRequests();
		MainActivity activity = AppHost.launch().get();
		AppHost.settle();

		assertEquals(before + 1, siteDataRequests());
		assertTrue(activity.getCurrentFragment(R.id.container_center) instanceof FragmentMain);
		assertTrue(activity.getCurrentFragment(R.id.container_leftDrawer) instanceof FragmentMenu);
		assertNotNull(activity.getRBActivityHelperSiddurLib());
		assertEquals(View.GONE, activity.findViewById(R.id.loadingOverlay).getVisibility());

		// The action bar container keeps its background in the private field mBackground, read by
		// reflection and compared with the theme's primary colour.
		Object actionBarBg = ReflectionHelpers.getField(activity.findViewById(androidx.appcompat.R.id.action_bar_container), "mBackground");
		assertEquals((int) MyApplication.getConfig(activity).appTheme.getColorPrimary(), ((ColorDrawable) actionBarBg).getColor());

		// The first start asks for fine location; a second launch records no request because the
		// question was already asked.
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		// The cache holds what the server sent, token included.
		String cache = PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_KEY_DATA_CACHE", null);
		// The token in the cache proves the whole server reply was stored, not just the site part.
		assertTrue(cache.contains(activity.data.token));

		// Asked once: a second start does not ask again.
		MainActivity second = AppHost.launch().get();
		assertNull(shadowOf(second).getLastRequestedPermission());
	}

	/** A phone without Play services: the app's own message, no site request, and OK closes the app. */
	@Test
	public void withoutPlayServicesItsOwnDialogClosesTheApp() {
		StubServers servers = AppHost.servers();
		int requests = servers.getRequestLog().size();
		// This builds the activity straight through Robolectric instead of AppHost.launch, and the
		// test expects the install_google_play message with no request logged.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		AppHost.settle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(controller.get().getString(R.string.install_google_play), shadowOf(dialog).getMessage().toString());
		assertEquals(requests, servers.getRequestLog().size());
		// The negative button is the one that closes the activity here.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.settle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void offlineUsesCacheElseErrorDialogQuits() {
		setOnline(false);
		// No network and no cache: the start shows the no-connection dialog and leaves data null.
		// The positive button then finishes the activity.
		ActivityController<MainActivity> controller = AppHost.start(null);
		AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(controller.get().getString(R.string.no_internet_connection_found), shadowOf(dialog).getMessage().toString());
		assertNull(controller.get().data);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertTrue(controller.get().isFinishing());

		setOnline(true);
		// An online launch fills the cache, giving a token to compare against.
		String token = AppHost.launch().get().data.token;

		setOnline(false);
		int before = siteDataRequests();
		// Offline with a cache, data is filled from the cache. The token matches and the site-data
		// count does not move.
		ActivityController<MainActivity> cached = AppHost.start(null);
		AppHost.idleUntil(() -> cached.get().data != null);
		assertEquals(token, cached.get().data.token);
		assertEquals(before, siteDataRequests());
		AppHost.settle();
		assertTrue(cached.get().getCurrentFragment(R.id.container_leftDrawer) instanceof FragmentMenu);
	}

	@Test
	public void stateSurvivesRecreation() {
		ActivityController<MainActivity> controller = AppHost.launch();
		AppHost.settle();
		String token = controller.get().data.token;

		// recreate() goes through the save and restore path. Data must be back before any settle,
		// which is why the overlay is already GONE.
		controller.recreate();
		MainActivity recreated = controller.get();
		// The data comes back from the saved state before any new reply, so no loading overlay.
		assertNotNull(recreated.data);
		assertEquals(token, recreated.data.token);
		assertFalse(recreated.data.is_logged_in);
		assertEquals(View.GONE, recreated.findViewById(R.id.loadingOverlay).getVisibility());
		AppHost.settle();
		assertTrue(recreated.getCurrentFragment(R.id.container_center) instanceof FragmentMain);
		assertTrue(recreated.getCurrentFragment(R.id.container_leftDrawer) instanceof FragmentMenu);
	}

	/** The library's offline cache behaviour: offline, a client answers from its cache, even a stale copy. */
	@Test
	public void offlineCacheBehaviorAnswersFromTheCache() throws Exception {
		AppHost.servers();
		Context context = RuntimeEnvironment.getApplication();
		RBOkHttpBuilder builder = new RBOkHttpBuilder("Test");
		// Adds the library's override of cache behaviour, which lets an offline client answer from
		// a stale cached reply.
		builder.addOverrideCacheBehavior(context);
		// The copy the server sends is an hour old, so the cache holds it past its 60 s.
		builder.getOKHttpClientBuilder().addNetworkInterceptor(chain -> chain.proceed(chain.request()).newBuilder().header("Age", "3600").build());
		OkHttpClient client = builder.build(context);
		Request request = new Request.Builder().url("http://" + StubServers.SITE_HOST + "/app.json.php").build();

		String online;
		try (Response response = client.newCall(request).execute()) {
			online = response.body().string();
		}
		setOnline(false);
		int before = siteDataRequests();
		// Offline, the second call must return the same body, and the request log must show no new
		// site-data request.
		try (Response response = client.newCall(request).execute()) {
			assertEquals(online, response.body().string());
		}
		assertEquals(before, siteDataRequests());
	}

	/** Site data without a candle-lighting offset starts the app like any other. */
	@Test
	public void siteDataWithoutCandleOffsetStarts() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.launch().get());
		JSONObject cache = new JSONObject(prefs.getString("PREF_KEY_DATA_CACHE", null));
		// The edited cache is committed synchronously before the offline start, so the start reads
		// the copy without candlelighting_offset. The field then comes back null.
		cache.getJSONObject("site").remove("candlelighting_offset");
		prefs.edit().putString("PREF_KEY_DATA_CACHE", cache.toString()).commit();

		setOnline(false);
		ActivityController<MainActivity> cached = AppHost.start(null);
		AppHost.idleUntil(() -> cached.get().data != null);
		AppHost.settle();
		assertNull(cached.get().data.site.candlelighting_offset);
		assertTrue(cached.get().getCurrentFragment(R.id.container_leftDrawer) instanceof FragmentMenu);
	}
}
