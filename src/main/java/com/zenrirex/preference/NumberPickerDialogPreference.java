/*
 * Presents an integer setting as a dialog holding a NumberPicker, keeping the value between a
 * minimum and a maximum and storing it as a decimal string. Every change goes through setValue,
 * which clamps, persists and notifies. notifyChanged then rewrites the summary with the number,
 * but only once onAttachedToHierarchy has found no summary of its own. The dialog copies range and
 * value into the picker when bound, and writes the picker's value back only on a positive close.
 * SavedState carries range and value across configuration changes.
 */
package com.zenrirex.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenrirex.rblibv2.R;
import com.zenrirex.util.RBLog;
import com.zenrirex.util.UiUtil;

public class NumberPickerDialogPreference extends DialogPreference {

  private NumberPicker picker;
  private EditText editText;
  private int value;
  private int minValue;
  private int maxValue;
  /**
   * Set on attach when no summary was given, and it stays true from then on; after that the
   * summary tracks the value, while a summary given beforehand is left alone.
   */
  private boolean summaryInitialized = false;

  public NumberPickerDialogPreference(Context context) {
    this(context, null);
  }

  public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a =
        context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumberPickerDialogPreference, 0, 0);

    try {
      // The range comes from the min and android:max attributes, defaulting to 0 and 100; min is
      // applied first, and each setter clamps the current value into the new bounds.
      setMinValue(a.getInteger(R.styleable.NumberPickerDialogPreference_min, 0));
      setMaxValue(a.getInteger(R.styleable.NumberPickerDialogPreference_android_max, 100));
    }
    finally {
      a.recycle();
    }

    setDialogLayoutResource(R.layout.preference_number_picker_dialog);
    setPositiveButtonText(android.R.string.ok);
    setNegativeButtonText(android.R.string.cancel);
    setDialogIcon(null);
  }

  public int getMaxValue() {
    return maxValue;
  }

  public int getMinValue() {
    return minValue;
  }

  public int getValue() {
    return value;
  }

  @Override
  protected void notifyChanged() {
    super.notifyChanged();
    if (summaryInitialized) {
      setSummary(Integer.toString(getValue()));
    }
  }

  @Override
  protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
    super.onAttachedToHierarchy(preferenceManager);

    // Because the flag stays true once set, a reattached preference keeps showing the number.
    if (summaryInitialized || getSummary() == null) {
      summaryInitialized = true;
      setSummary(Integer.toString(getValue()));
    }
  }

  @SuppressLint("SetTextI18n")
  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);

    TextView text = view.findViewById(R.id.text_dialog_message);
    if (TextUtils.isEmpty(getDialogMessage())) {
      text.setVisibility(View.GONE);
    }
    else {
      text.setText(getDialogMessage());
    }

    picker = view.findViewById(R.id.number_picker);
    // The range is set before the value because NumberPicker clamps setValue to its current
    // bounds.
    picker.setMinValue(minValue);
    picker.setMaxValue(maxValue);
    picker.setValue(value);
  }

  @SuppressLint("NewApi")
  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    if (positiveResult) {
      int newValue = 0;
      boolean success = false;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        // Should lose the focus, so value is updated if cursor is in
        // EditText
        picker.clearFocus();
        newValue = picker.getValue();
        success = true;
      }
      else {
        // If it's not honeycomb or newer, value has to have been parsed.
        try {
          newValue = Integer.valueOf(editText.getText().toString());
          // Typed input counts only within minValue..maxValue inclusive; with a range of 1..10,
          // both 0 and 11 fail, and so does text that doesn't parse.
          success = (newValue >= minValue && newValue <= maxValue);
        }
        catch (NumberFormatException nfe) {
          // skip. Value already zero.
        }
        // Rejected input shows an alert with both limits and leaves the stored value as it was.
        if (!success) {
          UiUtil.simpleAlertDialog(getContext(), null,
              String.format(getContext().getString(R.string.number_outside_limit), minValue, maxValue),
              getContext().getString(android.R.string.ok));
        }
      }

      // The listener sees the new value as a string, the same form that is persisted; a false
      // return discards it.
      if (success && callChangeListener(Integer.toString(newValue))) {
        setValue(newValue);
      }
    }
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // Defaults are read as strings and parsed later in onSetInitialValue.
    return a.getString(index);
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    if ((state == null) || (!state.getClass().equals(SavedState.class))) {
      // Didn't save state for us in onSaveInstanceState
      super.onRestoreInstanceState(state);
      return;
    }

    SavedState myState = (SavedState) state;

    setMinValue(myState.minValue);
    setMaxValue(myState.maxValue);
    // The value is restored after the range, so it is clamped against the saved bounds rather than
    // the current ones.
    setValue(myState.value);

    super.onRestoreInstanceState(myState.getSuperState());
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    final Parcelable superState = super.onSaveInstanceState();

    final SavedState state = new SavedState(superState);

    state.minValue = getMinValue();
    state.maxValue = getMaxValue();
    state.value = getValue();

    return state;
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    if (restoreValue == false && defaultValue == null) {
      // Nothing to restore and no default given; keep the current value
      return;
    }
    int intValue;
    try {
      // A missing persisted string reads as "0"; unparsable text or a non-string default is logged
      // and falls back to 0, which setValue then clamps.
      String intStr = restoreValue ? getPersistedString("0") : (String)defaultValue;
      intValue = Integer.valueOf(intStr);
    }
    catch (Exception e) {
      RBLog.e(e, true);
      intValue = 0;
    }
    setValue(intValue);
  }

  public void setMaxValue(int value) {
    this.maxValue = value;
    setValue(Math.min(this.value, value));
  }

  public void setMinValue(int value) {
    this.minValue = value;
    setValue(Math.max(this.value, value));
  }

  public void setValue(int value) {
    // Min is applied last, so with min 1 and max 10, 15 becomes 10 and -3 becomes 1; an unchanged
    // value skips persisting and notification.
    value = Math.max(Math.min(value, maxValue), minValue);
    if (value != this.value) {
      this.value = value;
      persistString(Integer.toString(value));
      notifyChanged();
    }
  }

  /*
   * Persist instance state on rotate, etc.
   */
  private static class SavedState extends Preference.BaseSavedState {
    int minValue;
    int maxValue;
    int value;

    public SavedState(Parcel source) {
      super(source);
      minValue = source.readInt();
      maxValue = source.readInt();
      value = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Fields follow the superclass state, and the Parcel constructor reads them back in the same
      // min, max, value order; the two orders must match.
      super.writeToParcel(dest, flags);
      dest.writeInt(minValue);
      dest.writeInt(maxValue);
      dest.writeInt(value);
    }

    public SavedState(Parcelable state) {
      super(state);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
