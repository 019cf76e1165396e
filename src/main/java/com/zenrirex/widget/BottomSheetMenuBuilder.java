/*
 * Builds and shows a bottom-sheet menu from items collected by chained addItem calls. The setters
 * only store values, and show() reads them: it inflates the sheet layout, fills its ListView
 * through ItemAdapter, passes a tapped row's id and value to the Listener and then dismisses the
 * dialog. The dialog width is fixed once in the constructor as the smaller of the screen width and
 * a 448dp limit, and WidthBottomSheetDialog applies it to its window when the dialog is created.
 * Items and settings stay in the builder after show(), so calling show() again presents the same
 * menu.
 */
package com.zenrirex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zenrirex.rblibv2.R;
import com.zenrirex.util.RBLog;
import com.zenrirex.util.Util;

import java.util.ArrayList;

public class BottomSheetMenuBuilder<T> {

    /**
     * value is null for items added through an overload that takes no value.
     */
    public interface Listener<T> {
        void onItemSelected(int itemId, @Nullable T value);
    }

    /**
     * One menu row; a null subtitle means the row's second text line is hidden.
     */
    private class Item {

        private final int itemId;
        private final String title;
        private final String subtitle;
        private final T value;

        public Item(int itemId, String title, String subtitle, T value) {
            this.itemId = itemId;
            this.title = title;
            this.subtitle = subtitle;
            this.value = value;
        }
    }

    /**
     * Adapter over the list it is given, which show() passes as the builder's own items; getItemId
     * is just the position, so the id handed to the Listener comes from Item.itemId instead.
     */
    private class ItemAdapter extends BaseAdapter {

        private final ArrayList<Item> items;

        ItemAdapter(ArrayList<Item> items) {
            this.items = items;
        }

        @Override
        @Nullable
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return Util.count(items);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when one is given, otherwise inflates itemLayout; that layout
            // must hold android.R.id.text1 and text2, because both are used without null checks.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(itemLayout, parent, false);
            }

            TextView text1 = convertView.findViewById(android.R.id.text1);
            TextView text2 = convertView.findViewById(android.R.id.text2);

            Item item = getItem(position);

            if (item != null) {
                text1.setText(item.title);
                // The else branch makes text2 visible again, so a recycled row whose subtitle was
                // hidden shows the subtitle of its new item.
                if (item.subtitle == null) {
                    text2.setVisibility(View.GONE);
                } else {
                    text2.setVisibility(View.VISIBLE);
                    text2.setText(item.subtitle);
                }
            }

