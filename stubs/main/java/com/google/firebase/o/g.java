// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.firebase.o;

import java.util.Objects;

/** A library name and its version. */
public final class g {
    private final String name;
    private final String version;

    public g(String name, String version) {
        this.name = Objects.requireNonNull(name, "name");
        this.version = Objects.requireNonNull(version, "version");
    }

    public String b() {
        return name;
    }

    public String c() {
        return version;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof g && name.equals(((g) other).name) && version.equals(((g) other).version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }
}
