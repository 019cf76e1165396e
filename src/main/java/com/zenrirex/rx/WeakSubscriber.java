package com.zenrirex.rx;

import java.lang.ref.WeakReference;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Weak reference version of {@link Subscriber} for long-lived observers (such as Singletons).
 * <p>
 * This is useful to prevent memory leaks for long-lived objects that create observables,
 * especially with local scoped variables.
 *
 * @param <T>
 *          Of the Subscriber's model.
 */
public class WeakSubscriber<T> implements Subscriber<T> {
  /**
   * Only a weak reference is held. A subscriber passed inline with no other reference can be
   * collected at any time.
   */
  private final WeakReference<Subscriber<T>> subscriberRef;

  public WeakSubscriber(Subscriber<T> subscriber) {
    subscriberRef = new WeakReference<Subscriber<T>>(subscriber);
  }

  @Override
  public void onComplete() {
    Subscriber<T> subscriber = subscriberRef.get();
    // After collection every signal is dropped silently, including onError.
    if (subscriber != null) {
      subscriber.onComplete();
    }
  }

  @Override
  public void onError(Throwable t) {
    Subscriber<T> subscriber = subscriberRef.get();
    if (subscriber != null) {
      subscriber.onError(t);
    }
  }

  @Override
  public void onNext(T t) {
    Subscriber<T> subscriber = subscriberRef.get();
    if (subscriber != null) {
      subscriber.onNext(t);
    }
  }

  @Override
  public void onSubscribe(Subscription s) {
    Subscriber<T> subscriber = subscriberRef.get();
    // If the subscriber is gone before this call, nobody requests from or cancels the
    // subscription.
    if (subscriber != null) {
      subscriber.onSubscribe(s);
    }
  }
}
