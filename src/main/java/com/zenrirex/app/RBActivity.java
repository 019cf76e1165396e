package com.zenrirex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.zenrirex.app.modular.ModularActivity;
import com.zenrirex.rx.RxUtil;
import com.zenrirex.util.CrashlyticsHelper;
import com.zenrirex.util.RBDateTime;
import com.zenrirex.util.RBLog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.Serializable;
import java.util.Date;

/**
 * A grouping of application features that relate to RxJava related Activity-Life-Cycle management.
 */
public abstract class RBActivity extends ModularActivity
{
  private boolean screenView;
  private boolean started;
  private boolean destroyed;
  private int currentFragmentContainer;
  private String screenViewName;
  private CompositeDisposable disposables;

  @NonNull
  public abstract String getActivityTag();

  /**
   * A disposed CompositeDisposable disposes anything added to it at once, so a fresh one replaces
   * it. The argument is returned unchanged so calls can be chained.
   */
  public Disposable addDisposable(Disposable disposable)
  {
    if(disposables == null || disposables.isDisposed())
    {
      disposables = new CompositeDisposable();
    }

    disposables.add(disposable);

    return disposable;
  }

  /**
   * When requiresLollipop is set, older platforms get the layout change with no animation. Any
   * exception from the transition is logged and swallowed, so the change itself still happens.
   */
  protected void beginDelayedSupportTransition(ViewGroup rootView, @Nullable Transition transition, boolean requiresLollipop)
  {
    if(requiresLollipop && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    {
      return;
    }

    try
    {
      if(transition == null)
      {
        TransitionManager.beginDelayedTransition(rootView);
      }
      else
      {
        TransitionManager.beginDelayedTransition(rootView, transition);
      }
    }
    catch(Exception e)
    {
      RBLog.e(e);
    }
  }

  protected void beginDelayedTransition(ViewGroup rootFragmentView)
  {
    beginDelayedTransition(rootFragmentView, null);
  }

  protected void beginDelayedTransition(ViewGroup rootFragmentView, @Nullable android.transition.Transition transition)
  {
    // Only above LOLLIPOP (API 22 and up). On API 21 and older this does nothing and no
    // AutoTransition is created.
    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
    {
      try
      {
        if(transition == null)
        {
          transition = new AutoTransition();
        }
        android.transition.TransitionManager.beginDelayedTransition(rootFragmentView, transition);
      }
      catch(Exception e)
      {
        RBLog.e(e);
      }
    }
  }

  /**
   * Gets current visible {@link RBFragment} assuming it uses the default {@link #getCurrentFragmentContainer()}
   *
   * @return The current visible {@link RBFragment}
   */
  public RBFragment getCurrentFragment()
  {
    return getCurrentFragment(getCurrentFragmentContainer());
  }

  /**
   * Gets current visible {@link RBFragment} for a given container id
   *
   * @return The current visible {@link RBFragment}
   */
  public RBFragment getCurrentFragment(@IdRes int containerViewId)
  {
    // Returns null both for an empty container and for a fragment that is not an RBFragment.
    final Fragment selectedFragment =
        getSupportFragmentManager().findFragmentById(containerViewId);

    if(selectedFragment == null)
    {
      return null;
    }

    if(selectedFragment instanceof RBFragment)
    {
      return (RBFragment) selectedFragment;
    }

    return null;
  }

  /**
   * Gets the default container ID that will be used for the current {@link RBFragment}
   */
  public int getCurrentFragmentContainer()
  {
    // Stays 0 until setCurrentFragmentContainer is called. The one-argument goToFragment overloads
    // and getCurrentFragment() depend on it.
    return currentFragmentContainer;
  }

  public RBActivity getAsActivity()
  {
    return this;
  }

  public Context getAsContext()
  {
    return this;
  }

  /**
   * Get a name to use for the screen when it's logged as a screen view. When null,
   * {@link #getActivityTag()} is used instead.
   */
  public String getScreenViewName()
  {
    return screenViewName;
  }

  /**
   * Instantiates the given fragment class with the given arguments and shows it in the given container.
   */
  public void goToFragment(@IdRes final int containerViewId, @Nullable final Class<? extends Fragment> targetFragmentClass, @Nullable final Bundle args)
  {
    goToFragment(containerViewId, targetFragmentClass, args, new RBFragmentTransitionOptions());
  }

  /**
   * Instantiates the given fragment class with the given arguments and shows it in the given
   * container using the given transition options.
   */
  public void goToFragment(@IdRes final int containerViewId, @Nullable final Class<? extends Fragment> targetFragmentClass, @Nullable final Bundle args, @Nullable final RBFragmentTransitionOptions options)
  {
    // newInstance needs a public no-argument constructor. If instantiation fails, the error is
    // logged and no navigation happens. A null class passes a null fragment on to navigateTo.
    try
    {
      Fragment instance = null;

      if(targetFragmentClass != null)
      {
        instance = targetFragmentClass.newInstance();
        instance.setArguments(args);
      }

      goToFragment(containerViewId, instance, options);
    }
    catch(InstantiationException e)
    {
      RBLog.e("RBActivity", e);
    }
    catch(IllegalAccessException e)
    {
      RBLog.e("RBActivity", e);
    }
  }

  /**
   * Shows the given fragment in the given container using the given transition options
   * (default options when null).
   */
  public void goToFragment(@IdRes int containerViewId, @Nullable Fragment targetFragment, @Nullable RBFragmentTransitionOptions options)
  {
    // Null options fall back to default RBFragmentTransitionOptions.
    if(options == null)
    {
      options = new RBFragmentTransitionOptions();
    }
    options.navigateTo(this, containerViewId, targetFragment);
  }

  /**
   * See {@link RBActivity#goToFragment(int, Fragment, RBFragmentTransitionOptions)}. This method
   * uses {@link #getCurrentFragmentContainer()} as the default container.
   */
  public void goToFragment(@Nullable final Fragment targetFragment)
  {
    goToFragment(targetFragment, null);
  }

  /**
   * See {@link RBActivity#goToFragment(int, Fragment, RBFragmentTransitionOptions)}. This method
   * uses {@link #getCurrentFragmentContainer()} as the default container.
   */
  public void goToFragment(@Nullable final Fragment targetFragment, @Nullable final RBFragmentTransitionOptions options)
  {
    goToFragment(getCurrentFragmentContainer(), targetFragment, options);
  }

  /**
   * @return True if the activity is currently "started"
   */
  public boolean isStarted()
  {
    return started;
  }

  public boolean isDestroyedCompat()
  {
    // Activity.isDestroyed() only exists from API 17. Through API 17 the local flag is used; it is
    // cleared in onCreate and set in onDestroy.
    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
    {
      return destroyed;
    }
    return super.isDestroyed();
  }

  /**
   * Determine if the activity is logged as a "screen-view"
   */
  public boolean isScreenView()
  {
    return screenView;
  }

  /**
   * Loads the AsyncTask class early on older platform versions.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    destroyed = false;
    // Initialising AsyncTask here, on the main thread, binds its static handler to the main
    // looper. Otherwise it binds to whichever thread first touches the class. On newer platforms
    // this step is skipped.
    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
    {
      try
      {
        Class.forName("android.os.AsyncTask");
      }
      catch(ClassNotFoundException e)
      {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onDestroy()
  {
    // Set before disposing and before super.onDestroy, so isDestroyedCompat already reports true
    // during teardown.
    destroyed = true;
    RxUtil.dispose(disposables);
    super.onDestroy();
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    if(CrashlyticsHelper.isEnabled())
    {
      // Falls back to getActivityTag() when no screen-view name was given.
      final String screenName = screenViewName != null ? screenViewName : getActivityTag();
      final CharSequence screenTitle = getTitle();

      CrashlyticsHelper.setString("RBActvityName", screenName);
      CrashlyticsHelper.setString("RBActvityTitle", screenTitle == null ? null : screenTitle.toString());
      CrashlyticsHelper.setString("RBActvityStartTime", RBDateTime.ISO_8601_FORMAT_UTC.format(new Date()));

      // The ScreenView event is sent only when setAsScreenView(true) was called. All of this
      // logging is skipped when Crashlytics is disabled.
      if(screenView)
      {
        CustomEvent event = new CustomEvent("ScreenView");

        event.putCustomAttribute("Name", screenName);
        event.putCustomAttribute("Title", screenTitle == null ? null : screenTitle.toString());

        Answers.getInstance().logCustom(event);
      }
    }
    // Set only after super.onStart and the logging. onStop clears it after super.onStop.
    started = true;
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    started = false;
  }

  /**
   * Sets whether this activity is logged as a screen view when started
   */
  protected void setAsScreenView(boolean logAsScreenView)
  {
    setAsScreenView(logAsScreenView, null);
  }

  /**
   * Sets whether this activity is logged as a screen view when started, and the name to log it under
   */
  protected void setAsScreenView(boolean logAsScreenView, @Nullable String screenViewName)
  {
    // Both values are always overwritten, so the one-argument overload resets the name to null.
    this.screenView = logAsScreenView;
    this.screenViewName = screenViewName;
  }

  /**
   * Sets the default container ID that will be used for the current {@link RBFragment}
   *
   * @param containerViewId The container view id of the layout the next {@link RBFragment}
   *                        will be displayed in
   */
  public final void setCurrentFragmentContainer(@IdRes int containerViewId)
  {
    this.currentFragmentContainer = containerViewId;
  }

  @Override
  protected boolean handleBackPressed()
  {
    final RBFragment currentFragment = getCurrentFragment();
    // The visible RBFragment gets first refusal. False means this activity did not consume the
    // press.
    if(currentFragment != null && currentFragment.onBackPressed())
    {
      return true;
    }
    return false;
  }

  @Override
  protected boolean handleUpPressed()
  {
    final RBFragment currentFragment = getCurrentFragment();
    if(currentFragment != null && currentFragment.onUpPressed())
    {
      return true;
    }

    return false;
  }

  /**
   * Null values are skipped, not removed, so a key set earlier keeps its old value. getBundle
   * exposes the builder's own Bundle, so edits to it affect later builds.
   */
  public static class RBIntentBuilder
  {
    private final Bundle extras = new Bundle();

    public Intent build(Context context, Class<? extends Activity> activityClass)
    {
      Intent intent = new Intent(context, activityClass);
      intent.replaceExtras(extras);
      return intent;
    }

    public Bundle getBundle()
    {
      return extras;
    }

    public RBIntentBuilder set(@NonNull String key, @Nullable Integer value)
    {
      if(value != null)
      {
        extras.putInt(key, value.intValue());
      }
      return this;
    }

    public RBIntentBuilder set(@NonNull String key, @Nullable String value)
    {
      if(value != null)
      {
        extras.putString(key, value);
      }
      return this;
    }

    /**
     * Overload resolution picks the Integer, String, Boolean or Float version when the static type
     * matches. Other Serializable values land here.
     */
    public RBIntentBuilder set(@NonNull String key, @Nullable Serializable value)
    {
      if(value != null)
      {
        extras.putSerializable(key, value);
      }
      return this;
    }

    public RBIntentBuilder set(@NonNull String key, @Nullable Boolean value)
    {
      if(value != null)
      {
        extras.putBoolean(key, value.booleanValue());
      }
      return this;
    }

    public RBIntentBuilder set(@NonNull String key, @Nullable Float value)
    {
      if(value != null)
      {
        extras.putFloat(key, value.floatValue());
      }
      return this;
    }
  }
}
