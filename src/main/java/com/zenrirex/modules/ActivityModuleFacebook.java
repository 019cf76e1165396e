/*
 * Obtains a Facebook access token through the SDK's Session API, asking for read permissions and
 * then publish permissions, and reports the outcome once to a Listener. initiateTokenRequest
 * builds both permission lists and opens a new session for read; the status callback wired through
 * UiLifecycleHelper then steps through states in onSessionStateChange, refreshing permissions on
 * open, requesting missing read and then publish permissions, and delivering the token when
 * nothing is missing. The boolean fields record which steps have happened so each request is made
 * at most once per attempt. Activity lifecycle and result calls are forwarded to the helper and
 * the active session.
 */
package com.zenrirex.modules;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.zenrirex.app.RBActivity;
import com.zenrirex.app.modular.ActivityModule;
import com.zenrirex.app.modular.ModularActivity;
import com.zenrirex.util.RBLog;

import java.util.ArrayList;
import java.util.List;

public class ActivityModuleFacebook extends ActivityModule
{
	public interface Listener
	{
		void failed();
		void complete(String token);
	}
	
	private UiLifecycleHelper lifecycleHelper;
	private String appId;
	private Listener listener;
	private boolean sessionOpening;
	private boolean sessionRefreshing;
	private boolean readRequested;
	private boolean publishRequested;
	private boolean loginFailed;
	/**
	 * Filled by initiateTokenRequest and read by openSession and hasMissingPermissions, so that
	 * call must come first.
	 */
	private ArrayList<String> readPermissions;
	private ArrayList<String> publishPermissions;
	private boolean showErrorDialog;
	
