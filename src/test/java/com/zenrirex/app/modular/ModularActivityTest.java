/*
 * Checks how ModularActivity passes its callbacks on to the ActivityModule instances built against
 * it. Each RecordingModule is created with the activity inside onCreate, after super.onCreate, and
 * still receives start and stop, the options menu, item selections and back presses. Items and
 * back presses are offered to modules in creation order and stop at the first one that returns
 * true; a back press no module takes goes to handleBackPressed, and if that also returns false the
 * activity finishes. Each test sets the consume fields on the modules and the activity before a
 * call to pick which step takes it.
 */
package com.zenrirex.app.modular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModularActivityTest
{
  /** Records what reaches it; consumes the item id and back press it is told to. */
  public static class RecordingModule extends ActivityModule
  {
    final List<String> events = new ArrayList<>();
    final List<Integer> items = new ArrayList<>();
    Menu menu;
    /**
     * -1 by default so that no item id the tests use is consumed until a test sets one.
     */
    int consumeItemId = -1;
    boolean consumeBack;

    public RecordingModule(ModularActivity activity)
    {
      super(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu)
    {
      this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
      items.add(item.getItemId());
      // Only the one id it was told to take is consumed; any other id returns false and moves on
      // to the next module.
      return item.getItemId() == consumeItemId;
    }

    @Override
    public boolean onBackPressed()
    {
      events.add("back");
      return consumeBack;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner)
    {
      events.add("start");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner)
    {
      events.add("stop");
    }
  }

  /** Creates its modules inside onCreate, the way the app's activity does. */
  public static class TestActivity extends ModularActivity
  {
    RecordingModule first;
    RecordingModule second;
    int handleBackCalls;
    boolean consumeInHandleBack;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      // The theme has to be set before super.onCreate for the window the base class builds to use
      // it.
      setTheme(androidx.appcompat.R.style.Theme_AppCompat);
      super.onCreate(savedInstanceState);
      // Both modules are created only after super.onCreate has returned, which the start check
      // below depends on: they are still registered in time to see start.
      first = new RecordingModule(this);
      second = new RecordingModule(this);
    }

    @Override
    protected boolean handleBackPressed()
    {
      handleBackCalls++;
      // Counting every call lets a test tell whether a back press got as far as this step.
      return consumeInHandleBack;
    }
  }

  @Test
  public void modulesCreatedInOnCreateGetLifecycleAndMenuCallbacks()
  {
    ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
    TestActivity activity = controller.get();

    assertSame(activity, activity.first.getActivity());
    // The module answers with the activity's own application context.
    assertSame(activity.getApplicationContext(), activity.first.getApplicationContext());
    // setup() takes the activity through start and resume, so both modules have recorded start by
    // now.
    assertTrue(activity.first.events.contains("start"));
    assertTrue(activity.second.events.contains("start"));

    Menu menu = new RoboMenu(activity);
    // onCreateOptionsMenu returns true and hands the one Menu object to every module, as the two
    // checks below show.
    assertTrue(activity.onCreateOptionsMenu(menu));
    assertSame(menu, activity.first.menu);
    assertSame(menu, activity.second.menu);

    // Pausing before stopping follows the real lifecycle order; stop then has to be the last event
    // the module recorded.
    controller.pause().stop();
    assertEquals("stop", activity.first.events.get(activity.first.events.size() - 1));
  }

  @Test
  public void optionsItemGoesToModulesInOrderAndTheFirstConsumerWins()
  {
    TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
    activity.first.consumeItemId = 7;
    activity.second.consumeItemId = 8;

    // Item 7 is taken by first, so second is never asked and its list stays empty.
    assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(7)));
    assertEquals(List.of(7), activity.first.items);
    assertTrue(activity.second.items.isEmpty());

    // Item 8 is recorded and declined by first, then taken by second, so first's list grows to 7
    // and 8.
    assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(8)));
    assertEquals(List.of(7, 8), activity.first.items);
    assertEquals(List.of(8), activity.second.items);

    // Item 9 is taken by neither module, so the call returns false after both have recorded it.
    assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(9)));
    assertEquals(List.of(8, 9), activity.second.items);
  }

  @Test
  public void backPressIsConsumedByAModuleThenHandleBackPressedThenFinishes()
  {
    TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

    activity.first.consumeBack = true;
    // first takes back, so second is never asked, handleBackPressed is not called and nothing
    // finishes.
    activity.onBackPressed();
    assertFalse(activity.second.events.contains("back"));
    assertEquals(0, activity.handleBackCalls);
    assertFalse(activity.isFinishing());

    activity.first.consumeBack = false;
    activity.consumeInHandleBack = true;
    // Both modules now decline, so second records back and handleBackPressed takes it, its first
    // call.
    activity.onBackPressed();
    assertTrue(activity.second.events.contains("back"));
    assertEquals(1, activity.handleBackCalls);
    assertFalse(activity.isFinishing());

    activity.consumeInHandleBack = false;
    // Nothing takes back now, so after handleBackPressed's second call the activity finishes.
    activity.onBackPressed();
    assertEquals(2, activity.handleBackCalls);
    assertTrue(activity.isFinishing());
  }
}
