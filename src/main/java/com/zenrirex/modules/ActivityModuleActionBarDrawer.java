/*
 * Activity module that drives a DrawerLayout from the support action bar: it finds which drawer
 * edges exist, keeps shadows and the toggle indicator matched to layout direction, and on each
 * options-menu rebuild sets title, subtitle, drawer lock modes and the home button from the
 * current fragment. The inner DrawerToggle forwards drawer open and close events to an optional
 * Listener and posts a menu invalidation, so onCreateOptionsMenu runs again with the new drawer
 * state. Back presses and menu items close drawers first, and closePending carries a close request
 * across a configuration change. Both constructors call init, which sets up drawerLayout,
 * drawerToggle and handler for every other method.
 */
package com.zenrirex.modules;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleOwner;

import com.zenrirex.app.RBActivity;
import com.zenrirex.app.RBFragment;
import com.zenrirex.app.modular.ActivityModule;
import com.zenrirex.app.modular.ModularActivity;
import com.zenrirex.util.RBLog;

@SuppressLint("RtlHardcoded")
public class ActivityModuleActionBarDrawer extends ActivityModule
{
	public interface Listener
	{
		void onDrawerOpened(View view);
		void onDrawerClosed(View view);
	}
	
	private DrawerLayout drawerLayout;
	private DrawerToggle drawerToggle;
	private String title;
	private Integer titleResId = null;
	private Handler handler;
	private Integer drawerShadowRes;
	private Listener listener;
	/**
	 * Set by close() and cleared in the step posted after a drawer closes; onConfigurationChanged
	 * re-issues close() while it is still true.
	 */
	private boolean closePending;
	/**
	 * Recomputed in init and on every configuration change; picks the shadow edge and whether the
	 * indicator is pinned.
	 */
	private boolean isRtl;
	
	public static final String ARG_KEY_SHOW_MENU_BUTTON_OVERRIDE = "ARG_KEY_SHOW_MENU_BUTTON_OVERRIDE";
	
	/**
	 * The left and right flags are looked up only when init finds neither an exact START nor an
	 * exact END drawer.
	 */
	private boolean hasLeftDrawer;
	private boolean hasRightDrawer;
	private boolean hasStartDrawer;
	private boolean hasEndDrawer;
	
	/**
	 * Hook for subclasses; returning false for a gravity makes onCreateOptionsMenu lock that
	 * drawer closed and keeps it from enabling the home button.
	 */
	protected boolean shouldDrawerShow(int direction)
	{
		return true;
	}
	
	public ActivityModuleActionBarDrawer(RBActivity activity, DrawerLayout layout, Integer drawerShadowRes, String title)
	{
		super(activity);
		this.titleResId = null;
		this.title = title;
		init(activity, layout, drawerShadowRes);
	}
	
	public ActivityModuleActionBarDrawer(RBActivity activity, DrawerLayout layout, Integer drawerShadowRes, int titleResId)
	{
		super(activity);
		this.titleResId = titleResId;
		this.title = null;
		init(activity, layout, drawerShadowRes);
	}
	
	private class DrawerToggle extends ActionBarDrawerToggle
	{
		public DrawerToggle(RBActivity activity, DrawerLayout layout, int openDrawerContentDescRes, int closeDrawerContentDescRes)
		{
			super(activity, layout, openDrawerContentDescRes, closeDrawerContentDescRes);
		}
		
		/**
		 * In RTL, onDrawerSlide below ignores slides, so the indicator is pinned by giving the
		 * base class a zero offset, the fully closed position; in LTR slides already update it.
		 */
		public void updateIndicator()
		{
			// If RTL, we will manually set the drawer arrow direction.
			// Otherwise super will do it based on gravity.
			if (isRtl)
			{
				super.onDrawerSlide(null, 0.0f);
			}
		}
		
