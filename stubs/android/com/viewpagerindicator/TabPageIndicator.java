// Stand-in for ViewPagerIndicator's TabPageIndicator, not the real library.
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A scrolling row of tabs titled with the page titles of an androidx ViewPager, the current one
 * highlighted. Tapping a tab selects its page. (The served library is built on the old support
 * ViewPager.)
 */
public class TabPageIndicator extends TitleStrip {

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    void onTitleClick(int position) {
        setCurrentItem(position);
    }
}
