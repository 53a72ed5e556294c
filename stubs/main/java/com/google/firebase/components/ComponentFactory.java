// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.firebase.components;

/** Creates a component's instance from its container. */
public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
