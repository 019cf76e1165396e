/*
 * Combines a location module and an optional Facebook module for one activity, and keeps a saved
 * location chosen by the PREF_KEY_LOCID preference. The constructor registers the module as the
 * location helper's listener and loads that location's row from the rb_location content URI;
 * setLocId and onLocationEdit reload it. Location updates reach attached RBFragments only in
 * automatic mode, meaning there is no saved row or its isAuto is set, and every update reaches the
 * listener passed in. getCurrentLoc returns the saved location or builds a new one from the
 * helper.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.location.LocationRequest;
import com.zenrirex.app.RBActivity;
import com.zenrirex.app.RBFragment;
import com.zenrirex.app.modular.LifecycleActivityModule;
import com.zenrirex.location.ActivityModuleLocation;
import com.zenrirex.location.RBLocationHelper;
import com.zenrirex.location.SiddurLibLocation;
import com.zenrirex.model.RBBaseModel;
import com.zenrirex.modules.ActivityModuleFacebook;
import com.zenrirex.siddurlib.db.DB_TABLES_SIDDUR_LIB;
import com.zenrirex.util.RBIoUtil;

import java.util.List;

/**
 * Activity module providing location and Facebook support for siddurlib.
 */
public class ActivityModuleSiddurLib extends LifecycleActivityModule
    implements RBLocationHelper.Listener, RBLocationHelper.RequestModifier {

  private final ActivityModuleLocation locationModule;
  private final ActivityModuleFacebook facebookModule;

  private final RBLocationHelper.Listener listener;
  private final int requestCode;
  private boolean highAccuracy;
  /**
   * The saved location selected by PREF_KEY_LOCID; null when no matching row exists, which counts
   * as automatic mode.
   */
  private SiddurLibLocation location;

  public ActivityModuleSiddurLib(RBActivity activity, Bundle savedInstanceState, String faceBookAppID, 
      boolean queryAddress, boolean highAccuracy, boolean queryAltitude, int requestCode, String facebookAppIdResName,
      RBLocationHelper.Listener listener) {
    super(activity);
    this.requestCode = requestCode;
    this.listener = listener;
    this.highAccuracy = highAccuracy;
    locationModule = new ActivityModuleLocation(activity);
    locationModule.getLocationHelper().setQueryAddress(queryAddress).setQueryAltitude(queryAltitude).setListener(this);
    
    // The Facebook module is built only when facebookAppIdResName is non-empty; otherwise
    // getFacebookModule returns null.
    if (!TextUtils.isEmpty(facebookAppIdResName)) {
      facebookModule = new ActivityModuleFacebook(activity, savedInstanceState, faceBookAppID);
    }
    else {
      facebookModule = null;
    }
    
    loadLocation();
  }

  private boolean isAutoLocation() {
    return location == null || location.isAuto;
  }

  /**
   * Alerts the user to enable location.
   */
  public void alertIfLocationDisabled() {
    if (getActivity() != null) {
      getLocationHelper().alertIfLocationDisabled(getActivity(), requestCode);
    }
  }

  void loadLocation() {
    int locId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .getInt("PREF_KEY_LOCID", 0);

    // Cleared first, so a missing row or a null cursor leaves the module in automatic mode instead
    // of keeping the previous location.
    location = null;

    Cursor cursor = getApplicationContext().getContentResolver().query(
        DB_TABLES_SIDDUR_LIB.rb_location.getUri(), null, BaseColumns._ID + " = ?", 

        new String[] {
          Integer.toString(locId)
        },
        null);
    if (cursor != null && cursor.moveToFirst())
      location = RBBaseModel.fromCursor(SiddurLibLocation.class, cursor);
    RBIoUtil.closeSilently(cursor);
  }

  /**
   * Returns a new location built from the location helper.
   */
  public SiddurLibLocation getCurrentAutoLoc() {
    // Builds from the helper regardless of any saved location, unlike getCurrentLoc; the
    // application context stands in when the activity is gone.
    Context context = getActivity();
    if (context == null) {
      context = getApplicationContext();
    }

    return new SiddurLibLocation(context, locationModule.getLocationHelper());
  }

  /**
   * Returns the selected saved location, or the automatic location when none is selected.
   */
  public SiddurLibLocation getCurrentLoc() {
    return getCurrentLoc(false);
  }

  public ActivityModuleFacebook getFacebookModule() {
    return facebookModule;
  }
  
  public List<Address> getLocationAddresses() {
    return getLocationHelper().getAddresses();
  }

  public RBLocationHelper getLocationHelper() {
    return locationModule.getLocationHelper();
  }

  public RBLocationHelper.STATE getLocationState() {
    return getLocationHelper().getState();
  }

  public boolean isHighAccuracy() {
    return highAccuracy;
  }

  @Override
  public LocationRequest modifyLocationRequest(LocationRequest locRequest) {
    // Priority follows highAccuracy at the moment a request passes through here, so
    // setHighAccuracy affects only requests modified later.
    if (highAccuracy) {
      locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
    else {
      locRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }
    return locRequest;
  }

  @Override
  public void onDestroy(@NonNull LifecycleOwner owner) {
    // The listener is cleared before super so the helper stops calling back into a destroyed
    // module.
    getLocationHelper().setListener(null);
    super.onDestroy(owner);
  }

  @Override
  public void onLocationUpdate(Location location, List<Address> addresses, RBLocationHelper.STATE state, boolean done) {

    // Fragments are told only in automatic mode; with a saved non-automatic location they are
    // skipped, while the outer listener below is called in both cases.
    if (isAutoLocation()) {
      if (getActivity() != null) {
        // Notify attached fragments of the new location
        List<Fragment> frags = getActivity().getSupportFragmentManager().getFragments();
        if (frags != null) {
          for (Fragment frag : frags) {
            // Only attached RBFragments receive the callback; other fragment types are ignored.
            if (frag instanceof RBFragment && !frag.isDetached()) {
              ((RBFragment)frag).onLocationUpdate();
            }
          }
        }
      }
    }

    if (listener != null) {
      listener.onLocationUpdate(location, addresses, state, done);
    }
  }

  public void onLocationEdit(SiddurLibLocation editedLoc) {
    // The edited location passed in is not used; the saved row is reread by its id.
    loadLocation();
  }

  public void resetLocationHelper() {
    getLocationHelper().reset();
  }

  public void setHighAccuracy(boolean highAccuracy) {
    this.highAccuracy = highAccuracy;
  }

  public void setLocId(int locid) {
    // apply updates the in-memory preferences at once, so the reload below already reads the new
    // id.
    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
        .putInt("PREF_KEY_LOCID", locid).apply();
    loadLocation();
  }

  /**
   * Empty callbacks taking a SiddurLibFragment, left for subclasses to override; the options-item
   * callback returns false, leaving the item unhandled.
   */
  protected void siddurLibFragmentOnActivityCreated(SiddurLibFragment fragment, Bundle savedInstanceState) {

  }

  public void siddurLibFragmentOnCreateOptionsMenu(SiddurLibFragment fragment, Menu menu, MenuInflater inflater) {

  }

  public void siddurLibFragmentOnDestroy(SiddurLibFragment fragment) {

  }

  public boolean siddurLibFragmentOnOptionsItemSelected(SiddurLibFragment fragment, MenuItem item) {
    return false;
  }

  public void siddurLibFragmentOnStart(SiddurLibFragment fragment) {

  }

  /**
   * Returns the selected saved location, or the automatic location when none is selected.
   * 
   * @param forceNew
   *          Will get a new copy (for modification) instead.
   */
  public SiddurLibLocation getCurrentLoc(boolean forceNew) {
    // With forceNew true, a fresh location is built from the helper even when a saved one exists,
    // so the cached location is never handed out for modification.
    if (forceNew || isAutoLocation()) {
      Context context = getActivity();
      if (context == null) {
        context = getApplicationContext();
      }

      return new SiddurLibLocation(context, locationModule.getLocationHelper());
    }
    else {
      return location;
    }
  }
}
