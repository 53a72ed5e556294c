// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A component definition: the interfaces it provides, its dependencies and its factory. */
public final class n<T> {
    private final Set<Class<?>> provided;
    private final List<u> dependencies;
    private final ComponentFactory<T> factory;

    private n(Set<Class<?>> provided, List<u> dependencies, ComponentFactory<T> factory) {
        this.provided = Collections.unmodifiableSet(provided);
        this.dependencies = Collections.unmodifiableList(dependencies);
        this.factory = factory;
    }

    /** A builder for a component providing {@code anInterface} and the additional interfaces. */
    public static <T> b_2<T> b(Class<T> anInterface, Class<?>... additionalInterfaces) {
        b_2<T> builder = new b_2<>(anInterface);
        builder.provided.addAll(Arrays.asList(additionalInterfaces));
        return builder;
    }

    /** A builder for a component providing only {@code anInterface}. */
    public static <T> b_2<T> a(Class<T> anInterface) {
        return new b_2<>(anInterface);
    }

    Set<Class<?>> providedInterfaces() {
        return provided;
    }

    List<u> dependencies() {
        return dependencies;
    }

    ComponentFactory<T> factory() {
        return factory;
    }

    public static final class b_2<T> {
        private final Set<Class<?>> provided = new LinkedHashSet<>();
        private final List<u> dependencies = new ArrayList<>();
        private ComponentFactory<T> factory;

        private b_2(Class<T> anInterface) {
            provided.add(anInterface);
        }

        /** Adds a dependency. */
        public b_2<T> b(u dependency) {
            if (provided.contains(dependency.type())) {
                throw new IllegalArgumentException("Component cannot depend on what it provides: " + dependency.type());
            }
            dependencies.add(dependency);
            return this;
        }

        /** Sets the factory. */
        public b_2<T> e(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        /** Builds the component definition. */
        public n<T> c() {
            if (factory == null) {
                throw new IllegalStateException("Missing component factory");
            }
            return new n<>(new LinkedHashSet<>(provided), new ArrayList<>(dependencies), factory);
        }
    }
}
