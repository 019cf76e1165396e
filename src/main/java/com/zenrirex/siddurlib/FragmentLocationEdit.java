/*
 * Edits one saved location passed in a bundle under "loc". onActivityCreated fills the text
 * fields, the Israel checkbox and a time zone spinner from it. The done menu item copies the
 * fields back, writes the row, gives a location with no sort_order a place after the current
 * maximum, notifies the helper, and returns to the location list. The spinner adapter stores raw
 * time zone ids but shows display names, so saving reads the id back through getRawItem.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrirex.location.SiddurLibLocation;
import com.zenrirex.model.RBBaseModel;
import com.zenrirex.model.RBModelDBHelper;
import com.zenrirex.siddurlib.db.DB_SiddurLib;
import com.zenrirex.siddurlib.db.DB_TABLES_SIDDUR_LIB;
import com.zenrirex.util.RBDateTime;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FragmentLocationEdit extends SiddurLibFragment {

   private EditText nameEdit, latitudeEdit, longitudeEdit, elevationEdit, candleOffsetEdit;
   private Spinner timeZoneSpinner;

   private CheckBox inIsraelCheckBox;

   /**
    * Kept as a field so that saving can turn the spinner position back into a raw time zone id.
    */
   private TimeZoneAdapter timeZoneAdapter;

   private SiddurLibLocation location;

   @Override
   public String getTitle(Context c) {
      return c.getString(R.string.edit_location);
   }

   @Override
   @NonNull
   public String getFragmentTag() {
      return "SiddurLib - Edit Location";
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      setAsScreenView(true, "Edit Location");
      
      nameEdit = findViewById(R.id.siddurlib_editText_locName);
      inIsraelCheckBox = findViewById(R.id.siddurlib_switch_inIsrael);
      latitudeEdit = findViewById(R.id.siddurlib_editText_latitude);
      longitudeEdit = findViewById(R.id.siddurlib_editText_longitude);
      elevationEdit = findViewById(R.id.siddurlib_editText_elevation);
      candleOffsetEdit = findViewById(R.id.siddurlib_editText_candleOffset);
      timeZoneSpinner = findViewById(R.id.siddurlib_spinner_timeZone);

      // Builds the working copy from the bundle FragmentLocation puts under "loc". Saving writes
      // the edited values into this same object.
      location = RBBaseModel.fromBundle(SiddurLibLocation.class, getArguments().getBundle("loc"));

      // load location values
      nameEdit.setText(location.name);
      latitudeEdit.setText(Double.toString(location.latitude));
      longitudeEdit.setText(Double.toString(location.longitude));
      elevationEdit.setText(Double.toString(location.elevation));
      candleOffsetEdit.setText(Integer.toString(location.candleLightingOffset));
      inIsraelCheckBox.setChecked(location.inIsrael);

      // timezone spinner
      timeZoneAdapter = new TimeZoneAdapter(mActivity, android.R.layout.simple_spinner_dropdown_item,
            TimeZone.getAvailableIDs());
      timeZoneSpinner.setAdapter(timeZoneAdapter);
      // getPosition searches the raw ids the adapter was built with, not the display names, so the
      // stored id finds its entry only if it is among TimeZone.getAvailableIDs().
      timeZoneSpinner.setSelection(timeZoneAdapter.getPosition(location.timeZone));
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.menu_with_done, menu);
   }

   @Override
   @Nullable
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_location_edit, container, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.menu_done) {
         // copy the edited values into the location
         location.name = nameEdit.getText().toString();
         // A number that fails to parse, such as an empty field or "abc", is stored as 0 and the
         // save still goes ahead. The same rule holds for longitude, elevation and the
         // candle-lighting offset.
         try {
            location.latitude = Double.valueOf(latitudeEdit.getText().toString());
         } catch (Exception ex) {
            location.latitude = 0.0;
         }

         try {
            location.longitude = Double.valueOf(longitudeEdit.getText().toString());
         } catch (Exception ex) {
            location.longitude = 0.0;
         }

         try {
            location.elevation = Double.valueOf(elevationEdit.getText().toString());
         } catch (Exception ex) {
            location.elevation = 0.0;
         }

         try {
            location.candleLightingOffset = Integer.valueOf(candleOffsetEdit.getText().toString());
         } catch (Exception ex) {
            location.candleLightingOffset = 0;
         }

         location.inIsrael = inIsraelCheckBox.isChecked();
         // getRawItem gives the time zone id rather than the display name shown in the spinner, so
         // the id is what gets stored.
         location.timeZone = timeZoneAdapter.getRawItem(timeZoneSpinner.getSelectedItemPosition());
         location.dateModified = RBDateTime.ISO_8601_FORMAT.format(new Date());

         RBModelDBHelper dbHelper = new RBModelDBHelper(DB_TABLES_SIDDUR_LIB.rb_location.getUri());
         dbHelper.insertOrUpdate(mActivity, location);
         
         // set sort_order if not already set. Should only be new locations
         if (location.sort_order == null) {
            // Gives the row a sort_order one above the current table maximum, so it is placed
            // after every other location. For example, existing orders 0 to 4 give the new row 5.
            String sql = "UPDATE rb_location set sort_order = ((SELECT max(sort_order) FROM rb_location)+1) WHERE _id = "
                  + Integer.toString(location._id);
            mActivity.getContentResolver().query(DB_SiddurLib.getInstance().rawSqlUri(), null, sql, null, null);
            mActivity.getContentResolver().notifyChange(DB_TABLES_SIDDUR_LIB.rb_location.getUri(), null);
         }
         
         // Hands the saved location to the helper, where FragmentLocation's delete passes null.
         getSiddurLibHelper().onLocationEdit(location);
         
         // return to the location list
         goBackToFragment(FragmentLocation.class);
      }

      // The done branch also falls through to here, so the superclass result is returned for every
      // item.
      return super.onOptionsItemSelected(item);
   }

   /*****************************************************************
    * Adapters
    *****************************************************************/
   private class TimeZoneAdapter extends ArrayAdapter<String> {
      public TimeZoneAdapter(Context context, int resource, String[] objects) {
         super(context, resource, objects);
      }

      @Override
      public String getItem(int position) {
         // Turns the stored id into its long display name in the device locale, using the daylight
         // or standard form depending on whether the zone is in daylight time at this moment.
         TimeZone tz = TimeZone.getTimeZone(super.getItem(position));
         return tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.LONG, Locale.getDefault());
      }

      public String getRawItem(int position) {
         return super.getItem(position);
      }
   }

}
