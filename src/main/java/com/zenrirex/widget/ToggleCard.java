/*
 * CardView that acts as a checkable toggle: a click flips the checked state, tells two optional
 * listeners and repaints. The card background and the text colour of the first child switch
 * between an on and an off value, and each pair is applied only when both of its colours are
 * non-zero. Colours and the starting state come from the ToggleCard styleable attributes. The
 * Context-only constructor leaves every colour at 0, so no colours are applied.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.zenrirex.rblibv2.R;

public class ToggleCard extends CardView implements View.OnClickListener, Checkable {
    public ToggleCard(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.readAttributes(attrs);
        this.initClickListener();
    }

    public ToggleCard(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(attrs);
        this.initClickListener();
    }

    public ToggleCard(final Context context) {
        super(context);
        this.initClickListener();
    }

    /**
     * Called after a click has flipped the state, with the new value.
     */
    public interface Listener {
        void onCheckedChanged(ToggleCard toggleCard, boolean isChecked);
    }

    private boolean checked;
    private int offBackgroundColor;
    private int offTextColor;
    private int onBackgroundColor;
    private int onTextColor;
    private Listener listener;
    /**
     * Slot filled by ToggleCardGroup and kept apart from listener, so the group and application
     * code can both observe clicks.
     */
    private Listener widgetListener;
    private TextView textView;

    private void initClickListener() {
        super.setOnClickListener(this);
    }

    /**
     * A missing attribute gives colour 0, which updateColors treats as unset, and an unchecked
     * start.
     */
    private void readAttributes(final AttributeSet attrs) {
        final TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.ToggleCard);
        this.onBackgroundColor = a.getColor(R.styleable.ToggleCard_onColor, 0);
        this.offBackgroundColor = a.getColor(R.styleable.ToggleCard_offColor, 0);
        this.onTextColor = a.getColor(R.styleable.ToggleCard_onTextColor,0);
        this.offTextColor = a.getColor(R.styleable.ToggleCard_offTextColor,0);
        this.checked = a.getBoolean(R.styleable.ToggleCard_isChecked, false);
        a.recycle();
    }

    private void updateColors() {
        // A pair with either colour at 0 leaves the current colour alone, so fully transparent
        // black cannot serve as an on or off colour.
        if ((this.onBackgroundColor != 0) && (this.offBackgroundColor != 0)) {
            this.setCardBackgroundColor(this.isChecked() ? this.onBackgroundColor : this.offBackgroundColor);
        }
        if (this.getTextView() != null) {
            if ((this.onTextColor != 0) && (this.offTextColor != 0)) {
                this.getTextView().setTextColor(this.isChecked() ? this.onTextColor : this.offTextColor);
            }
        }
    }

    private TextView getTextView() {
        if (this.textView == null) {
            // A missing first child yields null, which is not cached, so later calls look again; a
            // first child that is not a TextView makes the cast throw.
            this.textView = (TextView)this.getChildAt(0);
        }
        return this.textView;
    }

    public Listener getListener() {
        return this.listener;
    }

    public int getOffBackgroundColor() {
        return this.offBackgroundColor;
    }

    public int getOffTextColor() {
        return this.offTextColor;
    }

    public int getOnBackgroundColor() {
        return this.onBackgroundColor;
    }

    public int getOnTextColor() {
        return this.onTextColor;
    }

    @Override public boolean isChecked() {
        return this.checked;
    }

    /**
     * toggle already repaints through setChecked; colours are applied again after both listeners
     * run, so they match the state the listeners leave.
     */
    @Override public void onClick(final View v) {
        toggle();
        if (this.listener != null) {
            this.listener.onCheckedChanged(this, this.checked);
        }
        if (this.widgetListener != null) {
            this.widgetListener.onCheckedChanged(this, this.checked);
        }
        this.updateColors();
    }

    /**
     * Colours are first applied here, once children exist and the text view can be found.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        this.updateColors();
    }

    /**
     * Changes made here reach neither listener; only clicks notify them.
     */
    @Override public void setChecked(final boolean checked) {
        this.checked = checked;
        this.updateColors();
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    public void setOffBackgroundColor(final int offBackgroundColor) {
        this.offBackgroundColor = offBackgroundColor;
        this.updateColors();
    }

    public void setOffTextColor(final int offTextColor) {
        this.offTextColor = offTextColor;
        this.updateColors();
    }

    public void setOnBackgroundColor(final int onBackgroundColor) {
        this.onBackgroundColor = onBackgroundColor;
        this.updateColors();
    }

    public void setOnCheckedChangeWidgetListener(final Listener listener) {
        this.widgetListener = listener;
    }

    /**
     * The card is its own click listener, so outside click listeners are refused; use setListener
     * to react to clicks.
     */
    @Override public void setOnClickListener(@Nullable final OnClickListener listener) {
        throw new UnsupportedOperationException();
    }

    public void setOnTextColor(final int onTextColor) {
        this.onTextColor = onTextColor;
        this.updateColors();
    }

    public void setText(final CharSequence text) {
        if (this.getTextView() != null) {
            this.getTextView().setText(text);
        }
    }

    @Override public void toggle() {
        this.setChecked(!this.checked);
    }
}
