/*
 * A ListView that, while it is scrolled away from its top, asks its parent to stop intercepting
 * touches, so an enclosing sheet only takes the drag once the list is back at its top.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True only when the list has rows and is not at the very top, where the top means position 0
     * is first visible and its view's top edge is at 0.
     */
    public boolean canScrollVertically(AbsListView listView) {
        return listView != null && listView.getChildCount() > 0 &&
                !(listView.getFirstVisiblePosition() == 0 &&
                        listView.getChildAt(0).getTop() == 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canScrollVertically(this))
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }
}
