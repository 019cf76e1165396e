package com.zenrirex.rx;

import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;

/**
 * Weak reference version of {@link Consumer} for long-lived observers (such as Singletons).
 * <p>
 * This is useful to prevent memory leaks for long-lived objects that create observables,
 * especially with local scoped variables.
 *
 * @param <T>
 *          Type of the consumed value.
 */
public class WeakConsumer<T> implements Consumer<T> {
  /**
   * Only a weak reference is held. The caller must keep the consumer strongly reachable, or it may
   * be collected.
   */
  private final WeakReference<Consumer<T>> consumerRef;

  public WeakConsumer(Consumer<T> consumer) {
    consumerRef = new WeakReference<Consumer<T>>(consumer);
  }

  @Override
  public void accept(T t) throws Exception {
    Consumer<T> consumer = consumerRef.get();
    // Once the consumer has been collected, values are dropped silently.
    if (consumer != null) {
      consumer.accept(t);
    }
  }
}
