/*
 * On application start, compares the version code stored in a preference with the running build's
 * and calls onUpgrade when they differ.
 */
package com.zenrirex.app;

import android.app.Application;

import com.zenrirex.apppref.AppPrefInt;

public class RBApp extends Application
{
  private final AppPrefInt appVersionPref = new AppPrefInt("PREF_KEY_RB_APP_VERSION");

  private void checkAppVersion()
  {
    final int oldAppVersion = appVersionPref.getNullSafe(this);
    final int currentAppVersion = RBAppInfo.appVersionCode;

    if(oldAppVersion != currentAppVersion)
    {
      final boolean performedUpgrade = onUpgrade(oldAppVersion, currentAppVersion);

      if(performedUpgrade)
      {
        // The new version is saved only when onUpgrade returns true, so a refused upgrade is
        // offered again on the next start.
        saveAppVersion();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    RBAppInfo.init(this);
    // Must follow RBAppInfo.init, which fills appVersionCode.
    checkAppVersion();
  }

  protected void saveAppVersion()
  {
    appVersionPref.set(this, RBAppInfo.appVersionCode);
  }

  public boolean onUpgrade(int oldAppVersion, int newAppVersion)
  {
    return true; // Return false if an upgrade cannot be performed at this moment
  }
}
