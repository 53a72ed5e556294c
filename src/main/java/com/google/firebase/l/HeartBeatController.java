package com.google.firebase.l;

import com.google.android.gms.tasks.Task;

/** Interface representing a provider of heartbeat data. */
public interface HeartBeatController {
    /** Returns a task that yields the heartbeat payload (if any) */
    Task<String> getHeartBeatsHeader();
}
