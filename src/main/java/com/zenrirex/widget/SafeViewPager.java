/*
 * ViewPager whose touch, click and fake-drag entry points each call the base implementation inside
 * a try block. Any Exception it throws is passed to RBLog.e and swallowed instead of reaching the
 * caller. Methods that return a boolean report false after a failure.
 */
package com.zenrirex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.zenrirex.util.RBLog;

public class SafeViewPager extends ViewPager {

    public SafeViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeViewPager(final Context context) {
        super(context);
    }

    /**
     * False here tells the caller the fake drag did not start.
     */
    @Override public boolean beginFakeDrag() {
        try {
            return super.beginFakeDrag();
        } catch (final Exception e) {
            RBLog.e(e);
        }
        return false;
    }

    /**
     * A false result after a failure reports the event to the parent as not consumed.
     */
    @Override public boolean dispatchTouchEvent(final MotionEvent event) {
        try {
            return super.dispatchTouchEvent(event);
        } catch (final Exception e) {
            RBLog.e(e);
        }
        return false;
    }

    /**
     * Exceptions from ending or moving a fake drag are only logged, and the call returns normally.
     */
    @Override public void endFakeDrag() {
        try {
            super.endFakeDrag();
        } catch (final Exception e) {
            RBLog.e(e);
        }
    }

    @Override public void fakeDragBy(final float xOffset) {
        try {
            super.fakeDragBy(xOffset);
        } catch (final Exception e) {
            RBLog.e(e);
        }
    }

    /**
     * After a failure the pager does not take the gesture from its children.
     */
    @Override public boolean onInterceptTouchEvent(final MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (final Exception e) {
            RBLog.e(e);
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override public boolean onTouchEvent(final MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (final Exception e) {
            RBLog.e(e);
        }
        return false;
    }

    @Override public boolean performClick() {
        try {
            return super.performClick();
        } catch (final Exception e) {
            RBLog.e(e);
        }
        return false;
    }
}
