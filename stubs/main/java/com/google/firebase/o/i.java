// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.firebase.o;

/** Publishes the user-agent string. */
public interface i {
    String a();
}
