/*
 * SafeViewPager that takes a gesture from its children only when the movement is more horizontal
 * than vertical, judged by a GestureDetector fed every intercepted event. Touch handling is
 * skipped while the pager is on item 0 and has no child views.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class StrictScrollViewPager extends SafeViewPager {
    private class ScrollDirectionDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            try {
                return Math.abs(distanceX) > Math.abs(distanceY);
            } catch (final Exception e) {
                return false;
            }
        }
    }

    private GestureDetector gestureDetector;

    public StrictScrollViewPager(final Context context) {
        super(context);
        this.initGestureDetector();
    }

    public StrictScrollViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.initGestureDetector();
    }

    private void initGestureDetector() {
        this.gestureDetector = new GestureDetector(this.getContext(), new ScrollDirectionDetector());
    }

    @Override public boolean onInterceptTouchEvent(final MotionEvent event) {
        if (this.getCurrentItem() != 0 || this.getChildCount() != 0) {
            // The base method runs on every event so the pager keeps tracking the gesture even
            // when its answer is discarded; its answer is returned only when the detector reports
            // a mostly horizontal scroll.
            final boolean intercept = super.onInterceptTouchEvent(event);
            if (this.gestureDetector.onTouchEvent(event)) {
                return intercept;
            }
        }
        return false;
    }

    @Override public boolean onTouchEvent(final MotionEvent ev) {
        if ((this.getCurrentItem() != 0) || (this.getChildCount() != 0)) {
            return super.onTouchEvent(ev);
        }
        return false;
    }
}
