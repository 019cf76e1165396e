/*
 * A CardView that lets each side choose whether CardView's compat padding inset stays outside the
 * card. When compat padding is on and margin layout params arrive, setLayoutParams records the
 * original margins once and computes trimmed margins that subtract the inset CardView adds beyond
 * the content padding. applyCompatPadding then picks per side between the two, so on unflagged
 * sides the margin shrinks by the inset and the card grows outward into it. The per-side flags
 * come from XML attributes or the four setters, each of which reapplies the choice, and below
 * Lollipop compat padding is switched on.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import com.zenrirex.rblibv2.R;

public class CustomPaddingCardView extends CardView {

    /**
     * Margins as first passed in; null until setLayoutParams has run with margin params and compat
     * padding on.
     */
    private Rect marginRect;
    /**
     * Example: left margin 16, padding left 24 and content padding left 8 give an inset of 16 and
     * a trimmed left margin of 0.
     */
    private Rect trimmedMarginRect;
    private Rect contentPaddingRect;
    /**
     * Horizontal content padding widened by the inset, used when neither horizontal side is
     * flagged; with the example above its left is 8 + 16 = 24.
     */
    private Rect adjustedContentPadding;
    /**
     * Set after the first capture so that later setLayoutParams calls keep the original margins
     * instead of recomputing from margins that are already trimmed.
     */
    private boolean layoutParamsInitialized;
    private boolean compatPaddingTop = false;
    private boolean compatPaddingBottom = false;
    private boolean compatPaddingLeft = false;
    private boolean compatPaddingRight = false;

    public CustomPaddingCardView(Context context) {
        super(context);
        initCompatPadding();
    }

    private void applyCompatPadding() {
        // Runs only after setLayoutParams has captured marginRect and trimmedMarginRect, and only
        // while compat padding is on.
        if (marginRect != null && trimmedMarginRect != null & getUseCompatPadding() && getLayoutParams() != null && getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            // A flagged side keeps its original margin; any other side gets the trimmed one.
            lp.leftMargin = compatPaddingLeft ? marginRect.left : trimmedMarginRect.left;
            lp.topMargin = compatPaddingTop ? marginRect.top : trimmedMarginRect.top;
            lp.rightMargin = compatPaddingRight ? marginRect.right : trimmedMarginRect.right;
            lp.bottomMargin = compatPaddingBottom ? marginRect.bottom : trimmedMarginRect.bottom;

            // Left and right content padding keep the captured values if either horizontal side is
            // flagged and take the widened values only when neither is; top and bottom always keep
            // the captured values.
            if (contentPaddingRect != null && adjustedContentPadding != null) {
                super.setContentPadding(
                        compatPaddingLeft || compatPaddingRight ? contentPaddingRect.left : adjustedContentPadding.left,
                        contentPaddingRect.top,
                        compatPaddingRight || compatPaddingLeft ? contentPaddingRect.right : adjustedContentPadding.right,
                        contentPaddingRect.bottom
                );
            }


            // Goes straight to super, so the capture step in setLayoutParams does not run again.
            super.setLayoutParams(lp);
        }
    }

    private void initCompatPadding() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setPreventCornerOverlap(false);
            setUseCompatPadding(true);
        }
    }

    /**
     * Before setLayoutParams has captured the margins, applyCompatPadding does nothing, and the
     * flag takes effect once params arrive.
     */
    public void setCompatPaddingBottom(boolean b) {
        compatPaddingBottom = b;
        applyCompatPadding();
    }

    public void setCompatPaddingLeft(boolean b) {
        compatPaddingLeft = b;
        applyCompatPadding();
    }

    public void setCompatPaddingRight(boolean b) {
        compatPaddingRight = b;
        applyCompatPadding();
    }

    public void setCompatPaddingTop(boolean b) {
        compatPaddingTop = b;
        applyCompatPadding();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (compatPaddingLeft || compatPaddingBottom || compatPaddingRight || compatPaddingTop) {
                setUseCompatPadding(true);
            }
        }

        // Without margin params or with compat padding off, params pass through unchanged and
        // nothing is captured, so the per-side setters have no effect afterwards.
        if (params instanceof ViewGroup.MarginLayoutParams && getUseCompatPadding()) {
            if (!layoutParamsInitialized) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) params;
                marginRect = new Rect(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);

                trimmedMarginRect = new Rect();
                // The inset is padding minus content padding, and the trimmed margin is the margin
                // minus that inset; it goes negative when the inset is larger than the margin.
                trimmedMarginRect.left = lp.leftMargin - (getPaddingLeft() - getContentPaddingLeft());
                trimmedMarginRect.top = lp.topMargin - (getPaddingTop() - getContentPaddingTop());
                trimmedMarginRect.right = lp.rightMargin - (getPaddingRight() - getContentPaddingRight());
                trimmedMarginRect.bottom = lp.bottomMargin - (getPaddingBottom() - getContentPaddingBottom());

                lp.leftMargin = compatPaddingLeft ? marginRect.left : trimmedMarginRect.left;
                lp.topMargin = compatPaddingTop ? marginRect.top : trimmedMarginRect.top;
                lp.rightMargin = compatPaddingRight ? marginRect.right : trimmedMarginRect.right;
                lp.bottomMargin = compatPaddingBottom ? marginRect.bottom : trimmedMarginRect.bottom;

                contentPaddingRect = new Rect(getContentPaddingLeft(), getContentPaddingTop(), getContentPaddingRight(), getContentPaddingBottom());
                adjustedContentPadding = new Rect();
                adjustedContentPadding.left = contentPaddingRect.left + (marginRect.left - trimmedMarginRect.left);
                adjustedContentPadding.right = contentPaddingRect.right + (marginRect.right - trimmedMarginRect.right);


                layoutParamsInitialized = true;
            }

            // Params reach super first because applyCompatPadding reads them back through
            // getLayoutParams.
            super.setLayoutParams(params);

            applyCompatPadding();

        } else {
            super.setLayoutParams(params);
        }
    }

    /**
     * Each per-side flag is false when its attribute is absent, and all four are read before
     * initCompatPadding runs.
     */
    public CustomPaddingCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomPaddingCardView);
        compatPaddingTop = a.getBoolean(R.styleable.CustomPaddingCardView_cardUseCompatPadding_top, false);
        compatPaddingBottom = a.getBoolean(R.styleable.CustomPaddingCardView_cardUseCompatPadding_bottom, false);
        compatPaddingLeft = a.getBoolean(R.styleable.CustomPaddingCardView_cardUseCompatPadding_left, false);
        compatPaddingRight = a.getBoolean(R.styleable.CustomPaddingCardView_cardUseCompatPadding_right, false);
        a.recycle();

        initCompatPadding();
    }
}
