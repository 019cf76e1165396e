/*
 * Refits lazily: setters, text changes and size changes only set needsFit and ask for a layout,
 * and the next onLayout runs fit once and clears the flag. fit binary-searches between a lower and
 * an upper bound, testing each candidate with fits. fits first checks every word against the
 * width, then lays out the whole text in a StaticLayout to check the line count and the height.
 * The result is applied through super.setTextSize in pixels, so baseTextSize keeps the size that
 * was asked for.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Fits its text size to its bounds after each layout: the largest size at which no word is cut,
 * the text takes no more than maxLines lines and it fits a height that is not wrap_content. The
 * size starts from the one set in XML or through setTextSize; it may go down to 8sp only when
 * shrinking is allowed (the default) and up to 4 times the starting size only when growing is
 * allowed (off by default). Compare AutoShrinkTextView, which only shrinks.
 */
public class AutoResizeTextView extends AppCompatTextView {

    /**
     * Growing stops at this many times the starting size.
     */
    private static final float MAX_GROWTH = 4;

    private float baseTextSize;
    private float minTextSize;
    private boolean allowShrink = true;
    private boolean allowGrow = false;
    /**
     * Starts true so the first layout fits the text.
     */
    private boolean needsFit = true;
    /**
     * A scratch paint shared by every fits call, so measuring never changes the paint the view
     * draws with.
     */
    private final TextPaint measurePaint = new TextPaint();

    public AutoResizeTextView(Context context) {
        super(context);
        initSizes();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSizes();
    }

    /**
     * Shrinking stops at 8sp.
     */
    private void initSizes() {
        // The constructors call this after super has applied the XML attributes, so an XML
        // textSize becomes the base; both values are in pixels.
        baseTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    public void setAllowGrow(boolean allowGrow) {
        this.allowGrow = allowGrow;
        requestFit();
    }

    public void setAllowShrink(boolean allowShrink) {
        this.allowShrink = allowShrink;
        requestFit();
    }

    /**
     * Sets the starting size that fitting works from.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // getTextSize returns pixels whatever unit was passed, so 16sp on a screen with 2 pixels
        // per sp stores a base of 32.
        baseTextSize = getTextSize();
        requestFit();
    }

    private void requestFit() {
        needsFit = true;
        // requestLayout is what gets onLayout to run, and fitting happens there.
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestFit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A real change in size sets the flag only; the layout that follows a size change runs the
        // fit.
        if (w != oldw || h != oldh) {
            needsFit = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsFit) {
            needsFit = false;
            fit();
        }
    }

    /**
     * Halves the range between the smallest and largest allowed size until it is within half a
     * pixel. Applying a new size lays the view out again; needsFit is already clear by then.
     */
    private void fit() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before the first measure the size is zero. The flag is already cleared, so the next fit
        // waits for a size change or a setter.
        if (width <= 0 || height <= 0 || baseTextSize <= 0) {
            return;
        }
        // Measures the text as it is displayed, for example after an all-caps transformation.
        CharSequence text = getTransformationMethod() != null
            ? getTransformationMethod().getTransformation(getText(), this) : getText();
        // Math.min keeps the lower bound at or below the base. A base of 12px with an 8sp minimum
        // of 16px gives a low of 12, so shrinking never raises the size.
        float low = allowShrink ? Math.min(minTextSize, baseTextSize) : baseTextSize;
        float high = allowGrow ? baseTextSize * MAX_GROWTH : baseTextSize;
        float size = low;
        // The upper bound is tried first, so the search is skipped when it fits. With both growing
        // and shrinking off, low and high are both the base.
        if (fits(text, high, width, height)) {
            size = high;
        } else {
            // For example, with low 16 and high 48, mid 32 fits so low becomes 32, then mid 40
            // fails so high becomes 40, and so on until the gap is 0.5 or less. low only ever
            // takes sizes that fit, or the starting bound.
            while (high - low > 0.5f) {
                float mid = (low + high) / 2;
                if (fits(text, mid, width, height)) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
            // When nothing fits, low is still the lower bound, so the text is shown at the
            // smallest allowed size even if it overflows.
            size = low;
        }
        // Skipping an unchanged size avoids another layout pass.
        if (size != getTextSize()) {
            // Calls super so the override does not overwrite baseTextSize or request yet another
            // fit.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(CharSequence text, float size, int width, int height) {
        measurePaint.set(getPaint());
        measurePaint.setTextSize(size);
        // A word wider than the width would be broken inside the word by StaticLayout, so it fails
        // at once. A leading space gives an empty first word, which measures 0 and passes.
        for (String word : text.toString().split("\\s+")) {
            if (measurePaint.measureText(word) > width) {
                return false;
            }
        }
        // Uses the view's own spacing and font padding so the measured height matches what the
        // TextView draws.
        StaticLayout layout = new StaticLayout(text, measurePaint, width, Layout.Alignment.ALIGN_NORMAL,
            getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        // Zero or less is treated as no line limit.
        int maxLines = getMaxLines();
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        // A wrap_content height follows the text, so only a set height limits it.
        ViewGroup.LayoutParams params = getLayoutParams();
        return (params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) || layout.getHeight() <= height;
    }
}
