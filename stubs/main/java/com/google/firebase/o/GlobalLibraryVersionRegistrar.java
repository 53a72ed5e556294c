// Stand-in for a Firebase internal that firebase-common keeps package-private, written from its
// callers (com.google.firebase.o.DefaultUserAgentPublisher).
package com.google.firebase.o;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The global registry of library versions. */
public final class GlobalLibraryVersionRegistrar {
    private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();

    /**
     * Never filled here, so snapshots are always empty, unlike Firebase's registrar, which accepts
     * registrations.
     */
    private final Set<LibraryVersion> versions = new LinkedHashSet<>();

    private GlobalLibraryVersionRegistrar() {
    }

    /** The singleton registry. */
    public static GlobalLibraryVersionRegistrar getInstance() {
        return INSTANCE;
    }

    /** A snapshot of the registered versions, in registration order. */
    public synchronized Set<LibraryVersion> getRegisteredVersions() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(versions));
    }
}
