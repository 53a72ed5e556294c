// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.firebase.m;

/** A provider: supplies an instance when asked. */
public interface b_2<T> {
    T get();
}
