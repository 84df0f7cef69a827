// Stand-in for the outside compiler service registry (com.veryant.obvivex.compiler.lookup): process-wide registry of services by class.
package com.veryant.obvivex.compiler.lookup;

import java.util.concurrent.ConcurrentHashMap;

/** Process-wide registry: at most one item per class; adding an item replaces the previous one. */
public final class Lookup {
    private static final Lookup DEFAULT = new Lookup();

    private final ConcurrentHashMap<Class<?>, Item<?>> items = new ConcurrentHashMap<>();

    public static Lookup getDefault() {
        return DEFAULT;
    }

    public void addItem(Item<?> item) {
        if (item == null)
            return;
        if (item.getInstance() == null)
            items.remove(item.getType());
        else
            items.put(item.getType(), item);
    }

    /** The instance registered for the class, or null. */
    public <T> T lookup(Class<T> type) {
        Item<?> item = items.get(type);
        return item == null ? null : type.cast(item.getInstance());
    }

    public void removeItem(Class<?> type) {
        items.remove(type);
    }
}
