/*
 * Logs each Rx event, including the start of a subscription, under its tag; being a Subscriber
 * rather than an Observer, it can be unsubscribed directly.
 */
package app.cloud.api;

import app.util.Logger;

import rx.Subscriber;

/**
 * A Subscriber that logs each event; subclasses override what they handle and may call super.
 */
public class LogSubscriber<T> extends Subscriber<T> {
    public static final String TAG = "LogSubscriber";

    @Override
    public void onStart() {
        // Rx calls onStart when the subscription begins, before any item is emitted.
        Logger.logLong(TAG, "onStart()");
    }

    @Override
    public void onCompleted() {
        Logger.logLong(TAG, "onCompleted()");
    }

    @Override
    public void onError(Throwable e) {
        Logger.logWarningWithThrowable(TAG, "onError()", e);
    }

    @Override
    public void onNext(T t) {
        Logger.logLong(TAG, "onNext(" + t + ")");
    }
}
