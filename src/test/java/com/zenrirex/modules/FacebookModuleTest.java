/*
 * Drives the Facebook module through a MainActivity hosted by Robolectric. One test adds the
 * manifest entries the SDK looks up, requests a token, and answers each login the SDK starts with
 * a cancellation, checking the retry dialog and what the listener records. The other test posts a
 * Facebook sign-in and a beacon hit through AppWebService, then waits until the stub servers
 * record both under the activity's session token. nextLogin takes the next activity started for
 * result, so each call uses up one login start and must follow a request or a Retry.
 */
package com.zenrirex.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.facebook.Session;
import com.lorlazo.app.AppHost;
import com.lorlazo.app.MainActivity;
import com.lorlazo.app.web.AppWebService;
import com.lorlazo.stubs.StubServers;
import com.zenrirex.siddurlib.ActivityModuleSiddurLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 14: the Facebook session module as a caller reaches it, the Facebook sign-in and beacon hits. */
@RunWith(RobolectricTestRunner.class)
public class FacebookModuleTest {

	/**
	 * Each started intent is handed out once, so a second call for the same login finds nothing
	 * and fails the not-null check. It also fails if the started activity is not the SDK's
	 * LoginActivity.
	 */
	private static ShadowActivity.IntentForResult nextLogin(MainActivity activity) {
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("no login started", login);
		assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
		return login;
	}

	@Test
	public void loginUsesTheCallersAppIdAndOffersRetryOnFailure() {
		MainActivity activity = AppHost.launch().get();
		// What a caller's manifest declares for the SDK: the app id meta-data and its LoginActivity.
		ApplicationInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
		// The app id meta-data and the LoginActivity component are set up before the request, so
		// they are already there when the SDK reads them.
		info.metaData = new Bundle();
		info.metaData.putString("com.facebook.sdk.ApplicationId", "111111111111111");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName(activity, "com.facebook.LoginActivity"));

		ActivityModuleFacebook facebook = new ActivityModuleSiddurLib(activity, null, "123456789012345", true, false, false, 1, "facebook_app_id", null).getFacebookModule();
		List<String> events = new ArrayList<>();
		ActivityModuleFacebook.Listener listener = new ActivityModuleFacebook.Listener() {
			@Override
			public void failed() {
				events.add("failed");
			}

			@Override
			public void complete(String token) {
				events.add(token);
			}
		};
		facebook.initiateTokenRequest(true, false, false, true, listener);
		AppHost.settle();
		// The session takes the id passed to the module's constructor, not the different value
		// written to the manifest meta-data.
		assertEquals("123456789012345", Session.getActiveSession().getApplicationId());

		// The user backs out of the login: a dialog offers Retry, which starts the login again.
		shadowOf(activity).receiveResult(nextLogin(activity).intent, Activity.RESULT_CANCELED, null);
		AppHost.settle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Facebook Login Failed", shadowOf(dialog).getMessage().toString());
		// The positive button is Retry: it must start a second login, which the next nextLogin
		// call takes.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		shadowOf(activity).receiveResult(nextLogin(activity).intent, Activity.RESULT_CANCELED, null);
		AppHost.settle();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.settle();
		// Two cancelled logins and a press of the negative button produce a single failed and no
		// token, so a Retry does not report a failure of its own.
		assertEquals("[failed]", events.toString());

		// A second request, whose error dialog the user dismisses with back, fails too.
		facebook.initiateTokenRequest(true, false, false, true, listener);
		AppHost.settle();
		shadowOf(activity).receiveResult(nextLogin(activity).intent, Activity.RESULT_CANCELED, null);
		AppHost.settle();
		// Back on the error dialog must also reach the listener's failed, which is appended after
		// the first one.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		AppHost.settle();
		assertEquals("[failed, failed]", events.toString());
	}

	@Test
	public void facebookSignInAndBeaconHitReachTheSite() {
		MainActivity activity = AppHost.launch().get();
		StubServers servers = AppHost.servers();
		String session = activity.data.token;

		AppWebService.fbLoginToServer(activity, "fb-access-token").executeAsync(null);
		// The sign-in is posted for the activity's own session token, and grabData runs only after
		// the stub server counts that session as logged in.
		AppHost.idleUntil(() -> servers.isLoggedIn(session));
		activity.grabData(null);
		AppHost.idleUntil(activity::isLoggedIn);

		AppWebService.beaconHit(activity, activity.data.site.beacon_udid, activity.data.site.beacon_major, activity.data.site.beacon_minor, "1.5", "-60", "near", true).executeAsync(null);
		// The wait ends when any recorded hit carries this session's token, state enter and
		// site_beacon true, sent with the site's own beacon ids.
		AppHost.idleUntil(() -> servers.getBeaconHits().stream().anyMatch(h -> session.equals(h.get("_token")) && "enter".equals(h.get("state")) && "true".equals(h.get("site_beacon"))));
	}
}
