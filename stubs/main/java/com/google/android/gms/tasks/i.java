// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/** Task factories. */
public final class i {
    private i() {
    }

    /** A task already completed with {@code result}. */
    public static <T> f<T> e(T result) {
        f<T> task = new f<>();
        task.complete(result, null);
        return task;
    }

    /** Runs {@code callable} on {@code executor}; the task completes with its result or exception. */
    public static <T> f<T> c(Executor executor, Callable<T> callable) {
        f<T> task = new f<>();
        executor.execute(() -> {
            T value;
            try {
                value = callable.call();
            } catch (Exception failure) {
                task.complete(null, failure);
                return;
            }
            task.complete(value, null);
        });
        return task;
    }
}
