// Stand-in for a Firebase internal that firebase-common holds only in another shape, written from
// its callers (com.google.firebase.l.DefaultHeartBeatController).
package com.google.firebase.l;

import com.google.android.gms.tasks.Task;

/** A heartbeat controller: records today's heartbeat. */
public interface HeartBeatInfo {
    Task<Void> registerHeartBeat();
}
