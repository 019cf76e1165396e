/*
 * Shows a 21-page ViewPager in which each page is one calendar step after the one before, and the
 * chosen date is kept on centre page 10. The constructor fills the date window with goToToday or
 * goToDate, attaches itself to the pager and registers a page listener. When scrolling settles off
 * centre, that listener slides the dates and cached views until the selection is back at 10, then
 * notifies the pager. Pages are built lazily by instantiateViewForDate and cached by position. One
 * Calendar is shared scratch state for every date computation.
 */
package com.zenrirex.widget;

import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenrirex.util.RBLog;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class DatePagerAdapter extends PagerAdapter {
    /**
     * Scratch calendar reused by the constructor, the page listener, goToDate and showDatePicker,
     * so its contents are only meaningful within a single call.
     */
    private Calendar calendar;
    /**
     * Listener
     */
    private DatePagerAdapterListener listener;
    /**
     * Format used for the page titles
     */
    private SimpleDateFormat dateFormat;
    /**
     * The calendar field and the amount to step it between pages, and the currently selected page
     */
    private int calendarField, calendarStep, selectedPage;
    /**
     * Date associated with each view
     */
    private Date[] dates;
    /**
     * The position of a view is based on the position in this array
     */
    private View[] views;
    /**
     * The Pager on which this adapter is attached.
     */
    private ViewPager viewPager;
    /**
     * The Pager titles, may be null. Clicking the center title opens a date picker.
     */
    private TitlePageIndicator titleIndicator;

    /**
     * calendarField is a Calendar field constant such as Calendar.DATE, and calendarStep is how
     * many of that field separate neighbouring pages. The listener is still null here, so the
     * initial goToToday or goToDate reports nothing to onGoingToDate.
     */
    public DatePagerAdapter(int calendarField, int calendarStep, SimpleDateFormat dateFormat, ViewPager viewPager, TitlePageIndicator titleIndicator, Date startingDate) {
        this.calendarField = calendarField;
        this.calendarStep = calendarStep;
        this.titleIndicator = titleIndicator;
        this.viewPager = viewPager;
        this.dateFormat = dateFormat;
        dates = new Date[21];
        views = new View[21];
        calendar = Calendar.getInstance();

        if (startingDate == null) {
            goToToday(true, false);
        } else {
            goToDate(startingDate, true, true);
        }
        // The pager is on the centre page before the listener below can hear it move there.
        selectedPage = 10;

        viewPager.setAdapter(this);
        // The pager keeps one page on each side of the current one, so only about three slots of
        // views are filled at a time.
        viewPager.setOffscreenPageLimit(1);
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Recentring waits until the pager settles, so the arrays are never reshuffled
                // during a drag.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Example: after one swipe right, selectedPage is 11. The window restarts at
                    // the old dates[1], so every date moves down one slot and views move with
                    // them. Then getItemPosition reports the shown view at 10, so the pager
                    // repositions without a visible jump.
                    if (selectedPage > 10) {
                        while (selectedPage > 10) {
                            calendar.setTime(dates[1]);
                            truncateToField(calendarField, calendar);
                            for (int j = 0; j < dates.length; j++) {
                                dates[j] = calendar.getTime();
                                calendar.add(calendarField, calendarStep);
                            }
                            shiftLeft(views);
                            selectedPage--;
                        }
                        notifyDataSetChanged();
                    } else if (selectedPage < 10) {
                        while (selectedPage < 10) {
                            // Mirror case: the window restarts so the old dates[19] lands at 20
                            // and each date moves up one slot.
                            calendar.setTime(dates[dates.length - 2]);
                            truncateToField(calendarField, calendar);
                            for (int j = dates.length - 1; j >= 0; j--) {
                                dates[j] = calendar.getTime();
                                calendar.add(calendarField, -calendarStep);
                            }
                            shiftRight(views);
                            selectedPage++;
                        }
                        notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The subclass hook sees the raw position, which can differ from 10 until the
                // pager goes idle and the window is recentred.
                selectedPage = position;
                DatePagerAdapter.this.onPageSelected(position);
            }
        };

        // With a title indicator, the page listener is given to the indicator rather than set
        // directly on the pager.
        if (titleIndicator != null) {
            titleIndicator.setViewPager(viewPager, 10);
            titleIndicator.setOnPageChangeListener(pageListener);
            titleIndicator.setOnCenterItemClickListener(new TitlePageIndicator.OnCenterItemClickListener() {
                @Override
                public void onCenterItemClick(int i) {
                    showDatePicker(i);
                }
            });
        } else {
            viewPager.setOnPageChangeListener(pageListener);
        }
    }

    /**
     * Clears every field finer than calendarField so that dates can be compared with Date.equals.
     * The test relies on the numeric order of the Calendar constants, where MILLISECOND is 14,
     * SECOND 13, MINUTE 12, HOUR_OF_DAY 11 and DAY_OF_MONTH 5. For Calendar.DATE (5) the time of
     * day becomes midnight. For Calendar.MONTH (2) the day is also set to 1.
     */
    private static void truncateToField(int calendarField, Calendar calendar) {
        RBLog.d("DEBUG", "start:" + calendar.getTime().toString());
        if (calendarField < Calendar.MILLISECOND) {
            calendar.set(Calendar.MILLISECOND, 0);
        }
        if (calendarField < Calendar.SECOND) {
            calendar.set(Calendar.SECOND, 0);
        }
        if (calendarField < Calendar.MINUTE) {
            calendar.set(Calendar.MINUTE, 0);
        }
        if (calendarField < Calendar.HOUR_OF_DAY) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        if (calendarField < Calendar.DAY_OF_MONTH) {
            calendar.set(Calendar.DATE, 1);
        }
    }

    /**
     * Drops a[0] and leaves the last slot null, so instantiateItem builds a fresh view there for
     * its new date.
     */
    public static void shiftLeft(View[] a) {
        if (a.length < 2) {
            return;
        }
        for (int i = 0; i < a.length - 1; i++) {
            a[i] = a[i + 1];
        }
        a[a.length - 1] = null;
    }

    /**
     * Drops the last element and leaves a[0] null for a fresh view.
     */
    public static void shiftRight(View[] a) {
        if (a.length < 2) {
            return;
        }
        for (int i = a.length - 1; i > 0; i--) {
            a[i] = a[i - 1];
        }
        a[0] = null;
    }

    @Override
    public int getCount() {
        return 21;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page object returned by instantiateItem is the view itself.
        return view.equals(o);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return dateFormat.format(dates[position]);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A slot may already hold a view that was built earlier or moved here by a shift, and it
        // is reused rather than rebuilt.
        View view = views[position];

        if (view == null) {
            view = instantiateViewForDate(dates[position]);
            views[position] = view;
        }
        ((ViewPager) container).addView(view);

        return view;
    }

    public abstract View instantiateViewForDate(Date date);

    @Override
    public int getItemPosition(Object object) {
        // Returns the slot where the view now sits, so views that shifted are moved by the pager
        // instead of being rebuilt. A view no longer in the array gets POSITION_NONE and is
        // dropped.
        int index = POSITION_NONE;
        for (int i = 0; i < views.length; i++) {
            if (object.equals(views[i])) {
                index = i;
            }
        }
        return index;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
        // Clearing the slot makes the next instantiateItem for this position build a new view.
        views[position] = null;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void goToToday(boolean force, boolean smoothScroll) {
        Date date = new Date();
        goToDate(date, force, smoothScroll);
    }


    public Date getDate(int position) {
        return dates[position];
    }

    public Date[] getDates() {
        // Returns the live array, so callers see every later recentring.
        return dates;
    }

    /**
     * A date already in the window is simply scrolled to, unless force is set. Otherwise the
     * window is rebuilt so the target sits at index 10.
     */
    public void goToDate(Date date, boolean force, boolean smoothScroll) {
        if (getListener() != null) {
            getListener().onGoingToDate(date);
        }
        calendar.getTime();
        calendar.setTime(date);

        truncateToField(calendarField, calendar);

        List<Date> list = Arrays.asList(dates);
        // Works only because both the target and every stored date are truncated the same way. Any
        // time on a day in the window matches that day's midnight entry when the field is
        // Calendar.DATE.
        int index = list.indexOf(calendar.getTime());
        if (index == -1 || force) {
            // Example with Calendar.DATE and step 1: dates[0] becomes ten days before the target
            // and dates[20] ten days after it.
            calendar.add(calendarField, -1 * calendarStep * 10);
            // Update the array to contain a contiguous series of dates starting at -10 steps.
            for (int i = 0; i < dates.length; i++) {
                dates[i] = calendar.getTime();
                calendar.add(calendarField, calendarStep);
            }

            for (int i = 0; i < views.length; i++) {
                views[i] = null;
            }
            if (force) {
                // Resetting the adapter makes the pager drop every page. The posted call sets the
                // centre page again once the current work on the UI thread has run.
                viewPager.setAdapter(this);
                viewPager.setCurrentItem(10, false);
                notifyDataSetChanged();
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(10, false);
                    }
                });
            } else {
                // The pager drops its pages, whose views are no longer in the window, and moves to
                // the centre.
                notifyDataSetChanged();
                viewPager.setCurrentItem(10, false);
            }
        } else {
            viewPager.setCurrentItem(index, smoothScroll);
        }
    }

    public void showDatePicker(int offset) {
        // offset is a page index, and the picker starts on that page's truncated date.
        Date currentDate = getDate(offset);
        // If the custom date picker was shown, skip the default Android date picker.
        calendar.setTime(currentDate);
        truncateToField(calendarField, calendar);
        if (getListener() != null && getListener().showCustomDatePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))) {
            return;
        }

        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            boolean dateAlreadySet;

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Only handle the first call of this listener.
                if (!dateAlreadySet) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    goToDate(calendar.getTime(), true, true);
                    dateAlreadySet = true;
                }
            }
        };
        // DatePickerDialog and Calendar both count months from 0, so the values pass through
        // unchanged in both directions.
        new DatePickerDialog(titleIndicator.getContext(), onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Empty hook that subclasses override to react to page selection.
     */
    protected void onPageSelected(int position) {

    }

    public DatePagerAdapterListener getListener() {
        return listener;
    }

    public void setListener(DatePagerAdapterListener listener) {
        this.listener = listener;
    }

    public interface DatePagerAdapterListener {
        /**
         * Receives the requested date before truncation and before the window or pager changes.
         */
        abstract public void onGoingToDate(Date date);

        /**
         * Return true if you show a custom date picker; the default date picker is then not shown.
         */
        public abstract boolean showCustomDatePicker(int year, int monthOfYear, int dayOfMonth);
    }
}
