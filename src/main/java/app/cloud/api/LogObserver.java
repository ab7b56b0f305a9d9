/*
 * Logs each Rx event under its tag, as a base for observers that handle only some callbacks; an
 * override that skips super drops that event's log line.
 */
package app.cloud.api;

import app.util.Logger;

import rx.Observer;

/**
 * An Observer that logs each event; subclasses override what they handle and may call super.
 */
public class LogObserver<T> implements Observer<T> {
    public static final String TAG = "LogObserver";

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
        // The value is joined by string concatenation, so a null item logs as "onNext(null)".
        Logger.logLong(TAG, "onNext(" + t + ")");
    }
}
