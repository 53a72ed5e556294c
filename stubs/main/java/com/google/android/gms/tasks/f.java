// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A task: completes once with a result or an exception. */
public final class f<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T result;
    private volatile Exception exception;

    f() {
    }

    synchronized void complete(T value, Exception failure) {
        if (done.getCount() == 0) {
            throw new IllegalStateException("Task already complete");
        }
        result = value;
        exception = failure;
        done.countDown();
    }

    /** Waits up to the timeout; returns whether the task is complete. */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        return done.await(timeout, unit);
    }

    public boolean isComplete() {
        return done.getCount() == 0;
    }

    /** The result; throws if the task is not complete or failed. */
    public T getResult() {
        if (!isComplete()) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    /** The failure, or null if the task succeeded or is not complete. */
    public Exception getException() {
        return exception;
    }
}
