// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.firebase.components;

/** A dependency of a component on another interface. */
public final class u {
    enum Kind { REQUIRED, SET, PROVIDER }

    private final Class<?> type;
    private final Kind kind;

    private u(Class<?> type, Kind kind) {
        this.type = type;
        this.kind = kind;
    }

    /** A required dependency: one instance of {@code type} must be available. */
    public static u i(Class<?> type) {
        return new u(type, Kind.REQUIRED);
    }

    /** A set dependency: all available instances of {@code type}, possibly none. */
    public static u k(Class<?> type) {
        return new u(type, Kind.SET);
    }

    /** A provider dependency: {@code type} is looked up lazily, possibly absent. */
    public static u j(Class<?> type) {
        return new u(type, Kind.PROVIDER);
    }

    Class<?> type() {
        return type;
    }

    Kind kind() {
        return kind;
    }
}
