// Shared body of the stand-ins for ViewPagerIndicator's TitlePageIndicator and TabPageIndicator,
// not the real library.
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrolling row with one TextView per page, showing the adapter's page titles. It follows the
 * pager's page changes and adapter changes; the current page's title is bold and opaque, the others
 * dimmed, and the row scrolls to centre it. The pager's page changes are passed on to the listener
 * given to setOnPageChangeListener.
 */
abstract class TitleStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private final LinearLayout row;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private ViewPager.OnPageChangeListener listener;
    private int selected;

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    };

    /**
     * The real indicators watch neither the adapter's data nor a change of adapter; there,
     * notifyDataSetChanged has to be called by hand.
     */
    private final ViewPager.OnAdapterChangeListener adapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(@NonNull ViewPager pager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
            watchAdapter(newAdapter);
        }
    };

    TitleStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** A tap on the title of page position. */
    abstract void onTitleClick(int position);

    public void setViewPager(ViewPager view) {
        if (viewPager == view)
            return;
        if (view.getAdapter() == null)
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
            viewPager.removeOnAdapterChangeListener(adapterChangeListener);
        }
        viewPager = view;
        // This joins the pager's other listeners; the real indicator makes itself the pager's only
        // listener with setOnPageChangeListener, which replaces any listener set before.
        view.addOnPageChangeListener(this);
        view.addOnAdapterChangeListener(adapterChangeListener);
        watchAdapter(view.getAdapter());
    }

    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    public void setCurrentItem(int item) {
        if (viewPager == null)
            throw new IllegalStateException("ViewPager has not been bound.");
        viewPager.setCurrentItem(item);
        select(item);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** Reads the page titles again. Adapter changes call this by themselves. */
    public void notifyDataSetChanged() {
        row.removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < count; i++) {
            final int position = i;
            CharSequence title = adapter.getPageTitle(i);
            TextView tv = new TextView(getContext());
            tv.setText(title == null ? "" : title);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(padding, padding / 2, padding, padding / 2);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTitleClick(position);
                }
            });
            row.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        select(viewPager == null ? 0 : viewPager.getCurrentItem());
    }

    int getSelectedPage() {
        return selected;
    }

    private void watchAdapter(PagerAdapter newAdapter) {
        if (newAdapter != adapter) {
            if (adapter != null)
                adapter.unregisterDataSetObserver(adapterObserver);
            adapter = newAdapter;
            if (adapter != null)
                adapter.registerDataSetObserver(adapterObserver);
        }
        notifyDataSetChanged();
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView tv = (TextView) row.getChildAt(i);
            boolean current = i == position;
            tv.setSelected(current);
            tv.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            tv.setAlpha(current ? 1f : 0.6f);
        }
        final View tab = row.getChildAt(position);
        if (tab != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        select(position);
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }
}
