package com.zenrirex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Shrinks the text size one pixel at a time until the text fits within maxLines and the view's
 * height. The size never goes below minTextSize.
 */
public class AutoShrinkTextView extends AppCompatTextView {

    public interface OnTextSizeResolvedListener {
        void onTextSizeResolved(float pTextSize);
    }

    public static final String GLOBAL_NS = "http://schemas.android.com/apk/res/android";

    private Float initialTextSize; //starting text size, taken from getTextSize() until reset()

    private Float maxTextSize;
    //text-size never bigger than this

    private float minTextSize;
    //text-size never smaller than this

    private int maxLines; //set by "android:maxLines"
    //text will never wrap to more lines than this

    private boolean refitEnabled;
    //when false, the view behaves like a plain TextView


    private TextPaint textPaint;
    //used to measure the text while shrinking

    private OnTextSizeResolvedListener listener;
    //used to notify that auto-resize operation has resolved the text size

    private boolean allCaps;

    public AutoShrinkTextView(Context context) {
        super(context);
        initDefaults();
    }

    public AutoShrinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();

        //most are handled in initDefaults(), but text-appearance attributes need this special care
        this.setMaxLines(attrs.getAttributeIntValue(GLOBAL_NS, "maxLines", 1));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setAllCaps(attrs.getAttributeBooleanValue(GLOBAL_NS, "textAllCaps", false));
        }
    }

    public AutoShrinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults();

        //most are handled in initDefaults(), but text-appearance attributes need this special care
        this.setMaxLines(attrs.getAttributeIntValue(GLOBAL_NS, "maxLines", 1));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setAllCaps(attrs.getAttributeBooleanValue(GLOBAL_NS, "textAllCaps", false));
        }
    }

    /**
     * The result depends only on textPaint's current size and typeface, never on the text. Rounded
     * up to whole pixels: descent 4.6, ascent -18.2 and leading 0 give 22.8, so 23.
     */
    private float measureLineHeight(String text) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return (int)Math.ceil(fm.descent - fm.ascent + fm.leading);
    }

    /**
     * Returns the number of lines the text wraps to in a box of the specified width.
     */
    private static int measureLineCount(String text, TextPaint paint, float size, float boxWidth) {
        // The width is truncated to int. Spacing 1.0f/0f matches the setLineSpacing call in
        // initDefaults().
        StaticLayout sl = new StaticLayout(text, paint, (int)boxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, true);
        return sl.getLineCount();
    }

    /**
     * Font padding is off and spacing is 1.0/0 so the drawn line height stays close to what
     * measureLineHeight computes.
     */
    private void initDefaults() {
        refitEnabled = true;
        maxTextSize = null;
        minTextSize = 5f;
        maxLines = 1;
        textPaint = new TextPaint();
        setIncludeFontPadding(false);
        setLineSpacing(0, 1f);
    }

    private void autoShrink(String pText, int pTextBoxWidth, int pTextBoxHeight) {
        // A zero or negative size means the view has not been laid out yet. The text size is left
        // unchanged and onSizeChanged fits it later.
        if (pTextBoxWidth <= 0 || pTextBoxHeight <= 0) {
            return;
        }

        // Measures the same upper-cased glyphs that are drawn when all-caps is on.
        pText = allCaps ? pText.toUpperCase() : pText;

        //available space is reduced from textBox by padding
        final int availableWidth = pTextBoxWidth - getPaddingLeft() - getPaddingRight();
        final int availableHeight = pTextBoxHeight - getPaddingTop() - getPaddingBottom();

        // Captured once, so every fit starts from the original size rather than the already shrunk
        // one. The text can grow back when there is more room. reset() makes the next fit re-read
        // getTextSize().
        if (initialTextSize == null) {
            initialTextSize = getTextSize();
        }

        //start with maximum possible textSize
        float tempTextSize = initialTextSize;

        // Measures on a copy so the paint used for drawing is not touched.
        textPaint.set(this.getPaint());
        textPaint.setTextSize(tempTextSize);
        textPaint.setTypeface(getTypeface());

        // Shrinks while the text wraps past maxLines or its lines overflow the height. For
        // example, 3 lines at 23px is 69px, which does not fit 60px.
        while (measureLineCount(pText, textPaint, tempTextSize, availableWidth) > this.maxLines || (measureLineCount(pText, textPaint, tempTextSize, availableWidth) * measureLineHeight(pText)) > availableHeight) {
            //decrement by one; drop to the max when over it and stop at the min text size
            tempTextSize--;
            // Checked only after a decrement, so maxTextSize caps the size only when shrinking was
            // needed. Text that fits at once keeps initialTextSize. The fit is checked again at the
            // max.
            if (maxTextSize != null && tempTextSize > maxTextSize) {
                tempTextSize = maxTextSize;
            }
            // Stops at the floor even if the text still overflows.
            if (tempTextSize <= minTextSize) {
                tempTextSize = minTextSize;
                break;
            }
            textPaint.setTextSize(tempTextSize);
        }

        // Also lifts an initialTextSize below minTextSize when the loop never ran.
        tempTextSize = Math.max(tempTextSize, minTextSize);

        // The listener is told before the size is applied.
        if (this.listener != null) {
            this.listener.onTextSizeResolved(tempTextSize);
        }

        this.applyTextSize(tempTextSize);
    }

    /**
     * Applies the text size in pixels.
     */
    private void applyTextSize(float pTextSize) {
        // Pixels, the same unit getTextSize() returns.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, pTextSize);
    }

    public Float getMaxTextSize() {
        return (this.maxTextSize);
    }

    //min size is not dependent on if refit is enabled
    public float getMinTextSize() {
        return (this.minTextSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // With refit on, super.onSizeChanged is never called. Fitting runs only when a dimension
        // actually changes.
        if (refitEnabled) {
            if ((w != oldw) || (h != oldh)) {
                autoShrink(getText().toString(), w, h);
            }
        } else {
            super.onSizeChanged(w,h,oldw,oldh);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int before, int after) {
        if (refitEnabled) {
            // Before the first layout the width and height are 0, so autoShrink returns at once.
            autoShrink(text.toString(), this.getWidth(), getHeight());
        } else {
            super.onTextChanged(text, start, before, after);
        }
    }

    public void reset() {
        initialTextSize = null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setAllCaps(boolean allCaps) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.setAllCaps(allCaps);
            this.allCaps = allCaps;
        }
    }

    @Override
    public void setMaxLines(int maxlines) {
        // With refit on, the count only drives fitting and is not passed to TextView. XML maxLines
        // lands here because initDefaults() has already enabled refit.
        if (!refitEnabled) {
            super.setMaxLines(maxlines);
            return;
        }
        this.maxLines = maxlines;
    }

    public void setMaxTextSize(Float pTextSize) {
        this.maxTextSize = pTextSize;
    }

    //min size can be set regardless of if refit is enabled
    public void setMinTextSize(float pTextSize) {
        this.minTextSize = pTextSize;
    }

    /**
     * Converts the value in pUnit to pixels. Uses the system resources when there is no context.
     */
    public void setMinTextSize(int pUnit, float pTextSize) {
        Context c = this.getContext();
        Resources r;

        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }

        this.setMinTextSize(TypedValue.applyDimension(pUnit, pTextSize,r.getDisplayMetrics()));
    }

    public void setOnTextSizeResolvedListener(OnTextSizeResolvedListener pListener) {
        this.listener = pListener;
    }

    public void setRefitEnabled(boolean pRefitEnabled) {
        this.refitEnabled = pRefitEnabled;
    }

    //This method match signature of original setText(...) and is intended to force the
    //identical behavior of Spannable output from the super.setText(...) method.
    @Override
    public void setText(CharSequence text, BufferType type) {
        // The buffer type is always SPANNABLE, whatever the caller asked for.
        super.setText(text, BufferType.SPANNABLE);
    }

}
