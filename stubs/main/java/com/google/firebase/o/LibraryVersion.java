// Stand-in for a Firebase internal that firebase-common keeps package-private, written from its
// callers (com.google.firebase.o.DefaultUserAgentPublisher).
package com.google.firebase.o;

import java.util.Objects;

/** A library name and its version. */
public final class LibraryVersion {
    private final String name;
    private final String version;

    public LibraryVersion(String name, String version) {
        this.name = Objects.requireNonNull(name, "name");
        this.version = Objects.requireNonNull(version, "version");
    }

    public String getLibraryName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LibraryVersion && name.equals(((LibraryVersion) other).name)
                && version.equals(((LibraryVersion) other).version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }
}
