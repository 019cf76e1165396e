/*
 * Keeps the summary showing the display text of the currently selected entry, refreshing it on
 * attach and again every time the preference reports a change.
 */
package com.zenrirex.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class SummaryListPreference extends ListPreference {

  public SummaryListPreference(Context context) {
    super(context);
  }

  public SummaryListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void notifyChanged() {
    super.notifyChanged();
    setSummary(getEntry());
  }

  @Override
  protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
    super.onAttachedToHierarchy(preferenceManager);
    setSummary(getEntry());
  }
}
