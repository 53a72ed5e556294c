// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.firebase;

/** The app, as far as its callers use it: it has a persistence key. */
public class h {
    private final String persistenceKey;

    public h(String persistenceKey) {
        if (persistenceKey == null || persistenceKey.isEmpty()) {
            throw new IllegalArgumentException("persistenceKey must not be empty");
        }
        this.persistenceKey = persistenceKey;
    }

    /** The key under which this app persists its data. */
    public String l() {
        return persistenceKey;
    }
}