		@Override
		public void onDrawerClosed(View view)
		{
			// Posted so the menu rebuild runs after this callback returns; clearing closePending
			// here ends any close carried across a configuration change.
			handler.post(new Runnable()
			{
				public void run()
				{
					closePending = false;
					if (getActivity() != null)
						getActivity().supportInvalidateOptionsMenu();
				};
			});
			if (listener != null)
				listener.onDrawerClosed(view);
		}
		
		@Override
		public void onDrawerOpened(View view)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					if (getActivity() != null)
						getActivity().supportInvalidateOptionsMenu();
				};
			});
			if (listener != null)
				listener.onDrawerOpened(view);
		}
		
		@Override
		public void onDrawerSlide(View view, float slideOffset)
		{
			// If RTL, we will manually set the drawer arrow direction.
			// Otherwise super will do it based on gravity.
			if (!isRtl)
				super.onDrawerSlide(view, slideOffset);
		}
	}
	
	/**
	 * Only edges found by init are queried, so a gravity with no drawer is never passed to
	 * isDrawerOpen.
	 */
	private boolean isAnyDrawerOpen()
	{
		return (hasStartDrawer && drawerLayout.isDrawerOpen(Gravity.START))
			|| (hasEndDrawer && drawerLayout.isDrawerOpen(Gravity.END))
			|| (hasLeftDrawer && drawerLayout.isDrawerOpen(Gravity.LEFT))
			|| (hasRightDrawer && drawerLayout.isDrawerOpen(Gravity.RIGHT));
	}
	
	/**
	 * A relative edge gets a shadow only on the side matching direction, START in LTR or END in
	 * RTL, while a LEFT drawer gets one either way. The indicator is refreshed last so the RTL pin
	 * is reapplied after any direction change.
	 */
	private void updateDrawerShadows()
	{
		if (drawerShadowRes != null)
		{
			if (!isRtl)
			{
				if (hasStartDrawer)
					drawerLayout.setDrawerShadow(drawerShadowRes.intValue(), Gravity.START);
			}
			else
			{
				if (hasEndDrawer)
					drawerLayout.setDrawerShadow(drawerShadowRes.intValue(), Gravity.END);
			}
			
			if (hasLeftDrawer)
				drawerLayout.setDrawerShadow(drawerShadowRes.intValue(), Gravity.LEFT);
		}
		drawerToggle.updateIndicator();
	}
	
	/**
	 * Compares the raw gravity value with no resolution, so a child declared START is not found
	 * when asked for LEFT, nor one declared START combined with a vertical bit when asked for
	 * START alone.
	 */
	public static View findDrawerWithExactGravity(DrawerLayout layout, int gravity)
	{
		final int count = layout.getChildCount();
		for (int i = 0; i < count; ++i)
		{
			final View childView = layout.getChildAt(i);
			final DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams)childView.getLayoutParams();
			if (layoutParams.gravity == gravity)
				return childView;
		}
		return null;
	}
	
	/**
	 * Resolves the wanted gravity and each child's gravity to absolute LEFT or RIGHT with the
	 * layout's direction and compares only horizontal bits. Example: in an RTL layout START
	 * resolves to RIGHT, so a child declared START or RIGHT matches; the first match or null is
	 * returned.
	 */
	public static View findDrawerWithGravity(DrawerLayout layout, int gravity)
	{
		final int absHorizontalGravity = GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(layout)) & Gravity.HORIZONTAL_GRAVITY_MASK;
		final int count = layout.getChildCount();
		for (int i = 0; i < count; ++i)
		{
			final View childView = layout.getChildAt(i);
			final DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams)childView.getLayoutParams();
			if ((GravityCompat.getAbsoluteGravity(layoutParams.gravity, ViewCompat.getLayoutDirection(layout)) & Gravity.HORIZONTAL_GRAVITY_MASK) == absHorizontalGravity)
				return childView;
		}
		return null;
	}
	
	/**
	 * DrawerLayout throws when no drawer has this gravity; the exception is logged instead of
	 * propagated, as in open.
	 */
	public void close(int gravity)
	{
		try
		{
			drawerLayout.closeDrawer(gravity);
		}
		catch (Exception e)
		{
			RBLog.e(e);
		}
	}
	
	/**
	 * Marks the close as pending first, so a configuration change arriving before onDrawerClosed
	 * repeats the request.
	 */
	public void close()
	{
		closePending = true;
		drawerLayout.closeDrawers();
	}
	
	public Listener getListener()
	{
		return listener;
	}
	
	/**
	 * Drawer edges are detected only here, not on configuration changes.
	 */
	public void init(RBActivity activity, DrawerLayout drawerLayout, Integer drawerShadowRes)
	{
		handler = new Handler();
		this.drawerLayout = drawerLayout;
		this.drawerShadowRes = drawerShadowRes;
		
		hasStartDrawer = (findDrawerWithExactGravity(drawerLayout, Gravity.START) != null);
		hasEndDrawer = (findDrawerWithExactGravity(drawerLayout, Gravity.END) != null);
		if (!hasStartDrawer && !hasEndDrawer)
		{
			hasLeftDrawer = (findDrawerWithExactGravity(drawerLayout, Gravity.LEFT) != null);
			hasRightDrawer = (findDrawerWithExactGravity(drawerLayout, Gravity.RIGHT) != null);
		}
		
		isRtl = (ViewCompat.getLayoutDirection(drawerLayout) == ViewCompat.LAYOUT_DIRECTION_RTL);
		// The toggle must exist before updateDrawerShadows, which calls updateIndicator on it;
		// both content-description resources are passed as 0.
		drawerLayout.addDrawerListener(drawerToggle = new DrawerToggle(activity, drawerLayout, 0, 0));
		
		updateDrawerShadows();
	}
	
	@Override
	public boolean onBackPressed()
	{
		// Consumes the back press only to close an open detected drawer; false lets the activity
		// handle it.
		if (isAnyDrawerOpen())
		{
			drawerLayout.closeDrawers();
			return true;
		}
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
		
		// Layout direction can change with the configuration, so isRtl and shadows are refreshed,
		// and a pending close is posted to run after this callback returns.
		isRtl = (ViewCompat.getLayoutDirection(drawerLayout) == ViewCompat.LAYOUT_DIRECTION_RTL);
		updateDrawerShadows();
		if (closePending)
		{
			handler.post(new Runnable() {
				public void run() {
					close();
				}
			});
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu)
	{
		final RBActivity activity = (RBActivity)getActivity();
		if (activity == null)
			return;
		final ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar == null)
			return;
		
		boolean titleSet = false;
		boolean subtitleSet = false;
		boolean drawerWillShow = false;
		boolean fragmentCanGoUp = false;
		
		RBFragment currentFragment = activity.getCurrentFragment();
		if (currentFragment != null && !currentFragment.isDetached())
		{
			boolean overrideHideMenuButton = false;
			if (currentFragment.getArguments() != null)
			{
				Bundle args = currentFragment.getArguments();
				// A true value forces fragmentCanGoUp to false below, so the drawer indicator
				// shows even for a fragment that can go up.
				overrideHideMenuButton = args.getBoolean(ARG_KEY_SHOW_MENU_BUTTON_OVERRIDE);
			}
			String newTitle = currentFragment.getTitle(activity);
			if (newTitle != null)
			{
				activity.setTitle(newTitle);
				titleSet = true;
			}
			String newSubtitle = currentFragment.getSubtitle(activity);
			if (newSubtitle != null)
			{
				actionBar.setSubtitle(newSubtitle);
				subtitleSet = true;
			}
			fragmentCanGoUp = !overrideHideMenuButton && currentFragment.canGoUp();
		}
		
		// While a drawer is open the module's own title replaces the fragment's; titleResId is
		// checked before title.
		if (!titleSet || isAnyDrawerOpen())
		{
			// If the title wasn't set by the fragment, or the drawer is open.
			if (titleResId != null)
				activity.setTitle(titleResId.intValue());
			else if (title != null)
				activity.setTitle(title);
		}
		
		// Cleared so a subtitle set for an earlier fragment does not remain.
		if (!subtitleSet)
		{
			// If the subtitle wasn't set by the fragment.
			actionBar.setSubtitle(null);
		}
		
		// Each detected edge is unlocked when shouldDrawerShow allows it, otherwise locked closed
		// so it cannot be swiped open; any unlocked edge sets drawerWillShow.
		if (hasStartDrawer)
		{
			if (shouldDrawerShow(Gravity.START))
			{
				drawerWillShow = true;
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
			}
			else
			{
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
			}
		}
		if (hasEndDrawer)
		{
			if (shouldDrawerShow(Gravity.END))
			{
				drawerWillShow = true;
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
			}
			else
			{
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
			}
		}
		if (hasLeftDrawer)
		{
			if (shouldDrawerShow(Gravity.LEFT))
			{
				drawerWillShow = true;
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
			}
			else
			{
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
			}
		}
		if (hasRightDrawer)
		{
			if (shouldDrawerShow(Gravity.RIGHT))
			{
				drawerWillShow = true;
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
			}
			else
			{
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
			}
		}
		
		if (fragmentCanGoUp || drawerWillShow)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		else
		{
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
		}
		
		// With the indicator off the toggle shows the up arrow and stops handling home, so the
		// click reaches the android.R.id.home branch in onOptionsItemSelected.
		if (fragmentCanGoUp)
			drawerToggle.setDrawerIndicatorEnabled(false);
		else
			drawerToggle.setDrawerIndicatorEnabled(true);
	}
	
	@Override
	public void onDestroy(@NonNull LifecycleOwner owner)
	{
		// Drops posted invalidate and close runnables so none run after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy(owner);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final ModularActivity activity = getActivity();
		if (activity == null)
			return false;
		
		// With its indicator enabled the toggle consumes the home click and opens or closes the
		// drawer.
		if (drawerToggle.onOptionsItemSelected(item))
			return true;
		
		// Reached for home only when the indicator is off, meaning a fragment can go up: drawers
		// close and up navigation goes to the activity.
		if (item.getItemId() == android.R.id.home)
		{
			// Default route to up?
			close();
			activity.onSupportNavigateUp();
			return true;
		}
		
		// Any other item closes the drawers but returns false so other handlers still process it.
		close();
		return false;
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Matches the indicator to the drawer state once the activity has restored it.
		drawerToggle.syncState();
	}
	
	public void open(int gravity)
	{
		try
		{
			drawerLayout.openDrawer(gravity);
		}
		catch (Exception e)
		{
			RBLog.e(e);
		}
	}
	
	/**
	 * Width comes from the shorter screen side, so it is the same in either orientation, scaled by
	 * percentage and capped by maxWidthInDp converted to pixels with rounding. Example: 1080x1920
	 * px, percentage 0.9, cap 320 dp at density 3: 1080*0.9 = 972, cap 320*3+0.5 = 960.5 truncated
	 * to 960, width 960.
	 */
	public void resizeWithPercentage(int gravity, float percentage, Integer maxWidthInDp)
	{
		View view = findDrawerWithGravity(drawerLayout, gravity);
		if (view == null)
			return;
		
		DisplayMetrics metrics = drawerLayout.getResources().getDisplayMetrics();
		int value = metrics.widthPixels;
		
		// Make sure to default to the width of the "shortest side".
		if (metrics.heightPixels < value)
			value = metrics.heightPixels;
		
		value = (int)(value * percentage);
		if (maxWidthInDp != null)
		{
			float density = drawerLayout.getContext().getResources().getDisplayMetrics().density;
			int maxValue = (int)((float)maxWidthInDp * density + 0.5f);
			value = Math.min(value, maxValue);
		}
		
		// The new params replace the old ones: height becomes MATCH_PARENT, gravity becomes the
		// argument as given, and other settings on the old params are dropped.
		view.setLayoutParams(new DrawerLayout.LayoutParams(value, DrawerLayout.LayoutParams.MATCH_PARENT, gravity));
		drawerLayout.invalidate();
	}
	
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}
}
