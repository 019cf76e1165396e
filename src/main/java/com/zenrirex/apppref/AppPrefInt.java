/*
 * Reads and writes one int setting in the app's default SharedPreferences under a fixed key.
 */
package com.zenrirex.apppref;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * An int preference stored under one key in the default SharedPreferences.
 */
public class AppPrefInt
{
  private final String key;

  public AppPrefInt(String key)
  {
    this.key = key;
  }

  /**
   * Returns 0 while the key has never been set.
   */
  public int getNullSafe(Context ctx)
  {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(key, 0);
  }

  public void set(Context ctx, int value)
  {
    // apply writes to disk in the background; a later get in this process already sees the new
    // value.
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(key, value).apply();
  }
}
