// Stand-in for ViewPagerIndicator's TitlePageIndicator, not the real library.
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A scrolling row of the page titles of an androidx ViewPager, the current one highlighted and
 * centred. Tapping another title selects its page; tapping the current one calls the
 * OnCenterItemClickListener. (The served library is built on the old support ViewPager.)
 */
public class TitlePageIndicator extends TitleStrip {

    public interface OnCenterItemClickListener {
        void onCenterItemClick(int position);
    }

    private OnCenterItemClickListener centerItemClickListener;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        centerItemClickListener = listener;
    }

    @Override
    void onTitleClick(int position) {
        if (position == getSelectedPage() && centerItemClickListener != null)
            centerItemClickListener.onCenterItemClick(position);
        else
            setCurrentItem(position);
    }
}
