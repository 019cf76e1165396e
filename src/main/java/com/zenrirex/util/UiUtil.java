/*
 * Shows one-button alerts, hides the soft keyboard, tints image drawables and tells tablets from
 * phones.
 */
package com.zenrirex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Static UI helpers only; the private constructor keeps it from being instantiated.
 */
public final class UiUtil {

    private UiUtil() {
    }

    /**
     * Shows an alert with one button that dismisses it. A null title shows none.
     */
    public static AlertDialog simpleAlertDialog(final Context context, @Nullable final String title, @Nullable final String message, final String buttonText) {
        // The context must be able to show a window, such as an Activity.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // A null listener is enough, because an AlertDialog button dismisses the dialog after its
        // click.
        builder.setPositiveButton(buttonText, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Returned already showing, so the caller can dismiss it later.
        return dialog;
    }

    /**
     * Hides the soft keyboard of the focused view, or of the window when nothing has focus.
     */
    public static void hideKeyboard(@Nullable final Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            // Nothing to do without an activity or a window.
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // The decor view carries the window's token, so the keyboard is hidden even when no
            // view has focus.
            view = activity.getWindow().getDecorView();
        }
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Tints a mutated copy of the view's drawable, so other users of the drawable keep their color.
     */
    public static void tintImageView(final Context context, final ImageView imageView, @ColorInt final int color) {
        final Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        // mutate gives the drawable its own state before tinting; wrap may return a new object,
        // which is why it is set back on the view.
        final Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        imageView.setImageDrawable(tinted);
    }

    /**
     * True when the smallest screen width is at least 600dp.
     */
    public static boolean isTablet(final Context context) {
        // smallestScreenWidthDp does not change with rotation, so a phone in landscape still
        // counts as a phone.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
