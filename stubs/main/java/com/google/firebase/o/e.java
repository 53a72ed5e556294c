// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.firebase.o;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The global registry of library versions. */
public final class e {
    private static final e INSTANCE = new e();

    private final Set<g> versions = new LinkedHashSet<>();

    private e() {
    }

    /** The singleton registry. */
    public static e a() {
        return INSTANCE;
    }

    /** A snapshot of the registered versions, in registration order. */
    public synchronized Set<g> b() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(versions));
    }
}
