/*
 * Runs the library's fragment bases inside a Robolectric activity. HostActivity adds an
 * RBNavHostFragment tagged "host" on a first creation only, and the nav host asks the activity, as
 * its NavHostFragmentResolver, for the page its stack starts with. A Page keeps its name in its
 * arguments and uses it both as its tag and as its text, so shown() can tell which page is current
 * by reading the tag of the host's child fragment. The sheet test shows a bottom sheet from the
 * activity and then finds a view in it by id.
 */
package com.zenrirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrirex.rblibv2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 15: the library's fragment bases, in an activity of a caller's. */
@RunWith(RobolectricTestRunner.class)
public class RBFragmentBasesTest {

	/** Shows its name, which is also its tag. */
	public static class Page extends RBFragment {
		/**
		 * The name goes into the arguments rather than a field because the fragment manager
		 * restores arguments when it rebuilds a page after recreation, so the tag survives a
		 * rotation.
		 */
		static Page named(String name) {
			Page page = new Page();
			Bundle args = new Bundle();
			args.putString("name", name);
			page.setArguments(args);
			return page;
		}

		@NonNull
		@Override
		public String getFragmentTag() {
			// A Page must be built through named(); without arguments getArguments() is null and
			// this line throws.
			return getArguments().getString("name");
		}

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			TextView text = new TextView(inflater.getContext());
			text.setText(getFragmentTag());
			return text;
		}
	}

	/** Holds one nav host, whose stack starts at the page "first". */
	public static class HostActivity extends RBActivity implements RBNavHostFragment.NavHostFragmentResolver {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Adding the host only when there is no saved state keeps a recreation from putting a
			// second host over the one the fragment manager restores.
			if (savedInstanceState == null)
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, RBNavHostFragment.newInstance(1), "host").commitNow();
		}

		@NonNull
		@Override
		public String getActivityTag() {
			return "HostActivity";
		}

		@Override
		public Fragment getFirstFragmentForNavHost(int navId) {
			return Page.named("first");
		}

		RBNavHostFragment host() {
			return (RBNavHostFragment) getSupportFragmentManager().findFragmentByTag("host");
		}

		String shown() {
			// Idling first lets navigation work still queued on the main looper finish, so the
			// child read below is the current one.
			shadowOf(Looper.getMainLooper()).idle();
			// The cast holds here because every child the host is given is a Page.
			return ((RBFragment) host().getChildFragment()).getFragmentTag();
		}
	}

	/** A sheet of one line of text. */
	public static class Sheet extends RBBottomSheetDialogFragment {
		@NonNull
		@Override
		public String getFragmentTag() {
			return "Sheet";
		}

		@Override
		protected View onCreateBottomSheetView(FragmentActivity fragmentActivity, Dialog dialog, Bundle savedInstanceState) {
			TextView text = new TextView(fragmentActivity);
			text.setId(android.R.id.text1);
			text.setText("Shabbos times");
			return text;
		}
	}

	/** After a rotation the host still shows where the user went, and back still leads home. */
	@Test
	public void navHostKeepsItsPlaceWhenRecreated() {
		ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
		assertEquals("first", controller.get().shown());
		// The options point the transaction at the host's child manager, not the activity's, so
		// the second page joins the nav host's own stack, and back from the host can return to
		// "first".
		controller.get().goToFragment(R.id.rblib_hostFragmentContainer, Page.named("second"),
				new RBFragmentTransitionOptions().setManager(controller.get().host().getChildFragmentManager()));
		assertEquals("second", controller.get().shown());

		// recreate() destroys and rebuilds the activity, so controller.get() now returns a new
		// instance; each call below goes through the controller for that reason.
		controller.recreate();
		assertEquals("second", controller.get().shown());
		// true means the host consumed back itself, by returning to the page before, instead of
		// leaving it to the activity.
		assertTrue(controller.get().host().onBackPressed());
		assertEquals("first", controller.get().shown());
	}

	@Test
	public void bottomSheetFindsItsViewsOnceShown() {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		Sheet sheet = new Sheet();
		sheet.show(activity);
		// The sheet's content exists only once the queued show has run, so the lookup has to come
		// after the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Shabbos times", sheet.<TextView>findViewById(android.R.id.text1).getText().toString());
	}
}