            return convertView;
        }
    }

    /**
     * BottomSheetDialog whose window is laid out at a fixed pixel width and full height once it is
     * created.
     */
    private static class WidthBottomSheetDialog extends BottomSheetDialog {
        private final int width;

        public WidthBottomSheetDialog(Context context, int width) {
            super(context);
            this.width = width;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Window win = null;
            // Any failure while sizing the window is logged, and the dialog keeps its default
            // layout instead of failing show().
            try {
                win = getWindow();
                win.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
            } catch (Exception e) {
                RBLog.e(e);
            }
        }
    }

    /**
     * Pixel width of the dialog window, computed once from the display metrics the context
     * reports.
     */
    private final int dialogWidth;
    private final int layoutRes;
    private Context context;
    private ArrayList<Item> items;
    private CharSequence title;
    private boolean fullPeek;
    /**
     * Layout inflated for each row; it defaults to the two-line item layout.
     */
    private int itemLayout;
    private Listener<T> listener;
    private DialogInterface.OnDismissListener dismissListener;
    private DialogInterface.OnCancelListener cancelListener;

    public BottomSheetMenuBuilder(@NonNull Context context) {
        this(context, R.layout.view_bottom_sheet_menu);
    }

    /**
     * layoutRes is the sheet layout; it must hold android.R.id.list, and an android.R.id.text1
     * view for the title is optional.
     */
    public BottomSheetMenuBuilder(@NonNull Context context, @LayoutRes int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
        items = new ArrayList<>();
        itemLayout = R.layout.view_bottom_sheet_item_twoline;

        // Set a max width
        int maxWidth = Util.convertDpToPixel(448f, context);

        // Determine how big the dialog can be
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // For example, a screen 1080px wide against a 1344px limit gives a 1080px dialog, and a
        // 2000px screen against a 1000px limit gives 1000px.
        int screenWidth = outMetrics.widthPixels;

        // Use the smaller of the screen width and the max width
        dialogWidth = screenWidth < maxWidth ? screenWidth : maxWidth;
    }

    /**
     * In the resource overloads, -1 stands for no subtitle and becomes a null subtitle string.
     */
    public BottomSheetMenuBuilder<T> addItem(int itemId, @StringRes int title) {
        return addItem(itemId, title, -1, null);
    }

    public BottomSheetMenuBuilder<T> addItem(int itemId, @StringRes int title, @StringRes int subtitle) {
        return addItem(itemId, title, subtitle, null);
    }

    public BottomSheetMenuBuilder<T> addItem(int itemId, @StringRes int title, T value) {
        return addItem(itemId, title, -1, value);
    }

    /**
     * Resource ids are resolved at once through context.getString, so each Item holds plain
     * strings.
     */
    public BottomSheetMenuBuilder<T> addItem(int itemId, @StringRes int title, @StringRes int subtitle, T value) {
        return addItem(itemId, context.getString(title), subtitle != -1 ? context.getString(subtitle) : null, value);
    }

    public BottomSheetMenuBuilder<T> addItem(int itemId, String title) {
        return addItem(itemId, title, null, null);
    }

    public BottomSheetMenuBuilder<T> addItem(int itemId, String title, String subtitle) {
        return addItem(itemId, title, subtitle, null);
    }

    /**
     * Every overload ends here; items are appended in call order, which is the order the menu
     * shows, and duplicate itemIds are not checked.
     */
    public BottomSheetMenuBuilder<T> addItem(int itemId, String title, String subtitle, T value) {
        items.add(new Item(itemId, title, subtitle, value));
        return this;
    }

    /**
     * When true, show() sets the sheet's peek height to 1000px, so more of a long menu is visible
     * when the sheet opens.
     */
    public BottomSheetMenuBuilder<T> setFullPeek(boolean fullPeek) {
        this.fullPeek = fullPeek;
        return this;
    }

    public BottomSheetMenuBuilder<T> setItemLayout(@LayoutRes int itemLayout) {
        this.itemLayout = itemLayout;
        return this;
    }

    public BottomSheetMenuBuilder<T> setListener(Listener<T> listener) {
        this.listener = listener;
        return this;
    }

    public BottomSheetMenuBuilder<T> setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public BottomSheetMenuBuilder<T> setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    public BottomSheetMenuBuilder<T> setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @SuppressLint("InflateParams")
    public void show() {
        // With no items, an error is logged and nothing is shown; no listener is called.
        if (items.size() == 0) {
            Log.e("BottomSheetMenuBuilder", "No Items");
            return;
        }

        // Create the bottom sheet view
        WidthBottomSheetDialog dialog = new WidthBottomSheetDialog(context, dialogWidth);
        // Inflated without a parent because setContentView supplies one; the fullPeek step below
        // relies on that parent.
        @SuppressLint("InflateParams") View bottomSheet = LayoutInflater.from(context).inflate(layoutRes, null);
        // The title view is shown and filled only for a non-empty title; otherwise it keeps the
        // state the layout gives it.
        if (!TextUtils.isEmpty(title)) {
            TextView text1 = bottomSheet.findViewById(android.R.id.text1);

            if (text1 != null) {
                text1.setVisibility(View.VISIBLE);
                text1.setText(title);
            }
        }
        // The list view is used without a null check, so the layout must provide it.
        ListView list = bottomSheet.findViewById(android.R.id.list);
        list.setAdapter(new ItemAdapter(items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter shows this same list, so the clicked position maps directly to its
                // item.
                Item item = items.get(position);
                if (BottomSheetMenuBuilder.this.listener != null)
                    BottomSheetMenuBuilder.this.listener.onItemSelected(item.itemId, item.value);
                // The dialog is dismissed after the listener runs, and also when no listener is
                // set; a dismiss listener set on the builder fires from this as well.
                dialog.dismiss();
            }
        });

        dialog.setContentView(bottomSheet);


        if (fullPeek) {
            try {
                //noinspection RedundantCast
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View) bottomSheet.getParent());
                behavior.setPeekHeight(1000);
            } catch (Exception e) {
                RBLog.e("BottomSheetMenuBuilder", e);
            }
        }

        if (dismissListener != null)
            dialog.setOnDismissListener(dismissListener);

        if (cancelListener != null)
            dialog.setOnCancelListener(cancelListener);

        dialog.show();
    }

}
