/*
 * Hosts ActivityModules and fans the activity's callbacks out to them. Modules join the list by
 * constructing themselves, and every loop walks the list in registration order. Back, Up and menu
 * items stop at the first module that consumes them, while results, permissions, configuration and
 * saved state reach every module. Up goes to handleUpPressed first and is otherwise treated as a
 * back press.
 */
package com.zenrirex.app.modular;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that hosts {@link ActivityModule}s. Modules register themselves on construction and
 * receive the activity's callbacks in registration order. Lifecycle events reach them as
 * observers of {@link #getLifecycle()}, so a module created inside onCreate still gets onStart,
 * onResume and so on.
 */
public abstract class ModularActivity extends AppCompatActivity
{
  /**
   * Kept in registration order and never pruned, so modules live as long as the activity.
   */
  private final List<ActivityModule> modules = new ArrayList<>();

  /**
   * Called by the ActivityModule constructor. Observing starts at once while the activity is being
   * created. Later, adding the observer replays the events already passed (onCreate, onStart...),
   * so it is posted to run after the module's constructor has finished.
   */
  void addModule(final ActivityModule module)
  {
    modules.add(module);
    // INITIALIZED means onCreate has not yet run, so adding the observer now replays nothing and
    // the module later gets every event as it happens.
    if(getLifecycle().getCurrentState() == Lifecycle.State.INITIALIZED)
    {
      getLifecycle().addObserver(module);
    }
    else
    {
      // Until the posted task runs, the module gets no lifecycle events, though the other hooks
      // already reach it through the list.
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        @Override
        public void run()
        {
          getLifecycle().addObserver(module);
        }
      });
    }
  }

  /**
   * Called when no module consumed a back press. Return true to consume it; otherwise the default
   * back behaviour runs.
   */
  protected boolean handleBackPressed()
  {
    return false;
  }

  /**
   * Called on Up navigation. Return true to consume it; otherwise Up falls back to back
   * navigation.
   */
  protected boolean handleUpPressed()
  {
    return false;
  }

  // The loops index the list so a module created during a callback does not break the iteration.

  @Override
  protected void onPostCreate(@Nullable Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    for(int i = 0; i < modules.size(); i++)
    {
      modules.get(i).onPostCreate(savedInstanceState);
    }
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    for(int i = 0; i < modules.size(); i++)
    {
      modules.get(i).onConfigurationChanged(newConfig);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    for(int i = 0; i < modules.size(); i++)
    {
      modules.get(i).onCreateOptionsMenu(menu);
    }
    // Always true, so the menu is shown once every module has added its items.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    for(int i = 0; i < modules.size(); i++)
    {
      if(modules.get(i).onOptionsItemSelected(item))
      {
        return true;
      }
    }
    // No module took the item, so the framework handles it as usual.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Modules first, then {@link #handleBackPressed()}, then the default behaviour (pop the fragment
   * back stack or finish).
   */
  @Override
  public void onBackPressed()
  {
    for(int i = 0; i < modules.size(); i++)
    {
      if(modules.get(i).onBackPressed())
      {
        return;
      }
    }

    if(handleBackPressed())
    {
      return;
    }

    super.onBackPressed();
  }

  @Override
  public boolean onSupportNavigateUp()
  {
    if(!handleUpPressed())
    {
      // Up then goes through the whole back chain: modules, then handleBackPressed, then the
      // default.
      onBackPressed();
    }
    // Returns true in both cases, so the support library does not navigate Up on its own.
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    for(int i = 0; i < modules.size(); i++)
    {
      modules.get(i).onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    for(int i = 0; i < modules.size(); i++)
    {
      modules.get(i).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState)
  {
    // Modules write into the same bundle after the activity's own state, so their keys must not
    // clash with each other.
    super.onSaveInstanceState(outState);
    for(int i = 0; i < modules.size(); i++)
    {
      modules.get(i).onSaveInstanceState(outState);
    }
  }
}
