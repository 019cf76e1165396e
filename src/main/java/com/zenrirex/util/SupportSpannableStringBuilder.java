/*
 * SpannableStringBuilder whose appends can be chained, return this and ignore null text. The
 * styled appends record the length before appending and cover exactly the new range with each
 * given span, using the flags set through setSpanFlags.
 */
package com.zenrirex.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.ParcelableSpan;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

public class SupportSpannableStringBuilder extends SpannableStringBuilder {

    /**
     * Default exclusive-exclusive: text later inserted at either edge of a span stays outside it.
     * A change affects only spans set afterwards.
     */
    private int spanFlags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

    /**
     * A null or empty string gives fallback, which may itself be null.
     */
    public static String stringWithFallback(final String string, final String fallback) {
        return (TextUtils.isEmpty(string) ? fallback : string);
    }

    public SupportSpannableStringBuilder appendBold(final CharSequence text) {
        return append(text, new StyleSpan(Typeface.BOLD));
    }

    public SupportSpannableStringBuilder appendBoldItalic(final CharSequence text) {
        return append(text, new StyleSpan(Typeface.BOLD_ITALIC));
    }

    public SupportSpannableStringBuilder appendColor(final CharSequence text, @ColorInt final int color) {
        return append(text, new ForegroundColorSpan(color));
    }

    public SupportSpannableStringBuilder appendColorRes(final CharSequence text, final Context context, @ColorRes final int color) {
        return appendColor(text, ContextCompat.getColor(context, color));
    }

    public SupportSpannableStringBuilder appendItalic(final CharSequence text) {
        return append(text, new StyleSpan(Typeface.ITALIC));
    }

    public SupportSpannableStringBuilder appendLine() {
        append("\n");
        return this;
    }

    /**
     * Adds a newline only after existing text, so a block never starts with a blank line.
     */
    public SupportSpannableStringBuilder appendLineIfNotEmpty() {
        if (length() > 0)
            append("\n");

        return this;
    }

    public SupportSpannableStringBuilder appendSpace() {
        append(" ");
        return this;
    }

    /**
     * When text is null or empty the fallback is appended; a null fallback then appends nothing.
     */
    public SupportSpannableStringBuilder appendWithFallback(final String text, final String fallback) {
        return append(stringWithFallback(text, fallback));
    }

    public SupportSpannableStringBuilder br() {
        return appendLine();
    }

    public void setSpanFlags(final int spanFlags) {
        this.spanFlags = spanFlags;
    }

    public SupportSpannableStringBuilder sp() {
        return appendSpace();
    }

    /**
     * Zero or a negative amount appends nothing.
     */
    public SupportSpannableStringBuilder br(final int amount) {
        for (int i = 0; i < amount; ++i) {
            br();
        }

        return this;
    }

    @Override
    public SupportSpannableStringBuilder append(final CharSequence text) {
        // Null text is ignored and the builder returned unchanged.
        if (text == null)
            return this;

        super.append(text);
        return this;
    }

    public SupportSpannableStringBuilder append(final CharSequence text, @Nullable final ParcelableSpan... spans) {
        if (text == null)
            return this;

        // With a null spans array the text is appended unstyled.
        if (spans == null) {
            append(text);
        } else {
            // start is read before appending so each span covers only the new text; appending "cd"
            // after "ab" sets spans from 2 to 4.
            final int start = length();
            append(text);

            if (Util.count(spans) > 0) {
                for (final ParcelableSpan span : spans) {
                    setSpan(span, start, length(), spanFlags);
                }
            }
        }

        return this;
    }
}
