package com.zenrirex.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenrirex.rx.RxUtil;
import com.zenrirex.util.CrashlyticsHelper;
import com.zenrirex.util.RBLog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class RBBottomSheetDialogFragment extends BottomSheetDialogFragment
{
  private Integer peekHeight;
  private Integer knownWidthPixels;
  private Integer knownWidthResource;
  private boolean trySizeByPercentage;
  private float sizePercentage;
  private CompositeDisposable disposables;

  private boolean screenView;
  private String screenViewName;

  @NonNull
  public abstract String getFragmentTag();

  @Nullable
  public String getTitle(@NonNull Context context)
  {
    return null;
  }

  public Disposable addDisposable(Disposable disposable)
  {
    // Same as addViewDisposable. Everything added is disposed in onDestroyView, not when the
    // fragment is destroyed.
    return addViewDisposable(disposable);
  }

  public Disposable addViewDisposable(Disposable disposable)
  {
    if(disposables == null || disposables.isDisposed())
    {
      disposables = new CompositeDisposable();
    }

    disposables.add(disposable);

    return disposable;
  }

  @Override
  public void dismiss()
  {
    try
    {
      // Dismissing is skipped unless the fragment is attached. Any exception is logged instead of
      // thrown.
      if(isAdded() && !isDetached())
      {
        super.dismiss();
      }
    }
    catch(Exception e)
    {
      RBLog.e(e);
    }
  }

  @Override
  public void dismissAllowingStateLoss()
  {
    try
    {
      if(isAdded() && !isDetached())
      {
        super.dismissAllowingStateLoss();
      }
    }
    catch(Exception e)
    {
      RBLog.e(e);
    }
  }

  /**
   * Looks in the dialog, which holds the content view; returns null before the dialog exists. The
   * unchecked cast means a wrong T fails with ClassCastException at the caller.
   */
  @SuppressWarnings("unchecked")
  public <T extends View> T findViewById(int viewId)
  {
    final Dialog dialog = getDialog();
    if(dialog != null)
    {
      return (T)dialog.findViewById(viewId);
    }
    return null;
  }

  /**
   * Get a name to use for the screen when it's logged as a screen view
   */
  public String getScreenViewName()
  {
    return screenViewName;
  }

  public boolean isScreenView()
  {
    return screenView;
  }

  @Override
  @NonNull
  public final Dialog onCreateDialog(Bundle savedInstanceState)
  {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    final FragmentActivity activity = getActivity();

    final View rootView = onCreateBottomSheetView(activity, dialog, savedInstanceState);

    // The content must be set first. BottomSheetBehavior lives on the parent container the dialog
    // wraps rootView in, and that parent only exists afterwards.
    dialog.setContentView(rootView);
    if(peekHeight != null)
    {
      try
      {
        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) rootView.getParent());
        bottomSheetBehavior.setPeekHeight(peekHeight);
      }
      catch (Exception e)
      {
        RBLog.e(e);
      }
    }

    // Called after the content view and any peek height are in place.
    onBottomSheetViewCreated(activity, dialog, savedInstanceState, rootView);

    return dialog;
  }

  @Override
  @Nullable
  public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onDestroyView()
  {
    RxUtil.dispose(disposables);
    super.onDestroyView();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Width priority: percentage, then pixels, then resource. Only the first that applies is used.
    // Example: a 1080 px wide display at 0.8 gives 864 px. Height is always MATCH_PARENT. This is
    // reapplied on every resume.
    if(trySizeByPercentage || knownWidthPixels != null || knownWidthResource != null)
    {
      try
      {
        // A null dialog or context throws here and is caught and logged below.
        final Window window = getDialog().getWindow();

        if(window != null)
        {
          int desiredWidth = -1;

          if(trySizeByPercentage)
          {
            Display display = window.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            desiredWidth = (int) (size.x * sizePercentage);
          }
          else if(knownWidthPixels != null)
          {
            desiredWidth = knownWidthPixels;
          }
          else if(knownWidthResource != null)
          {
            desiredWidth = getContext().getResources().getDimensionPixelSize(knownWidthResource);
          }

          window.setLayout(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }
      }
      catch(Exception e)
      {
        RBLog.e(e);
      }
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    if(CrashlyticsHelper.isEnabled())
    {
      // The title comes from getTitle, which is null unless a subclass overrides it.
      CrashlyticsHelper.rbFragmentStart(
          getFragmentTag(),
          screenViewName,
          screenView,
          getTitle(getActivity()));
    }
  }

  protected abstract View onCreateBottomSheetView(FragmentActivity fragmentActivity, Dialog dialog, Bundle savedInstanceState);

  protected void onBottomSheetViewCreated(FragmentActivity fragmentActivity, Dialog dialog, Bundle savedInstanceState, View rootView)
  {
  }

  @Override
  public final void onViewCreated(View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Sets whether this dialog is logged as a screen view when started
   */
  public void setAsScreenView(boolean logAsScreenView)
  {
    setAsScreenView(logAsScreenView, null);
  }

  /**
   * Sets whether this dialog is logged as a screen view when started, and the name to log it under
   */
  public void setAsScreenView(boolean logAsScreenView, String screenViewName)
  {
    this.screenView = logAsScreenView;
    this.screenViewName = screenViewName;
  }

  /**
   * Set the width of the dialog
   * NOTE: Will not work if {@link #setTrySizeByPercentage(boolean, float)} is set to true
   *
   * @param knownWidthPixels   Width in Pixels (or "null" to ignore)
   */
  public void setKnownWidthPixels(@Nullable Integer knownWidthPixels)
  {
    this.knownWidthPixels = knownWidthPixels;
  }

  /**
   * Set the width of the dialog via a dimension resource
   * NOTE: Will not work if {@link #setTrySizeByPercentage(boolean, float)} is set to true
   * or a known width in pixels is set
   *
   * @param knownWidthResource Dimension resource of the window width for the dialog
   */
  public void setKnownWidthResource(@DimenRes @Nullable Integer knownWidthResource)
  {
    this.knownWidthResource = knownWidthResource;
  }

  /**
   * Set the "Peek" height of the new bottom-sheet you're showing
   *
   * @param peekHeight Height in Pixels (or "null" to ignore)
   */
  public void setPeekHeight(@Nullable Integer peekHeight)
  {
    this.peekHeight = peekHeight;
  }

  /**
   * Set true if dialog width should be snapped to a fraction of the display width
   *
   * @param trySizeByPercentage Unless set to true the dialog width will not be checked
   * @param sizePercentage      The fraction of the display width to use when "trySizeByPercentage" is true
   */
  public void setTrySizeByPercentage(boolean trySizeByPercentage, float sizePercentage)
  {
    // sizePercentage is a fraction of the display width, such as 0.8, not 80.
    this.trySizeByPercentage = trySizeByPercentage;
    this.sizePercentage = sizePercentage;
  }

  public void show(AppCompatActivity activity)
  {
    // getFragmentTag() doubles as the FragmentManager tag for the transaction.
    super.show(activity.getSupportFragmentManager(), getFragmentTag());
  }
}
