/*
 * Base dialog fragment that chooses, in onCreate, between a themed floating dialog and a frameless
 * full-screen window according to its DialogMode, and can resize the dialog window in onResume.
 * The mode, theme and title setters must be called before onCreate, because onCreate reads them
 * once to call setStyle. The sizing options take effect only when the dialog style was chosen. Rx
 * subscriptions added through addViewDisposable are disposed together in onDestroyView. show and
 * dismiss log state exceptions instead of letting them propagate, and onStart reports the screen
 * to CrashlyticsHelper when it is enabled.
 */
package com.zenrirex.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrirex.rblibv2.R;
import com.zenrirex.rx.RxUtil;
import com.zenrirex.util.CrashlyticsHelper;
import com.zenrirex.util.RBLog;
import com.zenrirex.util.UiUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class RBDialogFragment extends AppCompatDialogFragment {

    private DialogMode dialogMode = DialogMode.ALWAYS_DIALOG;
    private int fullscreenTheme = R.style.Theme_RBLib_NoActionBar;
    private int dialogTheme = R.style.Theme_AppCompat_Dialog;
    private boolean trySizeByPercentage;
    private boolean dialogStyled;
    private boolean withTitle = false;
    private CompositeDisposable disposables;
    private DialogInterface.OnDismissListener onDismissListener;
    private float widthPercentage;
    private float heightPercentage;
    private boolean matchParentWidth;
    private boolean screenView;
    private String screenViewName;

    /**
     * FULLSCREEN_IF_PHONE returns the tablet check, so tablets get a floating dialog and other
     * devices get full screen; ALWAYS_DIALOG and the default branch both give a dialog.
     */
    private boolean shouldUseDialog() {
        switch (getDialogMode()) {
            case ALWAYS_FULLSCREEN:
                return false;
            case FULLSCREEN_IF_PHONE:
                return UiUtil.isTablet(getContext());
            case ALWAYS_DIALOG:
            default:
                return true;
        }
    }

    /**
     * Alias of addViewDisposable; both feed the same container, which is cleared in onDestroyView.
     */
    public Disposable addDisposable(Disposable d) {
        return addViewDisposable(d);
    }

    /**
     * Creates a fresh container when none exists or the previous one was disposed by
     * onDestroyView; a disposed CompositeDisposable would dispose anything added to it at once.
     * Returns d so a subscription can be wrapped inline.
     */
    public Disposable addViewDisposable(Disposable d) {
        if (disposables == null || disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        disposables.add(d);
        return d;
    }

    @Override
    public void dismiss() {
        // If the normal dismiss throws, for instance after state was saved, the error is logged
        // and the dismissal is retried with state loss allowed.
        try {
            super.dismiss();
        } catch (Exception e) {
            RBLog.e(getFragmentTag(), e, true);
            super.dismissAllowingStateLoss();
        }
    }

    /**
     * Returns null before the view exists or after it has been destroyed.
     */
    public <T extends View> T findViewById(int id) {
        View view = this.getView();
        return view != null ? view.findViewById(id) : null;
    }

    @NonNull
    public abstract String getFragmentTag();

    public DialogMode getDialogMode() {
        return this.dialogMode;
    }

    @StyleRes
    public int getDialogTheme() {
        return this.dialogTheme;
    }

    @StyleRes
    public int getFullscreenTheme() {
        return this.fullscreenTheme;
    }

    public DialogInterface.OnDismissListener getOnDismissListener() {
        return this.onDismissListener;
    }

    @Nullable
    public String getTitle(@NonNull Context ctx) {
        return null;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dialogStyled records the choice so that onResume resizes only real dialog windows and
        // never the full-screen frame.
        if (shouldUseDialog()) {
            this.dialogStyled = true;
            this.setStyle(withTitle ? DialogFragment.STYLE_NORMAL : DialogFragment.STYLE_NO_TITLE, getDialogTheme());
        } else {
            this.dialogStyled = false;
            this.setStyle(DialogFragment.STYLE_NO_FRAME, getFullscreenTheme());
        }
    }

    @NonNull @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar when withTitle is false. The window feature has to be requested
        // before content is added, which is why it happens here and not later.
        if (!withTitle) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Disposed before super so subscriptions stop before the view hierarchy is torn down.
        RxUtil.dispose(disposables);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The external listener runs after the fragment's own dismissal handling.
        super.onDismiss(dialog);
        DialogInterface.OnDismissListener l = this.onDismissListener;
        if (l != null) {
            l.onDismiss(dialog);
        }
    }

    @Override
    public void onResume() {
        // Any exception while resizing, such as a missing dialog, is swallowed so super.onResume
        // always runs.
        try {
            // The percentages act as fractions of the display size, truncated to int: on a 1080 px
            // wide display, 0.9 gives 972 px. Percentage sizing takes precedence when
            // matchParentWidth is also set.
            if (trySizeByPercentage && dialogStyled) {
                Window window = this.getDialog().getWindow();
                if (window != null) {
                    Display display = window.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.width = (int) (size.x * widthPercentage);
                    params.height = (int) (size.y * heightPercentage);
                    window.setAttributes(params);
                }
            } else if (matchParentWidth && dialogStyled) {
                Window window = this.getDialog().getWindow();
                if (window != null) {
                    window.getWindowManager().getDefaultDisplay();
                    WindowManager.LayoutParams params = window.getAttributes();
                    // Full screen width, with the height following the content.
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(params);
                }
            }
        } catch (Exception ignore) {}

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (CrashlyticsHelper.isEnabled()) {
            FragmentActivity context = this.getActivity();
            // The title is looked up only while an activity is attached; otherwise null is
            // reported.
            String title = context != null ? this.getTitle(context) : null;
            CrashlyticsHelper.rbFragmentStart(getFragmentTag(), screenViewName, screenView, title);
        }

    }

    /**
     * Clears any earlier screen view name to null.
     */
    public void setAsScreenView(boolean isScreenView) {
        this.setAsScreenView(isScreenView, null);
    }

    public void setDialogMode(DialogMode dialogMode) {
        this.dialogMode = dialogMode;
    }

    public void setMatchParentWidth(boolean matchParentWidth) {
        this.matchParentWidth = matchParentWidth;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Read only in onCreate, so later calls have no effect on an existing window.
     */
    public void setThemeForDialog(@StyleRes int themeId) {
        this.dialogTheme = themeId;
    }

    public void setThemeForFullScreen(@StyleRes int themeId) {
        this.fullscreenTheme = themeId;
    }

    /**
     * Read on every onResume, so a change applies the next time the fragment resumes.
     */
    public void setTrySizeByPercentage(boolean enabled, float widthPercentage, float heightPercentage) {
        this.trySizeByPercentage = enabled;
        this.widthPercentage = widthPercentage;
        this.heightPercentage = heightPercentage;
    }

    /**
     * Only works once the dialog exists, after onCreateDialog. Before that, the exception is
     * swallowed and the call does nothing.
     */
    public void setWindowAnimations(@StyleRes int style) {
        try {
            this.getDialog().getWindow().getAttributes().windowAnimations = style;
        } catch (Exception e) {
        }

    }

    /**
     * Read in both onCreate and onCreateDialog, so it must be set before the fragment is created.
     */
    public void setWithTitle(boolean withTitle) {
        this.withTitle = withTitle;
    }

    /**
     * Uses getFragmentTag as the transaction tag. An IllegalStateException, for example after the
     * activity saved its state, is logged and the dialog is not shown.
     */
    public void show(FragmentActivity activity) {
        try {
            super.show(activity.getSupportFragmentManager(), this.getFragmentTag());
        } catch (IllegalStateException e) {
            RBLog.e(getFragmentTag(), e, true);
        }
    }

    public void setAsScreenView(boolean isScreenView, String screenViewName) {
        this.screenView = isScreenView;
        this.screenViewName = screenViewName;
    }

    public void show(Fragment fragment) {
        this.show(fragment, true);
    }

    /**
     * Uses the given fragment's child manager when asRoot is true or the fragment has no activity,
     * and otherwise the activity's manager. The one-argument overload passes asRoot as true.
     */
    public void show(Fragment fragment, boolean asRoot) {
        try {
            if (asRoot || fragment.getActivity() == null) {
                super.show(fragment.getChildFragmentManager(), this.getFragmentTag());
            } else {
                this.show(fragment.getActivity());
            }
        } catch (IllegalStateException e) {
            RBLog.e(getFragmentTag(), e, true);
        }

    }

    /**
     * Chosen presentation, resolved once in onCreate by shouldUseDialog.
     */
    public enum DialogMode {
        ALWAYS_DIALOG, ALWAYS_FULLSCREEN, FULLSCREEN_IF_PHONE
    }
}
