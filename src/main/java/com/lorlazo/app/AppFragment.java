/*
 * Gives every app screen a MainActivity reference from attach on and turns on the fragment's menu
 * callbacks; a screen that needs a connection overrides needsInternet.
 */
package com.lorlazo.app;

import android.content.Context;

import androidx.annotation.NonNull;

import com.zenrirex.app.RBFragment;

/**
 * Base class of every app screen. It keeps the hosting MainActivity and turns the options menu on.
 */
public abstract class AppFragment extends RBFragment {
	protected MainActivity mActivity;

	/**
	 * Set here so subclasses have the activity from onActivityCreated on. It is kept after detach,
	 * like SiddurLibFragment does.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The cast means the fragment must be attached to a MainActivity; any other host throws
		// ClassCastException here.
		mActivity = (MainActivity) getActivity();
		setHasOptionsMenu(true);
	}

	/**
	 * MainActivity checks the connection before showing a screen that returns true here.
	 */
	public boolean needsInternet() {
		return false;
	}
}
