// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.firebase.l;

/** A heartbeat controller: records today's heartbeat. */
public interface k {
    com.google.android.gms.tasks.f<Void> j();
}
