// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.firebase.components;

import com.google.firebase.m.b_2;

import java.util.Set;

/** What a component factory receives to look up its dependencies. */
public interface ComponentContainer {
    /** The instance of {@code type}; throws if nothing provides it. */
    <T> T a(Class<T> type);

    /** All instances of {@code type}, possibly none. */
    <T> Set<T> e(Class<T> type);

    /** A lazy provider of {@code type}; its get() returns null if nothing provides it. */
    <T> b_2<T> c(Class<T> type);
}