	public ActivityModuleFacebook(RBActivity activity, Bundle savedInstanceState, String appId)
	{
		super(activity);
		this.appId = appId;
		// Every session state change reported through the helper is routed to
		// onSessionStateChange.
		lifecycleHelper = new UiLifecycleHelper(activity, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception)
			{
				onSessionStateChange(session, state, exception);
			}
		});
		lifecycleHelper.onCreate(savedInstanceState);
	}
	
	/**
	 * Closes and clears a session that is not yet closed; otherwise installs a fresh unopened
	 * session for appId as the active one.
	 */
	private void closeOrStartSession()
	{
		ModularActivity activity = getActivity();
		Session session = Session.getActiveSession();
		
		if (session != null && !session.getState().isClosed())
			session.closeAndClearTokenInformation();
		else if (activity != null)
			Session.setActiveSession(new Session.Builder(activity).setApplicationId(appId).build());
	}
	
	private void notifyComplete(String token)
	{
		// Clearing the listener makes delivery one-shot; onSessionStateChange ignores every state
		// once it is null.
		if (listener != null)
		{
			listener.complete(token);
			listener = null;
		}
	}
	
	private void showLoginError()
	{
		// Set before any dialog so later CLOSED_LOGIN_FAILED states do not raise another;
		// openSession clears it on Retry.
		loginFailed = true;
		ModularActivity activity = getActivity();
		
		if (showErrorDialog && activity != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Error");
			builder.setMessage("Facebook Login Failed");
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Retry restarts the whole attempt with the same permission lists.
							openSession();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						{
							if (ActivityModuleFacebook.this.listener != null)
							{
								ActivityModuleFacebook.this.listener.failed();
								ActivityModuleFacebook.this.listener = null;
							}
							break;
						}
					}
				}
			};
			
			builder.setPositiveButton("Retry", listener);
			builder.setNegativeButton(android.R.string.cancel, listener);
			// Back or a touch outside the dialog counts as Cancel.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else if (listener != null)
		{
			listener.failed();
			listener = null;
		}
	}
	
	private void openSession()
	{
		final ModularActivity activity = getActivity();
		if (activity == null)
			return;
		
		// Resetting the flags lets a retry request permissions again; a new session is built each
		// time rather than reopening the previous one.
		publishRequested = false;
		readRequested = false;
		sessionOpening = false;
		loginFailed = false;
		
		Session.OpenRequest request = new Session.OpenRequest(activity);
		Session session = new Session.Builder(activity).setApplicationId(appId).build();
		Session.setActiveSession(session);
		
		request.setPermissions(readPermissions);
		session.openForRead(request);
	}
	
	private boolean hasMissingPermissions(ArrayList<String> permissions, List<String> sessionPermissions)
	{
		// True as soon as one requested permission is absent; an empty list gives false, so with
		// willPublish off the publish step is skipped.
		for (String permission : permissions)
		{
			if (!sessionPermissions.contains(permission))
				return true;
		}
		return false;
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception)
	{
		final ModularActivity activity = getActivity();
		if (activity == null)
			return;
		
		RBLog.d("RBActivityHelperFacebook", "onSessionStateChange: session: " + session);
		RBLog.d("RBActivityHelperFacebook", "onSessionStateChange: state: " + state);
		RBLog.d("RBActivityHelperFacebook", "onSessionStateChange: exception: " + exception);
		
		// With no listener no request is pending, so states are ignored. Example: OPENED triggers
		// refreshPermissions; in the OPENED_TOKEN_UPDATED branch a missing email leads to a read
		// request, a later update checks publish permissions, and once nothing is missing the
		// token is delivered.
		if (listener != null && session != null)
		{
			if (!sessionRefreshing && state == SessionState.OPENED)
			{
				sessionRefreshing = true;
				session.refreshPermissions();
			}
			else if (sessionRefreshing && state == SessionState.CLOSED)
			{
				sessionRefreshing = false;
				closeOrStartSession();
				openSession();
			}
			else if (state == SessionState.OPENED_TOKEN_UPDATED)
			{
				sessionRefreshing = false;
				if (!readRequested && hasMissingPermissions(readPermissions, session.getPermissions()))
				{
					readRequested = true;
					session.requestNewReadPermissions(new Session.NewPermissionsRequest(activity, readPermissions));
				}
				else if (!publishRequested && hasMissingPermissions(publishPermissions, session.getPermissions()))
				{
					publishRequested = true;
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, publishPermissions));
				}
				else if (session.getAccessToken() != null)
				{
					notifyComplete(session.getAccessToken());
				}
				else
				{
					RBLog.e("Facebook Login unexpected fail");
					showLoginError();
				}
			}
			else if (state == SessionState.CLOSED_LOGIN_FAILED)
			{
				sessionRefreshing = false;
				// A failure is reported only after the attempt reached OPENING, and only once per
				// attempt.
				if (sessionOpening && !loginFailed)
					showLoginError();
			}
			else if (state == SessionState.OPENING)
			{
				sessionRefreshing = false;
				sessionOpening = true;
			}
			else
			{
				sessionRefreshing = false;
			}
		}
	}
	
	/**
	 * Example: willNeedProfile true with willNeedFriends and willPublish false gives read
	 * permissions public_profile and email and an empty publish list. A second call replaces the
	 * earlier listener.
	 */
	public void initiateTokenRequest(boolean willNeedProfile, boolean willNeedFriends, boolean willPublish, boolean showErrorDialog, Listener listener)
	{
		this.listener = listener;
		this.showErrorDialog = showErrorDialog;
		publishPermissions = new ArrayList<String>();
		if (willPublish)
			publishPermissions.add("publish_actions");
		
		readPermissions = new ArrayList<String>();
		readPermissions.add("public_profile");
		if (willNeedProfile)
			readPermissions.add("email");
		if (willNeedFriends)
			readPermissions.add("user_friends");
		
		openSession();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		final ModularActivity activity = getActivity();
		if (activity == null)
			return;
		// Results go to the helper and also straight to the active session.
		if (lifecycleHelper != null)
			lifecycleHelper.onActivityResult(requestCode, resultCode, data);
		
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(activity, requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy(@NonNull LifecycleOwner owner)
	{
		super.onDestroy(owner);
		if (lifecycleHelper != null)
			lifecycleHelper.onDestroy();
	}
	
	@Override
	public void onPause(@NonNull LifecycleOwner owner)
	{
		super.onPause(owner);
		if (lifecycleHelper != null)
			lifecycleHelper.onPause();
	}
	
	@Override
	public void onResume(@NonNull LifecycleOwner owner)
	{
		super.onResume(owner);
		Session session = Session.getActiveSession();
		// Replays the current state on resume so a session that opened or closed while the
		// activity was away is still processed.
		if (session != null && (session.isOpened() || session.isClosed()))
			onSessionStateChange(session, session.getState(), null);
		if (lifecycleHelper != null)
			lifecycleHelper.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (lifecycleHelper != null)
			lifecycleHelper.onSaveInstanceState(outState);
	}
}
