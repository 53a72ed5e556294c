package com.google.firebase.l;

/** Interface representing a provider of heartbeat data. */
public interface j {
    /** Returns a task that yields the heartbeat payload (if any) */
    com.google.android.gms.tasks.f<String> a();
}
