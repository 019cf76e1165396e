/*
 * Shows the saved locations in a drag-and-drop list filled by a cursor loader, and lets the user
 * pick one or, when add/edit is allowed, long-press editable rows to edit or delete them in a
 * contextual action mode. onActivityCreated finds the views, attaches the click, long-click and
 * drop listeners, builds the adapter and starts the load with the list hidden; onLoadFinished then
 * swaps the cursor in and shows the list. A pick is sent to the target fragment's Listener or
 * stored as the location id on the helper, and then the screen goes back. Dropping a row rewrites
 * the sort_order of every row in one SQL UPDATE. selectedIds is shared by the click handlers, the
 * action mode callback and the adapter's getView, which draws the selection overlay.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import com.zenrirex.loaders.LoaderHelperLocation;
import com.zenrirex.loaders.RBLoaderHelper;
import com.zenrirex.location.SiddurLibLocation;
import com.zenrirex.model.RBBaseModel;
import com.zenrirex.model.RBModelDBHelper;
import com.zenrirex.siddurlib.db.DB_SiddurLib;
import com.zenrirex.siddurlib.db.DB_TABLES_SIDDUR_LIB;
import com.zenrirex.util.RBDateTime;
import com.zenrirex.util.RBLog;
import com.zenrirex.util.UiUtil;
import com.zenrirex.widget.DragNDropCursorAdapter;
import com.zenrirex.widget.DragNDropListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FragmentLocation extends SiddurLibFragment implements RBLoaderHelper.RBLoaderHelperCallbacks {

   private DragNDropListView listView;
   private ProgressBar       progressBar;
   private TextView          emptyView;

   private RBLoaderHelper loaderHelper;
   private LocationCursorAdapter adapter;
   /**
    * Ids of the rows selected while the action mode is open. It is replaced with a new list when a
    * long press starts a selection and when the mode ends, and getView reads it to decide which
    * rows show the overlay.
    */
   private ArrayList<Integer>    selectedIds;

   /**
    * Read from the arguments in onActivityCreated, and true when the arguments or the key are
    * missing. It decides whether long-press selection is attached and whether the add menu item is
    * inflated.
    */
   private boolean allowAddEdit;

   /**
    * Contextual menu for the long-press selection: edit acts on a single selected row, and delete
    * acts on every selected row.
    */
   private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
         MenuInflater inflater = mode.getMenuInflater();
         inflater.inflate(R.menu.context_edit_delete, menu);
         return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
         MenuItem editItem = menu.findItem(R.id.menu_edit);

         // Editing works on exactly one location, so the edit item is hidden whenever the
         // selection holds two or more ids.
         if (selectedIds.size() == 1) {
            editItem.setVisible(true);
         } else {
            editItem.setVisible(false);
         }

         return true;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
         if (item.getItemId() == R.id.menu_edit) {
            // get item for selected id
            Integer id = selectedIds.get(0);
            SiddurLibLocation location = null;
            // Scans the rows in cursor order and stops at the row whose _id equals the one
            // selected id.
            for (int i = 0; i < adapter.getCount(); i++) {
               location = adapter.getItem(i);
               if (location._id.equals(id)) {
                  break;
               }
            }

            if (location != null) {
               Bundle args = new Bundle();
               // The location goes to the edit screen as a bundle under "loc", which
               // FragmentLocationEdit unpacks in its onActivityCreated.
               args.putBundle("loc", location.packToBundle());
               goToFragment(FragmentLocationEdit.class, args);
            }

            mode.finish();
            return true;
         } else if (item.getItemId() == R.id.menu_delete) {
            // Deletion only marks rows: each selected location gets isDeleted set and dateModified
            // set to the current ISO 8601 time, and is written back with insertOrUpdate instead of
            // being removed from the table.
            for (int i = 0; i < adapter.getCount(); i++) {
               SiddurLibLocation location = adapter.getItem(i);
               if (selectedIds.contains(location._id)) {
                  location.isDeleted = true;
                  location.dateModified = RBDateTime.ISO_8601_FORMAT.format(new Date());
                  RBModelDBHelper dbHelper = new RBModelDBHelper(DB_TABLES_SIDDUR_LIB.rb_location
                        .getUri());
                  dbHelper.insertOrUpdate(mActivity, location);
               }
            }

            // Null tells the helper that locations changed without naming one. The edit screen
            // passes the saved location here instead.
            getSiddurLibHelper().onLocationEdit(null);
            mode.finish();
            return true;
         }
         return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
         // Clears the selection, invalidates the adapter so every row is redrawn without the
         // overlay, and nulls actionMode so that the click handlers and goBack treat the screen as
         // out of selection mode.
         selectedIds = new ArrayList<Integer>();
         adapter.notifyDataSetInvalidated();
         actionMode = null;
      }
   };
   private ActionMode                actionMode;

   /*****************************************************************
    * Constructors
    *****************************************************************/
   private static final String ARG_KEY_ALLOW_ADD_EDIT_LOCATION = "ARG_KEY_ALLOW_ADD_EDIT_LOCATION";
   private static final String ARG_KEY_INCLUDE_AUTOMATIC       = "ARG_KEY_INCLUDE_AUTOMATIC";

   /** Create a new instance of this fragment to choose a location. Customize the display of this list.
    * 
    * @param allowAddEdit Should users be allowed to add/edit locations? If not, the search option
    *           will not be displayed.
    * @param includeAutomaticLocation Should the "Automatic" location option be displayed? */
   public static FragmentLocation newInstance(boolean allowAddEdit, boolean includeAutomaticLocation) {
      Bundle args = new Bundle();
      args.putBoolean(ARG_KEY_ALLOW_ADD_EDIT_LOCATION, allowAddEdit);
      args.putBoolean(ARG_KEY_INCLUDE_AUTOMATIC, includeAutomaticLocation);
      FragmentLocation f = new FragmentLocation();
      f.setArguments(args);
      return f;
   }

   /*****************************************************************
    * Overrides
    *****************************************************************/
    @Override
    public String getTitle(Context c) {
        return c.getString(R.string.locations);
    }

   @Override
   @NonNull
   public String getFragmentTag() {
      return "SiddurLib - Locations";
   }

   @Override
   public void goBack() {
      // A back press first closes an open selection, so it takes a second press to leave the
      // screen.
      if (actionMode != null) {
         // if there is an action mode active, end that instead
         actionMode.finish();
      } else {
         super.goBack();
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      setAsScreenView(true, "Locations");
      loaderHelper = new LoaderHelperLocation();

      listView = findViewById(R.id.siddurlib_dragListView1);
      progressBar = findViewById(R.id.siddurlib_progress_list);
      emptyView = findViewById(R.id.siddurlib_tv_noResults);
      selectedIds = new ArrayList<Integer>();
      if (getArguments() != null && getArguments().containsKey(ARG_KEY_ALLOW_ADD_EDIT_LOCATION)) {
         allowAddEdit = getArguments().getBoolean(ARG_KEY_ALLOW_ADD_EDIT_LOCATION);
      } else {
         allowAddEdit = true;
      }

      // set select location event
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // Header rows count in the list position but not in the adapter, so the offset is
              // removed before looking up the item, which is the row shown there (dragged order).
              position -= listView.getHeaderViewsCount();
              SiddurLibLocation location = adapter.getItem(adapter.getPositions()[position]);
              Integer locationId = location._id;
             
              // In selection mode a tap toggles the row's id, and rows whose canEdit is false are
              // ignored. locationId is an Integer, so remove(Object) removes the id itself and not
              // the element at that index. Removing the last id closes the mode. Otherwise
              // invalidate re-runs onPrepareActionMode so the edit item follows the count, for
              // example shown for 1 id and hidden for 2.
              if (actionMode != null) {
                 if (!location.canEdit) {
                     return;
                 }
                 
                 if (selectedIds.contains(locationId)) {
                     selectedIds.remove(locationId);
                  } else {
                     selectedIds.add(locationId);
                  }
                  
                  if (selectedIds.size() == 0) {
                     actionMode.finish();
                  } else {
                     actionMode.invalidate();
                  }
                  adapter.notifyDataSetInvalidated();
                  
              } else {
                  // Outside selection mode a tap is a pick. The header-adjusted position goes to
                  // the loader helper. The location then goes to the target Listener, with the
                  // automatic entry replaced by the helper's current automatic location; when
                  // there is no target, its id is set on the helper. In both cases the screen then
                  // goes back.
                  loaderHelper.setPosition(mActivity, position);
                  if (getTargetFragment() != null && getTargetFragment() instanceof Listener) {
                     // send back location object
                     if (location.isAuto) {
                        location = getSiddurLibHelper().getCurrentAutoLoc();
                     }
                     ((Listener)getTargetFragment()).locationSelected(location);   
                  } else {
                     // set location id
                     getSiddurLibHelper().setLocId(locationId);
                  }
                  goBack();
              }
           }
        });

      if (allowAddEdit) {
         listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
              @Override
               public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                  // Returning false leaves the long press unhandled, which happens for header rows
                  // (negative position), while a selection is already open, and for rows that
                  // can't be edited.
                  position -= listView.getHeaderViewsCount();

                  if (position < 0) {
                     return false;
                  }

                  if (actionMode != null) {
                     return false;
                  }

                  if (!adapter.getItem(adapter.getPositions()[position]).canEdit) {
                     return false;
                  }

                  // The selection starts with only the pressed row's id before the mode opens, so
                  // onPrepareActionMode first sees one id and shows edit.
                  selectedIds = new ArrayList<Integer>();
                  selectedIds.add(adapter.getItem(adapter.getPositions()[position])._id);
                  adapter.notifyDataSetInvalidated();
                  actionMode = mActivity.startSupportActionMode(actionModeCallback);

                  return true;
               }
            });
      }

      // set list adapter
      String[] colsToUse = new String[] { "name" };
      int[] viewsToUse = new int[] { R.id.siddurlib_textView1 };
      adapter = new LocationCursorAdapter(mActivity, R.layout.item_drag_list_location, null, colsToUse, viewsToUse,
            R.id.siddurlib_handle);
      listView.setDragNDropAdapter(adapter);
      listView.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {

         @Override
         public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
         }

         @Override
         public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
            // getPositions maps each shown row to its cursor row. Walking i in display order
            // therefore gives sort_order 0, 1, 2… in the new visual order. For example, if
            // positions were [2,0,1], the statement would read CASE WHEN _id=(id of cursor row 2)
            // THEN 0 WHEN _id=(id of row 0) THEN 1 WHEN _id=(id of row 1) THEN 2 END.
            int[] positions = adapter.getPositions();
            String sql = "UPDATE rb_location SET sort_order = CASE ";
            for (int i = 0; i < adapter.getCount(); i++) {
               int index = positions[i];
               SiddurLibLocation location = adapter.getItem(index);
               location.sort_order = i;
               sql += String.format(Locale.US, "WHEN _id=%d THEN %d ", location._id, location.sort_order);
            }
            sql += "END";

            // The UPDATE runs through the provider's raw-SQL uri by way of query. notifyChange is
            // then posted separately on the location table uri.
            mActivity.getContentResolver().query(DB_SiddurLib.getInstance().rawSqlUri(), null, sql, null, null);
            mActivity.getContentResolver().notifyChange(DB_TABLES_SIDDUR_LIB.rb_location.getUri(), null);
         }

         @Override
         public void onItemUpdate(DragNDropListView parent, View view, int positionStart, int positionEnd, long id) {
            // Redraws the rows while a drag moves them, so the overlays and icons follow the
            // current positions.
            adapter.notifyDataSetInvalidated();
         }
      });

      // The list stays hidden behind the progress bar until onLoadFinished. The include-automatic
      // flag is passed to the loader under its own key, ARG_KEY_INCLUDE_AUTO.
      listView.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
      Bundle args = new Bundle();
      args.putBoolean("ARG_KEY_INCLUDE_AUTO", getArguments().getBoolean(ARG_KEY_INCLUDE_AUTOMATIC));
      loaderHelper.load(this, args, this);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);

      if (allowAddEdit) {
         inflater.inflate(R.menu.menu_with_add, menu);
      }
   }

   @Override
   @Nullable
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_location, container, false);
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      listView.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);

      // Hands the loaded cursor to the adapter after the list is shown. onLoaderReset swaps in
      // null so that the adapter drops its reference to the old cursor.
      adapter.swapCursor(data);
      listView.setFastScrollEnabled(true);
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
      adapter.swapCursor(null);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The add item exists only when allowAddEdit is true, and it opens the search screen for
      // adding a location.
      if (item.getItemId() == R.id.menu_add) {
         goToFragment(FragmentLocationSearch.class, null);
      } else {
         return super.onOptionsItemSelected(item);
      }

      return true;
   }

   /*****************************************************************
    * Interface
    *****************************************************************/
   public interface Listener {
      void locationSelected(SiddurLibLocation location);
   }

   // target must implement Listener
   @Override
   public void setTargetFragment(Fragment fragment, int requestCode) {
      // Any target that does not implement Listener is rejected with IllegalArgumentException.
      // This is what lets the item-click handler cast any target it finds.
      if (fragment instanceof Listener) {
         super.setTargetFragment(fragment, requestCode);
      } else {
         throw new IllegalArgumentException("Must implement listener interface");
      }
   }

   /*****************************************************************
    * Adapters
    *****************************************************************/

   private class LocationCursorAdapter extends DragNDropCursorAdapter {
      public LocationCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
            int dragIconResourceId) {
         super(context, layout, c, from, to, dragIconResourceId);
      }

      @Override
      public SiddurLibLocation getItem(int position) {
         // Moves the shared cursor to the given cursor row and builds a new SiddurLibLocation from
         // it. Callers pass cursor rows, so shown positions are first mapped through
         // getPositions().
         mCursor.moveToPosition(position);
         return RBBaseModel.fromCursor(SiddurLibLocation.class, mCursor);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null && convertView.getVisibility() == View.INVISIBLE) {
           RBLog.d("invisible: " + position);
        }
         
         View view = super.getView(position, convertView, parent);

         TextView name = view.findViewById(R.id.siddurlib_textView1);
         ImageView autoLocIcon = view.findViewById(R.id.siddurlib_iv_icon);
         ImageView dragHandle = view.findViewById(R.id.siddurlib_handle);
         
         // Looks the row up by its cursor index, so the label, icon and overlay follow the dragged
         // order. The automatic entry shows the localized "automatic" text and an icon tinted to
         // the text colour.
         SiddurLibLocation location = getItem(getPositions()[position]);
         if (location.isAuto) {
            name.setText(R.string.automatic);
            autoLocIcon.setVisibility(View.VISIBLE);
            UiUtil.tintImageView(mActivity, autoLocIcon, name.getCurrentTextColor());
         } else {
            autoLocIcon.setVisibility(View.GONE);
         }

         // Rows whose id is in selectedIds show the overlay. Because of this, every selection
         // change must invalidate the adapter to be seen.
         if (selectedIds.contains(getItem(getPositions()[position])._id)) {
            view.findViewById(R.id.siddurlib_iv_selectedOverlay).setVisibility(View.VISIBLE);
         } else {
            view.findViewById(R.id.siddurlib_iv_selectedOverlay).setVisibility(View.GONE);
         }
       
         // tint drag icon the same as the text color
          UiUtil.tintImageView(mActivity, dragHandle, name.getCurrentTextColor());
         
         return view;
      }
 }
}
