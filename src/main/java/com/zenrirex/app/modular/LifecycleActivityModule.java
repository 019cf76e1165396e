/*
 * Marks modules driven by lifecycle callbacks; it only passes the activity on, and the base
 * constructor does the registering.
 */
package com.zenrirex.app.modular;

/**
 * A module that works mainly from the activity's lifecycle events (onStart(LifecycleOwner) and
 * the like). Every {@link ActivityModule} already observes its activity's Lifecycle, so this adds
 * no members of its own.
 */
public abstract class LifecycleActivityModule extends ActivityModule
{
  public LifecycleActivityModule(ModularActivity activity)
  {
    super(activity);
  }
}
