/*
 * A non-selectable row whose summary shows RBAppInfo.appVersionString, set each time the
 * preference is attached to a hierarchy.
 */
package com.zenrirex.preference;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.zenrirex.app.RBAppInfo;

public class VersionPreference extends Preference {

  public VersionPreference(Context context) {
    super(context);
  }

  public VersionPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
    super.onAttachedToHierarchy(preferenceManager);

    setSummary(RBAppInfo.appVersionString);
  }

  @Override
  public boolean isSelectable() {
    return false;
  }
}
