/*
 * Base fragment that passes its lifecycle and options-menu callbacks to the
 * ActivityModuleSiddurLib helper of its host activity, which must be both an RBActivity and a
 * SiddurLibRBActivity. The activity is cached in mActivity on attach and fetched again by the
 * getters while it is null. Each forwarded call is skipped when no helper can be reached.
 */
package com.zenrirex.siddurlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zenrirex.app.RBActivity;
import com.zenrirex.app.RBFragment;
import com.zenrirex.util.RBLog;
import com.zenrirex.util.UiUtil;

/**
 * Fragments that use the {@link RBActivity} should subclass this. By having an abstract
 * classes, we do not have to override {@link #onAttach(android.app.Activity)}, {@link #onDestroy()},
 * {@link #onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)} and {@link #onOptionsItemSelected(android.view.MenuItem)}
 * to get {@link ActivityModuleSiddurLib}'s functionality in other fragments.
 */
public abstract class SiddurLibFragment extends RBFragment {

	protected RBActivity mActivity;


	/**
	 * Casts the cached activity to SiddurLibRBActivity, so a host that does not implement it
	 * throws ClassCastException here.
	 */
	protected SiddurLibRBActivity getSiddurLibActivity() {
		if (mActivity == null) {
			mActivity = ((RBActivity) getActivity());
		}
		if (mActivity != null) {
			return (SiddurLibRBActivity) mActivity;
		}
		return null;
	}


	protected ActivityModuleSiddurLib getSiddurLibHelper() {
		if (mActivity == null) {
			mActivity = ((RBActivity) getActivity());
		}
		if (mActivity != null) {
			return ((SiddurLibRBActivity) mActivity).getRBActivityHelperSiddurLib();
		}
		return null;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (this.getSiddurLibHelper() != null) {
			this.getSiddurLibHelper().siddurLibFragmentOnActivityCreated(this, savedInstanceState);
		}

	}


	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// Cached so the getters do not need getActivity; setHasOptionsMenu makes the system call
		// onCreateOptionsMenu for this fragment.
		mActivity = ((RBActivity) getActivity());

		// create the options menu for this fragment
		setHasOptionsMenu(true);

	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (this.getSiddurLibHelper() != null) {
			getSiddurLibHelper().siddurLibFragmentOnCreateOptionsMenu(this, menu, inflater);
		}
	}


	@Override
	public void onDestroy() {
		// The helper is told before the superclass handles destruction.
		if (this.getSiddurLibHelper() != null) {
			getSiddurLibHelper().siddurLibFragmentOnDestroy(this);
		}
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isUsed = false;

		if (this.getSiddurLibHelper() != null) {
			isUsed = this.getSiddurLibHelper().siddurLibFragmentOnOptionsItemSelected(this, item);
		}

		// The superclass is asked only when the helper did not consume the item.
		return isUsed || super.onOptionsItemSelected(item);
	}


	@Override
	public void onStart() {
		// An exception from super.onStart is logged and swallowed, so the helper callback and the
		// keyboard hiding below still run.
		try {
			super.onStart();
		} catch (Exception e) {
			RBLog.e(e);
		}
		if (this.getSiddurLibHelper() != null) {
			this.getSiddurLibHelper().siddurLibFragmentOnStart(this);
		}
		if (mActivity != null) {
			UiUtil.hideKeyboard(mActivity);
		}
	}


}
