/*
 * Caps a LinearLayout's measured width and height at maximums read from the bounded_width and
 * bounded_height attributes; a maximum of 0 leaves that dimension uncapped. onMeasure rewrites the
 * incoming measure specs before LinearLayout measures with them.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenrirex.rblibv2.R;

public class BoundedLinearLayout extends LinearLayout {

    private final int maxWidth;
    private final int maxHeight;

    /**
     * A missing attribute reads as 0, which turns off the cap for that dimension.
     */
    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedLinearLayout);
        maxWidth = a.getDimensionPixelSize(R.styleable.BoundedLinearLayout_bounded_width, 0);
        maxHeight = a.getDimensionPixelSize(R.styleable.BoundedLinearLayout_bounded_height, 0);
        a.recycle();
    }

    public BoundedLinearLayout(Context context) {
        super(context);

        // Set the defaults to 0 so it is ignored
        maxWidth = 0;
        maxHeight = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxWidth > 0) {
            int size = MeasureSpec.getSize(widthMeasureSpec);
            // AT_MOST and EXACTLY keep their mode with the size cut to the cap, and UNSPECIFIED
            // becomes AT_MOST the cap. With a 600px cap, EXACTLY 1200 becomes EXACTLY 600 and
            // AT_MOST 400 stays AT_MOST 400.
            switch (MeasureSpec.getMode(widthMeasureSpec)) {
                case MeasureSpec.AT_MOST:
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(size, maxWidth), MeasureSpec.AT_MOST);
                    break;

                case MeasureSpec.UNSPECIFIED:
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
                    break;

                case MeasureSpec.EXACTLY:
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(size, maxWidth), MeasureSpec.EXACTLY);
                    break;
            }
        }
        // Height follows the same three cases as width, against maxHeight.
        if (maxHeight > 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            switch (MeasureSpec.getMode(heightMeasureSpec)) {
                case MeasureSpec.AT_MOST:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(size, maxHeight), MeasureSpec.AT_MOST);
                    break;

                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;

                case MeasureSpec.EXACTLY:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(size, maxHeight), MeasureSpec.EXACTLY);
                    break;
            }
        }
        // LinearLayout measures its children against the rewritten specs, so the children are
        // bounded as well.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
