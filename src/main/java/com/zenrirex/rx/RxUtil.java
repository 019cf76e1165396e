package com.zenrirex.rx;

import androidx.annotation.Nullable;

import io.reactivex.disposables.Disposable;

public class RxUtil {
  /**
   * Disposes of a disposable if it is not null.
   */
  public static void dispose(@Nullable Disposable disposable) {
    // A null argument does nothing, so fields that were never assigned can be passed.
    if (disposable != null) {
      disposable.dispose();
    }
  }
}
