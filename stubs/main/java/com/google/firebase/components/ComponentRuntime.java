// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.firebase.components;

import com.google.firebase.m.b_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A small container: resolves the given component definitions (each created once, on first use)
 * and instances added with {@link #add}.
 */
public final class ComponentRuntime implements ComponentContainer {
    private final List<n<?>> components;
    private final Map<Class<?>, List<Object>> values = new HashMap<>();
    private final Map<n<?>, Object> instances = new HashMap<>();

    public ComponentRuntime(n<?>... components) {
        this.components = new ArrayList<>(Arrays.asList(components));
    }

    /** Makes {@code instance} available as {@code type}. */
    public synchronized <T> ComponentRuntime add(Class<T> type, T instance) {
        values.computeIfAbsent(type, key -> new ArrayList<>()).add(type.cast(instance));
        return this;
    }

    @Override
    public synchronized <T> T a(Class<T> type) {
        T found = find(type);
        if (found == null) {
            throw new IllegalArgumentException("Nothing provides " + type.getName());
        }
        return found;
    }

    @Override
    public synchronized <T> Set<T> e(Class<T> type) {
        Set<T> all = new LinkedHashSet<>();
        for (Object value : values.getOrDefault(type, Collections.emptyList())) {
            all.add(type.cast(value));
        }
        for (n<?> component : components) {
            if (component.providedInterfaces().contains(type)) {
                all.add(type.cast(instance(component)));
            }
        }
        return Collections.unmodifiableSet(all);
    }

    @Override
    public <T> b_2<T> c(Class<T> type) {
        return () -> {
            synchronized (this) {
                return find(type);
            }
        };
    }

    private <T> T find(Class<T> type) {
        List<Object> given = values.get(type);
        if (given != null && !given.isEmpty()) {
            return type.cast(given.get(0));
        }
        for (n<?> component : components) {
            if (component.providedInterfaces().contains(type)) {
                return type.cast(instance(component));
            }
        }
        return null;
    }

    private Object instance(n<?> component) {
        Object instance = instances.get(component);
        if (instance == null) {
            for (u dependency : component.dependencies()) {
                if (dependency.kind() == u.Kind.REQUIRED && find(dependency.type()) == null) {
                    throw new IllegalStateException(
                            "Missing required dependency " + dependency.type().getName());
                }
            }
            instance = component.factory().create(this);
            instances.put(component, instance);
        }
        return instance;
    }
}
