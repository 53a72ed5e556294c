// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.firebase.l;

/** Marker for a component that wants heartbeats recorded. */
public interface h {
}
