/*
 * Base for pieces of activity behaviour hosted by a ModularActivity. Constructing a module
 * registers it. After that, the activity calls its menu, back, result, permission and state hooks
 * in registration order, and the activity's Lifecycle delivers onCreate, onStart and the rest. The
 * hooks default to doing nothing or consuming nothing, so a subclass overrides only what it needs.
 */
package com.zenrirex.app.modular;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;

import java.lang.ref.WeakReference;

/**
 * A piece of activity behaviour hosted by a {@link ModularActivity}. A module registers itself with
 * its activity on construction, so modules created by other modules are hosted too. The activity
 * forwards its menu, back, result and state callbacks to the hooks below. The lifecycle events
 * arrive through {@link DefaultLifecycleObserver}, with the activity as the LifecycleOwner.
 */
public abstract class ActivityModule implements DefaultLifecycleObserver
{
  /**
   * Weak so the module by itself does not keep a finished activity reachable; callers of
   * getActivity must handle null.
   */
  private final WeakReference<ModularActivity> activity;
  private final Context applicationContext;

  /**
   * Set up before registering, so subclasses may use getApplicationContext() in their
   * constructors.
   */
  public ActivityModule(ModularActivity activity)
  {
    this.activity = new WeakReference<>(activity);
    this.applicationContext = activity.getApplicationContext();
    // This runs inside the base constructor, before any subclass field is set, so
    // ModularActivity.addModule must not call into the module right away; it posts the observer
    // whenever lifecycle events would be replayed.
    activity.addModule(this);
  }

  /**
   * Null once the activity has been garbage collected.
   */
  @Nullable
  public ModularActivity getActivity()
  {
    return activity.get();
  }

  public Context getApplicationContext()
  {
    return applicationContext;
  }

  /**
   * Called on every options menu build, after the activity's own onCreateOptionsMenu.
   */
  public void onCreateOptionsMenu(Menu menu)
  {
  }

  /**
   * Return true to consume the item. Modules are asked in registration order and the first that
   * consumes the item ends the search.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The default false passes the item on to the next module and then to the activity.
    return false;
  }

  /**
   * Return true to consume the back press, as for onOptionsItemSelected.
   */
  public boolean onBackPressed()
  {
    return false;
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
  }

  public void onPostCreate(Bundle savedInstanceState)
  {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
  }

  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
  {
  }

  public void onSaveInstanceState(Bundle outState)
  {
  }
}
